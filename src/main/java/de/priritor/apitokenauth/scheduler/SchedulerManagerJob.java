package de.priritor.apitokenauth.scheduler;

import com.atlassian.scheduler.JobRunnerRequest;

/**
 * Interface which should be implemented by jobs that get added to the {@link SchedulerManager}.
 */
@FunctionalInterface
public interface SchedulerManagerJob
{
    /**
     * Method invoked by {@link de.priritor.apitokenauth.scheduler.SchedulerManager#runJob(JobRunnerRequest)}.
     *
     * @param request Request passed by the scheduler.
     */
    void processSchedulerJob(final JobRunnerRequest request);

    /**
     * Method invoked when the job gets cancelled by the {@link SchedulerManager}.<br>
     * If the job should be notified about cancellation, override this method.
     */
    default void terminate() {}

    /**
     * Method which determines whether or not the job is terminated. By default, returns {@code false}.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    default boolean isTerminated()
    {
        // SchedulerManager itself never reads this; only the run-once wrapper forwards it.
        return false;
    }

    /**
     * Initial result of the job. By default, returns {@code null}.
     */
    default Object getInitialResult() {return null;}
}
