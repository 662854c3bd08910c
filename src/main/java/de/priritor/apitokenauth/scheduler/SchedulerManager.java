/*
 * Runs plugin jobs on the host scheduler under one runner key, with this instance as the JobRunner
 * that hands each firing to the SchedulerManagerJob stored for its JobId. Scheduling puts the job
 * object into an in-memory map, then schedules it with the scheduler. runJob looks the job up, and
 * cancel unschedules it, moves it to a removed-jobs map and calls terminate. Jobs added through
 * addPostInitializationAction before the plugin-enabled event are queued under initializeLock and
 * scheduled once the runner is registered. An hourly job prunes old removed entries, so lookups
 * can still find recently cancelled jobs.
 */
package de.priritor.apitokenauth.scheduler;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import de.priritor.apitokenauth.config.plugin.events.PluginEnabledEventListener;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SchedulerManager extends PluginEnabledEventListener implements JobRunner
{
    private final static Logger log = LoggerFactory.getLogger(SchedulerManager.class);

    /**
     * JobId prefix of the hourly job that prunes jobIdToRemovedJobMap.
     */
    private final static String REMOVED_JOBS_STORAGE_PREFIX = "scheduler-manager-removed-jobs-check";
    /**
     * The prune job runs every 3,600,000 ms and drops entries older than 43,200,000 ms, so a
     * cancelled job stays findable for more than twelve hours and is dropped at the first check
     * after that.
     */
    private final static long REMOVED_JOBS_STORAGE_CHECK_PERIOD_MS = TimeUnit.HOURS.toMillis(1L);
    private final static long REMOVED_JOBS_STORAGE_PERIOD_MS = TimeUnit.HOURS.toMillis(12L);

    private final JobRunnerKey jobRunnerKey;
    private final SchedulerService scheduler;
    /**
     * Job objects live only in this map; a job the scheduler fires that is not in it gets
     * unscheduled in runJob.
     */
    private final Map<JobId, SchedulerManagerJob> jobIdToJobMap;
    /**
     * Cancelled jobs and finished run-once jobs, keyed by id, with their parameters and removal
     * time; read by findJob and findJobByParameter, pruned by the hourly job.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Map<JobId, RemovedJobContainer> jobIdToRemovedJobMap;

    private final Lock initializeLock;
    /**
     * Holds queued scheduling actions until the plugin is enabled, then becomes null, which tells
     * addPostInitializationAction to schedule directly; read and written only under
     * initializeLock.
     */
    private List<Runnable> postInitializeActions;

    @Inject
    public SchedulerManager(@ComponentImport final EventPublisher eventPublisher,
                            @ComponentImport final SchedulerService scheduler)
    {
        super(eventPublisher);

        // Every job scheduled here uses this one key, so the scheduler sends their firings to
        // runJob and getJobsByJobRunnerKey lists them.
        this.jobRunnerKey = JobRunnerKey.of(SchedulerManager.class.getName());
        this.scheduler = scheduler;
        this.jobIdToJobMap = new ConcurrentHashMap<>();
        this.jobIdToRemovedJobMap = new ConcurrentHashMap<>();
        this.initializeLock = new ReentrantLock();
        this.postInitializeActions = new ArrayList<>();
    }

    /**
     * Both branches hold initializeLock, so a call racing with the drain in
     * processPluginEnabledEvent is either queued before the drain or scheduled after the list is
     * nulled. The Optional from schedule is discarded, so failures show only in the log.
     */
    public void addPostInitializationAction(@Nonnull final Schedule schedule, @Nonnull final SchedulerManagerJob job,
                                            @Nonnull final String jobNamePrefix)
    {
        useInitializationLock(() -> {
            if (postInitializeActions == null) {
                schedule(schedule, job, jobNamePrefix);
            } else {
                postInitializeActions.add(() -> {
                    schedule(schedule, job, jobNamePrefix);
                });
            }
        });
    }

    @Override
    protected void processPluginEnabledEvent(PluginEnabledEvent pluginEnabledEvent)
    {
        // Registers this instance as the runner for jobRunnerKey before the prune job and any
        // queued jobs are scheduled.
        scheduler.registerJobRunner(jobRunnerKey, this);

        // The interval is non-zero, so this prune job repeats and is not wrapped as run-once.
        // Removal needs age strictly greater than the period: an entry moved at time T survives a
        // check at exactly T plus twelve hours.
        this.schedule(Schedule.forInterval(REMOVED_JOBS_STORAGE_CHECK_PERIOD_MS, null), request ->
            {
                final long currentTs = System.currentTimeMillis();
                jobIdToRemovedJobMap.values().removeIf(container -> currentTs - container.getTimestamp() > REMOVED_JOBS_STORAGE_PERIOD_MS);
            },
            REMOVED_JOBS_STORAGE_PREFIX);

        log.info("{} initialized", SchedulerManager.class.getSimpleName());

        // Runs the queued actions, then nulls the list under the lock so later calls schedule at
        // once instead of queuing.
        useInitializationLock(() -> {
            postInitializeActions.forEach(Runnable::run);
            postInitializeActions.clear();
            postInitializeActions = null;
        });
    }

    /**
     * Schedule a new job.
     *
     * @param schedule Schedule instance describing the schedule
     * @param job {@link de.priritor.apitokenauth.scheduler.SchedulerManagerJob} to run following the schedule
     * @param jobNamePrefix Optional prefix of the JobId, in order to make it easier to find the job
     * @return Optional JobId.
     */
    public Optional<JobId> schedule(final Schedule schedule, final SchedulerManagerJob job, @Nullable final String jobNamePrefix)
    {
        // With no parameters, String.valueOf turns every lookup value into "null", so this job
        // matches a parameter lookup only when the searched value is the text null.
        return this.schedule(schedule, job, jobNamePrefix, Collections.emptyMap());
    }

    /**
     * Schedule a new job.
     *
     * @param schedule Schedule instance describing the schedule
     * @param job {@link de.priritor.apitokenauth.scheduler.SchedulerManagerJob} to run following the schedule
     * @param jobNamePrefix Optional prefix of the JobId, in order to make it easier to find the job
     * @return Optional JobId.
     */
    public Optional<JobId> schedule(final Schedule schedule, final SchedulerManagerJob job, @Nullable final String jobNamePrefix,
                                    @Nonnull final Map<String, Serializable> parameters)
    {
        try {
            // Scheduler and runtime errors are logged and become an empty Optional; the caller
            // never sees the exception.
            return Optional.of(internalSchedule(schedule, job, jobNamePrefix, parameters));
        } catch (SchedulerServiceException | RuntimeException e) {
            log.warn("Exception when scheduling the new job", e);
            return Optional.empty();
        }
    }

    @SuppressWarnings("UnstableApiUsage")
    private JobId internalSchedule(final Schedule schedule, final SchedulerManagerJob job, @Nullable final String jobNamePrefix,
                                   @Nonnull final Map<String, Serializable> parameters) throws SchedulerServiceException
    {
        // Runner key, optional prefix and a random UUID joined by colons: prefix "cleanup" gives
        // key:cleanup:uuid, a null prefix gives key:uuid.
        final JobId jobId = JobId.of(jobRunnerKey + ":" + (jobNamePrefix == null ? "" : jobNamePrefix + ":") + UUID.randomUUID());

        // A zero-millisecond interval marks a run-once job, stored wrapped so runJob can cancel it
        // after its first run; other schedules are stored unwrapped and repeat until cancelled.
        final boolean executeOnlyOnce = schedule.getType() == Schedule.Type.INTERVAL && schedule.getIntervalScheduleInfo().getIntervalInMillis() == 0L;
        jobIdToJobMap.put(jobId, executeOnlyOnce ? new ExecuteOnlyOnceSchedulerManagerJob(job) : job);

        scheduler.scheduleJob(jobId, JobConfig.forJobRunnerKey(jobRunnerKey)
                .withRunMode(RunMode.RUN_LOCALLY)
                .withSchedule(schedule)
                .withParameters(parameters));

        log.info("Job scheduled: {}", jobId);

        return jobId;
    }

    /**
     * Find job by {@link JobId}.
     *
     * @param id Job identifier
     */
    @Nullable
    public SchedulerManagerJob findJob(final JobId id)
    {
        // Active jobs are checked first, then the removed map; null when neither holds the id.
        final SchedulerManagerJob job = jobIdToJobMap.get(id);
        if (job != null) {
            return job;
        }

        return Optional.ofNullable(jobIdToRemovedJobMap.get(id)).map(RemovedJobContainer::getJob).orElse(null);
    }

    /**
     * Find job by parameter name and parameter value.<br>
     * This method returns only one job, even if there are more than one job with this parameter and value pair.
     *
     * @param parameterName Name of the parameter.
     * @param parameterValue Value of the parameter.
     */
    @Nullable
    public SchedulerManagerJob findJobByParameter(final String parameterName, final String parameterValue)
    {
        // The id lookup sees only jobs the scheduler still holds; removed jobs are then searched
        // by the parameters saved at removal. Values compare as strings, so a stored 42 matches
        // "42".
        final SchedulerManagerJob job = findJobIdByParameter(parameterName, parameterValue).map(this::findJob).orElse(null);
        if (job != null) {
            return job;
        }

        return jobIdToRemovedJobMap.values().stream()
                .filter(container -> parameterValue.equals(String.valueOf(container.getParameters().get(parameterName))))
                .findAny()
                .map(RemovedJobContainer::getJob)
                .orElse(null);
    }

    @SuppressWarnings("UnusedReturnValue")
    public Optional<JobDetails> getDetails(final JobId id)
    {
        // A null from the scheduler, such as for an unscheduled id, becomes an empty Optional.
        return Optional.ofNullable(scheduler.getJobDetails(id));
    }

    public boolean cancel(final JobId jobId)
    {
        // A null JobDetails returns false without touching either map.
        final JobDetails details = scheduler.getJobDetails(jobId);
        return details != null && cancel(jobId, details.getParameters(), false);
    }

    /**
     * Unschedules first, then moves the job to the removed map. Returns false if the id was not in
     * the active map, after the unschedule call. terminatedOneTimeJob is true only from runJob;
     * then terminate is skipped and completion is logged.
     */
    private boolean cancel(final JobId jobId, final Map<String, Serializable> parameters, final boolean terminatedOneTimeJob)
    {
        try {
            log.trace("Canceling job, job id: {}", jobId);
            scheduler.unscheduleJob(jobId);
            final SchedulerManagerJob job = jobIdToJobMap.remove(jobId);
            if (job == null) {
                return false;
            }

            log.trace("Moving job to removed jobs, job id: {}", jobId);
            jobIdToRemovedJobMap.put(jobId, new RemovedJobContainer(job, parameters));
            if (terminatedOneTimeJob) {
                log.info("One time job completed: {}", jobId);
            } else {
                job.terminate();
            }
            return true;
        } catch (RuntimeException e) {
            log.warn("Error when canceling the job: {}", jobId, e);
            return false;
        }
    }

    /**
     * Cancel job by parameter name and parameter value.<br>
     * This method cancels only the first found job, even if there are more than one job with this parameter and value pair.
     *
     * @param parameterName Name of the parameter.
     * @param parameterValue Value of the parameter.
     *
     * @return True if job has been cancelled.
     */
    public boolean cancelByParameter(final String parameterName, final String parameterValue)
    {
        log.trace("Canceling job by parameter. Parameter name: {}, parameter value: {}", parameterName, parameterValue);
        // Cancels the first scheduled match through the public cancel, which re-reads its
        // parameters from the scheduler; no match gives false.
        return findJobIdByParameter(parameterName, parameterValue).map(this::cancel).orElse(false);
    }

    @Override
    public JobRunnerResponse runJob(final JobRunnerRequest request)
    {
        // Only scheduled jobs run; a run arriving after cancellation or after a one-time run finds
        // no job and is unscheduled.
        final SchedulerManagerJob job = jobIdToJobMap.get(request.getJobId());
        if (job == null) {
            log.warn("Requested job not found: {}, un-scheduling it", request);
            scheduler.unscheduleJob(request.getJobId());
            return JobRunnerResponse.failed("Requested job not found: " + request);
        }

        try {
            log.trace("Job executing: {}", request.getJobId());
            job.processSchedulerJob(request);
            return JobRunnerResponse.success();
        } catch (final RuntimeException e) {
            log.warn("Job execution failed. Job id: {}", request.getJobId(), e);
            return JobRunnerResponse.failed(e);
        } finally {
            // Runs after both success and exception, so a run-once job is cancelled after its
            // single attempt with the parameters from its request, and its terminate is not
            // called.
            if (job instanceof ExecuteOnlyOnceSchedulerManagerJob) {
                cancel(request.getJobId(), request.getJobConfig().getParameters(), true);
            }
        }
    }

    private Optional<JobId> findJobIdByParameter(@Nonnull final String parameterName, @Nonnull final String parameterValue)
    {
        // Scans this runner key's jobs in the scheduler's order and takes the first whose
        // parameter, turned into a string, equals the value.
        return scheduler.getJobsByJobRunnerKey(jobRunnerKey)
                .stream()
                .filter(jobDetails -> parameterValue.equals(String.valueOf(jobDetails.getParameters().get(parameterName))))
                .map(JobDetails::getJobId)
                .findFirst();
    }

    public void cancelAllScheduledJobs()
    {
        try {
            // Only the scheduler's entries go; jobIdToJobMap keeps the job objects and terminate
            // is not called. Any exception ends the loop and is only logged.
            final List<JobId> allJobs = scheduler.getJobsByJobRunnerKey(jobRunnerKey)
                    .stream()
                    .map(JobDetails::getJobId)
                    .collect(Collectors.toList());

            for (JobId jobId : allJobs) {
                log.trace("Plugin gets disabled, unregistering job {}", jobId);
                scheduler.unscheduleJob(jobId);
            }
        } catch (Exception e) {
            log.error("Exception while unregistering jobs", e);
        }
    }

    @Override
    protected void destroyInternal()
    {
        try {
            scheduler.unregisterJobRunner(jobRunnerKey);
            // Each job goes through the public cancel, which needs the scheduler's details for it;
            // removing entries while iterating a ConcurrentHashMap key set throws no
            // ConcurrentModificationException.
            jobIdToJobMap.keySet().forEach(this::cancel);

            log.info("{} shut down", this.getClass().getSimpleName());
        } catch (RuntimeException e) {
            log.warn("Exception when shutting down {}: {}", this.getClass().getSimpleName(), this, e);
        }
    }

    /**
     * Marks a run-once job for runJob's instanceof check; processSchedulerJob, terminate and
     * isTerminated pass straight to the target.
     */
    private static final class ExecuteOnlyOnceSchedulerManagerJob implements SchedulerManagerJob
    {
        private final SchedulerManagerJob targetJob;

        private ExecuteOnlyOnceSchedulerManagerJob(final SchedulerManagerJob targetJob)
        {this.targetJob = targetJob;}

        @Override
        public void processSchedulerJob(final JobRunnerRequest request)
        {
            targetJob.processSchedulerJob(request);
        }

        @Override
        public void terminate()
        {
            targetJob.terminate();
        }

        @Override
        public boolean isTerminated()
        {
            return targetJob.isTerminated();
        }
    }

    /**
     * Unlocks in finally, so an exception in the action cannot leave initializeLock held.
     */
    private void useInitializationLock(final Runnable action)
    {
        initializeLock.lock();
        try {
            action.run();
        } finally {
            initializeLock.unlock();
        }
    }

    /**
     * The job, its parameters, empty when none were given so lookups need no null check, and the
     * removal time used by the prune job.
     */
    private final static class RemovedJobContainer
    {
        private final SchedulerManagerJob job;
        private final Map<String, Serializable> parameters;
        private final long timestamp;

        public RemovedJobContainer(final SchedulerManagerJob job, @Nullable final Map<String, Serializable> parameters)
        {
            this.job = job;
            this.parameters = parameters == null ? Collections.emptyMap() : parameters;
            this.timestamp = System.currentTimeMillis();
        }

        public SchedulerManagerJob getJob()
        {
            return job;
        }

        public Map<String, Serializable> getParameters()
        {
            return parameters;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

}
