package de.priritor.atlasuser.api;

/**
 * A flag that one thread sets to ask a running job to stop and others read.
 */
public final class CancelHandle {

    private volatile boolean cancelled;

    private CancelHandle() {}

    public static CancelHandle create() {
        return new CancelHandle();
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
