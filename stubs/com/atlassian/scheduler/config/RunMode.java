/* Stand-in for the host API: see the class comment. */
package com.atlassian.scheduler.config;

/** Stand-in for the host API: where a job runs (the stand-in host has one node). */
public enum RunMode {
    RUN_LOCALLY
}
