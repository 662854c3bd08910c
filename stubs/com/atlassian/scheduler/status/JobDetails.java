/* Stand-in for the host API: see the class comment. */
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.io.Serializable;
import java.util.Map;

/** Stand-in for the host API: a scheduled job as the scheduler holds it. */
public class JobDetails {

    private final JobId jobId;
    private final JobConfig config;

    public JobDetails(JobId jobId, JobConfig config) {
        this.jobId = jobId;
        this.config = config;
    }

    public JobId getJobId() {
        return jobId;
    }

    public JobRunnerKey getJobRunnerKey() {
        return config.getJobRunnerKey();
    }

    public Map<String, Serializable> getParameters() {
        return config.getParameters();
    }
}
