/* Stand-in for the host API: see the class comment. */
package com.atlassian.scheduler;

/** Stand-in for the host API: runs the jobs scheduled under its job runner key. */
public interface JobRunner {

    JobRunnerResponse runJob(JobRunnerRequest request);
}
