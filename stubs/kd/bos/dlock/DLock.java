// Stand-in of the host platform API (kd.bos): a named lock; in-JVM, one reentrant lock per key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final String key;
    private final String description;
    private final ReentrantLock lock;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key, key);
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    /** Lock without a lease watchdog in the host; no difference in the stand-in. */
    public void fastMode() {
    }

    public void lock() {
        lock.lock();
    }

    /** Waits up to waitMillis for the lock. */
    public boolean tryLock(long waitMillis) {
        try {
            return lock.tryLock(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Releases one hold of this thread (no effect when this thread holds none). */
    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    /** Releases what this thread still holds. */
    @Override
    public void close() {
        while (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        return "DLock[" + key + ", " + description + "]";
    }
}
