/* Stand-in for the host API: see the class comment. */
package com.atlassian.scheduler;

/** Stand-in for the host API: the outcome of one run of a job. */
public final class JobRunnerResponse {

    private final boolean success;
    private final String message;

    private JobRunnerResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true, null);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse(false, message);
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse(false, String.valueOf(cause));
    }

    @Override
    public String toString() {
        return success ? "SUCCESS" : "FAILED: " + message;
    }
}
