package de.priritor.apitokenauth.platform.update;

import java.util.concurrent.locks.Lock;

/**
 * Holds a lock for a try-with-resources block and releases it when the block ends.
 */
final class LockGuard implements AutoCloseable {

    private final Lock lock;

    private LockGuard(Lock lock) {
        this.lock = lock;
    }

    /**
     * Takes the lock if it is free at once, without waiting. Returns null when another thread
     * holds it; try-with-resources does not close a null resource.
     */
    static LockGuard tryLock(Lock lock) {
        return lock.tryLock() ? new LockGuard(lock) : null;
    }

    @Override
    public void close() {
        lock.unlock();
    }
}
