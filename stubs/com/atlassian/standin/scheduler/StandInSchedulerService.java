/* Stand-in host: see the class comment. */
package com.atlassian.standin.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.IntervalScheduleInfo;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in host: the scheduler of the single node, over a {@link ScheduledExecutorService}. A job
 * runs at its first-run time (now if none), then every interval; one with interval 0 runs once and
 * is then gone. A run whose job runner is not registered is skipped. The host (and its tests) can
 * see what a job is, how often it ran, and run it now as the scheduler would.
 */
public class StandInSchedulerService implements SchedulerService {

    private static final Logger log = LoggerFactory.getLogger(StandInSchedulerService.class);

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "standin-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    /** Guarded by this, in the order of scheduling. */
    private final Map<JobId, Job> jobs = new LinkedHashMap<>();
    private final Map<JobId, Integer> runCounts = new ConcurrentHashMap<>();

    @Override
    public void registerJobRunner(JobRunnerKey key, JobRunner runner) {
        runners.put(key, runner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey key) {
        runners.remove(key);
    }

    @Override
    public synchronized void scheduleJob(JobId jobId, JobConfig config) throws SchedulerServiceException {
        IntervalScheduleInfo info = config.getSchedule().getIntervalScheduleInfo();
        long delay = info.getFirstRunTime() == null ? 0
                : Math.max(0, info.getFirstRunTime().getTime() - System.currentTimeMillis());
        long interval = info.getIntervalInMillis();
        unscheduleJob(jobId);
        Job job = new Job(new JobDetails(jobId, config), config);
        try {
            job.future = interval > 0
                    ? executor.scheduleAtFixedRate(() -> run(job, false), delay, interval, TimeUnit.MILLISECONDS)
                    : executor.schedule(() -> run(job, true), delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            throw new SchedulerServiceException("The scheduler is shut down", e);
        }
        jobs.put(jobId, job);
    }

    @Override
    public synchronized void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null) {
            job.future.cancel(false);
        }
    }

    @Override
    public synchronized JobDetails getJobDetails(JobId jobId) {
        Job job = jobs.get(jobId);
        return job == null ? null : job.details;
    }

    @Override
    public synchronized List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey key) {
        return jobs.values().stream().map(j -> j.details).filter(d -> d.getJobRunnerKey().equals(key)).toList();
    }

    /** Host: stops all jobs. Jobs and runners that were left in place stay listed. */
    public synchronized void shutdown() {
        executor.shutdownNow();
        if (!jobs.isEmpty() || !runners.isEmpty()) {
            log.warn("Shut down with jobs {} and job runners {} left in place", jobs.keySet(), runners.keySet());
        }
    }

    /** Host: whether a job runner is registered under the key. */
    public boolean hasJobRunner(JobRunnerKey key) {
        return runners.containsKey(key);
    }

    /** Host: the configuration of a scheduled job, or null. */
    public synchronized JobConfig getJobConfig(JobId jobId) {
        Job job = jobs.get(jobId);
        return job == null ? null : job.config;
    }

    /** Host: how often the scheduler has run the job, whether or not a runner took it. */
    public int getRunCount(JobId jobId) {
        return runCounts.getOrDefault(jobId, 0);
    }

    /**
     * Host: runs a scheduled job now, on the caller's thread, as the scheduler does at its run time.
     *
     * @return false if no such job is scheduled
     */
    public boolean runNow(JobId jobId) {
        Job job;
        synchronized (this) {
            job = jobs.get(jobId);
        }
        if (job == null) {
            return false;
        }
        run(job, job.config.getSchedule().getIntervalScheduleInfo().getIntervalInMillis() == 0);
        return true;
    }

    private void run(Job job, boolean once) {
        JobId jobId = job.details.getJobId();
        runCounts.merge(jobId, 1, Integer::sum);
        JobRunner runner = runners.get(job.details.getJobRunnerKey());
        if (runner == null) {
            log.debug("No job runner registered for job {}, skipped", jobId);
        } else {
            try {
                log.debug("Job {}: {}", jobId, runner.runJob(new JobRunnerRequest(jobId, job.config)));
            } catch (RuntimeException e) {
                log.warn("Job {} failed", jobId, e);
            }
        }
        if (once) {
            synchronized (this) {
                jobs.remove(jobId, job);
            }
        }
    }

    private static final class Job {
        final JobDetails details;
        final JobConfig config;
        ScheduledFuture<?> future;

        Job(JobDetails details, JobConfig config) {
            this.details = details;
            this.config = config;
        }
    }
}
