/* Stand-in for the host API: see the class comment. */
package com.atlassian.scheduler;

/** Stand-in for the host API: a job could not be scheduled. */
public class SchedulerServiceException extends Exception {

    public SchedulerServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
