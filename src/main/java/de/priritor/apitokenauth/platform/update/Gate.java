/*
 * Rate-limits operations per key: a call runs its operation only if that key has no timestamp
 * younger than the configured interval. Timestamps come from System.nanoTime and live in a
 * concurrent map updated under a lock that is only tried, never waited for. The operation itself
 * runs outside the lock, and the map is pruned once it grows past a fixed size.
 */
package de.priritor.apitokenauth.platform.update;

import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an operation per key at most once within a minimum time interval.
 */
public class Gate<T> {
    private static final Logger log = LoggerFactory.getLogger(Gate.class);
    /**
     * Pruning starts only when the map holds more than 1500 keys, i.e. at 1501.
     */
    private static final int CLEANUP_THRESHOLD = 1500;

    private final long minTimeBetweenCallsMillis;
    /**
     * Nanoseconds are used for all timing comparisons; milliseconds only for logging and the
     * getter.
     */
    private final long minTimeBetweenCallsNanos;
    private final ConcurrentMap<T, Long> timestampsByKey;
    private final ReentrantLock lock;

    public Gate(long minTimeBetweenCalls, TimeUnit timeUnit) {
        this.minTimeBetweenCallsMillis = timeUnit.toMillis(minTimeBetweenCalls);
        this.minTimeBetweenCallsNanos = timeUnit.toNanos(minTimeBetweenCalls);
        this.timestampsByKey = new ConcurrentHashMap<>();
        this.lock = new ReentrantLock();
    }

    /**
     * Run {@code operation} if {@code key} has not been run recently.
     */
    public boolean callIfNotRecentlyRun(final T key, final Runnable operation) {
        boolean hasRun = false;
        final long now = System.nanoTime();
        long timestamp = -1;

        // When tryLock yields null, nothing is computed, timestamp stays -1 and the operation is
        // skipped rather than waiting.
        try (LockGuard guard = LockGuard.tryLock(lock)) {
            if (guard != null) {
                timestamp = timestampsByKey.compute(key, (k, lastRun) -> {
                    // The boundary counts as elapsed: with a 10 s interval, a key last run at t
                    // runs again at exactly t+10 s.
                    if (lastRun == null || lastRun + minTimeBetweenCallsNanos <= now) {
                        return now;
                    }
                    return lastRun;
                });
            }
        }

        // Only the call whose own time was stored runs the operation; callers that read the older
        // timestamp skip it.
        if (timestamp == now) {
            log.trace("[key={}] running operation", key);
            // Runs outside the lock; an exception here propagates, so the cleanup below is skipped
            // for this call.
            operation.run();
            hasRun = true;
        } else {
            log.trace("[key={}] skipping operation because it already ran in the past {} ms", key, minTimeBetweenCallsMillis);
        }

        if (CLEANUP_THRESHOLD < this.timestampsByKey.size()) {
            log.trace("Cleaning up gate map");
            cleanup(now);
            log.trace("Cleaned up gate map. {} items remain.", getMapSize());
        }

        return hasRun;
    }

    private void cleanup(long now) {
        try (LockGuard guard = LockGuard.tryLock(lock)) {
            if (guard != null) {
                // Removes only expired entries, which would be overwritten on their next call
                // anyway, so pruning never changes whether an operation runs.
                this.timestampsByKey.entrySet().removeIf(entry -> entry.getValue() + minTimeBetweenCallsNanos <= now);
            }
        }
    }

    @VisibleForTesting
    protected int getMapSize() {
        return this.timestampsByKey.size();
    }

    public long getMinTimeBetweenCallsMillis() {
        return this.minTimeBetweenCallsMillis;
    }
}
