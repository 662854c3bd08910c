/* Stand-in for the host API: see the class comment. */
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

/** Stand-in for the host API: one run of a job. */
public class JobRunnerRequest {

    private final JobId jobId;
    private final JobConfig jobConfig;

    public JobRunnerRequest(JobId jobId, JobConfig jobConfig) {
        this.jobId = jobId;
        this.jobConfig = jobConfig;
    }

    public JobId getJobId() {
        return jobId;
    }

    public JobConfig getJobConfig() {
        return jobConfig;
    }

    @Override
    public String toString() {
        return "JobRunnerRequest[" + jobId + "]";
    }
}
