/* Stand-in for the host API: see the class comment. */
package com.atlassian.scheduler.config;

import java.util.Date;

/** Stand-in for the host API: when an interval schedule first runs (null: now) and how often (0: once). */
public record IntervalScheduleInfo(Date firstRunTime, long intervalInMillis) {

    public Date getFirstRunTime() {
        return firstRunTime;
    }

    public long getIntervalInMillis() {
        return intervalInMillis;
    }
}
