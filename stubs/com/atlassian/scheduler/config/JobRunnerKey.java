/* Stand-in for the host API: see the class comment. */
package com.atlassian.scheduler.config;

/** Stand-in for the host API: the key a job runner is registered under. */
public record JobRunnerKey(String key) {

    public static JobRunnerKey of(String key) {
        return new JobRunnerKey(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
