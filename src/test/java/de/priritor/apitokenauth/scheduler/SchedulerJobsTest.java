/*
 * Checks the jobs the plugin registers through SchedulerManager on a started host: the per-minute
 * rate-limit refill job, the hourly clean-up job and the manager's own rules for scheduling,
 * cancelling and unknown jobs. One host is started before all tests and its start is bracketed by
 * two timestamps, which bound when the first refill may run. A second host is started and stopped
 * inside one test to show that stopping removes the jobs and the job runner. Timing-dependent
 * results are polled by await for up to five seconds instead of being read once.
 */
package de.priritor.apitokenauth.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.IntervalScheduleInfo;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.standin.host.StandInHost;
import com.atlassian.standin.scheduler.StandInSchedulerService;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Scheduled jobs: started on enable through the SchedulerManager, cancelled on disable. */
class SchedulerJobsTest {

    /**
     * Every job the manager schedules uses this one runner key, named after the manager class.
     */
    private static final JobRunnerKey RUNNER = JobRunnerKey.of(SchedulerManager.class.getName());
    /**
     * Taken just before and just after the host starts, to bound the first run time of the refill
     * job.
     */
    private static long startingAt;
    private static long startedAt;
    private static StandInHost host;
    private static StandInSchedulerService scheduler;

    @BeforeAll
    static void start() throws Exception {
        host = new StandInHost("jira", 0, "node-1");
        startingAt = System.currentTimeMillis();
        host.start();
        startedAt = System.currentTimeMillis();
        scheduler = host.getComponent(StandInSchedulerService.class);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Job ids have the form runner key, colon, prefix, colon, then a suffix; the first id with the
     * prefix is taken, and the test fails if there is none.
     */
    private static JobId job(StandInSchedulerService scheduler, String prefix) {
        return scheduler.getJobsByJobRunnerKey(RUNNER).stream().map(JobDetails::getJobId)
                .filter(id -> id.id().startsWith(RUNNER + ":" + prefix + ":")).findFirst().orElseThrow();
    }

    /**
     * Polls every 10 ms for up to 5 seconds, then asserts the condition once more so a timeout
     * fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 5_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A job that runs the given callback and records whether the manager called terminate on it.
     */
    private static SchedulerManagerJob job(Runnable run, AtomicBoolean terminated) {
        return new SchedulerManagerJob() {
            public void processSchedulerJob(JobRunnerRequest request) {
                run.run();
            }

            public void terminate() {
                terminated.set(true);
            }
        };
    }

    @Test
    void enableSchedulesTheRefillJobAndRunsTheCleanUpJobOnItsInterval() throws Exception {
        IntervalScheduleInfo refill = scheduler.getJobConfig(job(scheduler, "apiTokenRateLimitResetJob"))
                .getSchedule().getIntervalScheduleInfo();
        assertEquals(60_000, refill.getIntervalInMillis());
        long firstRun = refill.getFirstRunTime().getTime();
        // The refill job first runs 30 seconds after the host starts, so its first run falls
        // between the two timestamps plus 30 seconds.
        assertTrue(firstRun >= startingAt + 30_000 && firstRun <= startedAt + 30_000);

        JobId cleanUp = job(scheduler, "scheduler-manager-removed-jobs-check");
        assertEquals(TimeUnit.HOURS.toMillis(1), scheduler.getJobConfig(cleanUp).getSchedule().getIntervalScheduleInfo().getIntervalInMillis());
        // The hourly clean-up job still runs once within five seconds of the host start.
        await(() -> scheduler.getRunCount(cleanUp) == 1);
    }

    @Test
    void stoppingTheHostCancelsTheJobsAndUnregistersTheJobRunner() throws Exception {
        // A separate host, so stopping it leaves the shared host's jobs running for the other
        // tests.
        StandInHost other = new StandInHost("jira", 0, "node-1");
        other.start();
        StandInSchedulerService itsScheduler = other.getComponent(StandInSchedulerService.class);
        // On start both jobs, the refill and the clean-up, are registered under the runner key.
        assertEquals(2, itsScheduler.getJobsByJobRunnerKey(RUNNER).size());
        assertTrue(itsScheduler.hasJobRunner(RUNNER));

        other.stop();

        // The scheduler reference obtained before stop shows that no job and no runner remain.
        assertEquals(0, itsScheduler.getJobsByJobRunnerKey(RUNNER).size());
        assertFalse(itsScheduler.hasJobRunner(RUNNER));
    }

    @Test
    void schedulerManagerRules() throws Exception {
        SchedulerManager manager = host.getComponent(SchedulerManager.class);

        // an interval of 0 runs once; the job is then unscheduled, not terminated, and still found
        // by its parameter among the removed jobs
        CountDownLatch ran = new CountDownLatch(1);
        AtomicBoolean onceTerminated = new AtomicBoolean();
        // With an interval of 0 and no first run time the job runs once, straight away.
        JobId onceId = manager.schedule(Schedule.forInterval(0, null), job(ran::countDown, onceTerminated), "once",
                Map.of("kind", "once")).orElseThrow();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        await(() -> manager.getDetails(onceId).isEmpty() && manager.findJobByParameter("kind", "once") != null);
        assertFalse(onceTerminated.get());

        // cancelling by parameter terminates the job; a second cancel finds nothing to cancel
        AtomicBoolean terminated = new AtomicBoolean();
        // An hour ahead, so the repeating job does not run during the test.
        Date later = new Date(System.currentTimeMillis() + 3_600_000);
        manager.schedule(Schedule.forInterval(60_000, later), job(() -> { }, terminated), "repeating",
                Map.of("kind", "repeating")).orElseThrow();
        assertTrue(manager.cancelByParameter("kind", "repeating"));
        assertTrue(terminated.get());
        assertFalse(manager.cancelByParameter("kind", "repeating"));

        // a job the manager does not know is unscheduled when the scheduler fires it
        JobId unknown = JobId.of(RUNNER + ":unknown");
        // Scheduled directly on the scheduler under the manager's runner key, so the manager
        // receives a job it never scheduled.
        scheduler.scheduleJob(unknown, JobConfig.forJobRunnerKey(RUNNER).withSchedule(Schedule.forInterval(60_000, null)));
        await(() -> scheduler.getJobDetails(unknown) == null);
        // The job fired exactly once before it was removed.
        assertEquals(1, scheduler.getRunCount(unknown));
    }
}
