/* Stand-in for the host API: see the class comment. */
package com.atlassian.scheduler.config;

import java.util.Date;

/** Stand-in for the host API: when a job runs. */
public final class Schedule {

    /** The kinds of schedule. */
    public enum Type { INTERVAL }

    private final IntervalScheduleInfo interval;

    private Schedule(IntervalScheduleInfo interval) {
        this.interval = interval;
    }

    /**
     * @param intervalInMillis time between runs, 0 to run once
     * @param firstRunTime the first run, null for now
     */
    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        if (intervalInMillis < 0) {
            throw new IllegalArgumentException("intervalInMillis must not be negative");
        }
        return new Schedule(new IntervalScheduleInfo(firstRunTime == null ? null : new Date(firstRunTime.getTime()),
                intervalInMillis));
    }

    public Type getType() {
        return Type.INTERVAL;
    }

    public IntervalScheduleInfo getIntervalScheduleInfo() {
        return interval;
    }

    @Override
    public String toString() {
        return interval.toString();
    }
}
