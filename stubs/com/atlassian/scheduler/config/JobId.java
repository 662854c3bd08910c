/* Stand-in for the host API: see the class comment. */
package com.atlassian.scheduler.config;

/** Stand-in for the host API: the id of a scheduled job. */
public record JobId(String id) {

    public static JobId of(String id) {
        return new JobId(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
