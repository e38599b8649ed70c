/*
 * Hands out reference-counted handles on named reentrant locks kept in one map. getLock creates or
 * reuses the entry for a key and counts the new handle; tryLock and unLock work on that entry's
 * lock; close releases the lock and, once the last handle for the key closes, drops the entry.
 * Every change to the map and to the counts happens under the map's monitor, while the wait for
 * the lock itself happens outside it. Each handle has to be closed, for example with
 * try-with-resources, or its entry stays in the map.
 */
package kd.ai.gai.flow.misc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import kd.ai.gai.flow.script.misc.Const;

/**
 * Named locks. This implementation holds the locks in this JVM only, which is enough while one
 * process runs the flows (the single-JVM set-up here); a cluster needs a distributed lock behind
 * the same calls.
 */
public class LockFactory {
    /**
     * Callers that must contend on the same key have to use this shared instance, since separate
     * factories keep separate maps.
     */
    public static final Const<LockFactory> INSTANCE = new Const<>(new LockFactory());

    /** Lock per key, with the number of Lock handles open on it; dropped when the last closes. */
    private final Map<String, Entry> locks = new HashMap<>();

    private static final class Entry {
        final ReentrantLock lock = new ReentrantLock();
        /**
         * Number of open handles on this entry; it is read and changed only while holding the
         * locks monitor.
         */
        int users;
    }

    /** A handle on the named lock; close() it when done. */
    public Lock getLock(String key) {
        synchronized (locks) {
            // Two threads asking for the same key get handles on the same Entry, so they contend
            // on one ReentrantLock.
            Entry entry = locks.computeIfAbsent(key, k -> new Entry());
            entry.users++;
            return new Lock(key, entry);
        }
    }

    public final class Lock implements AutoCloseable {
        private final String key;
        private final Entry entry;
        private boolean closed;

        private Lock(String key, Entry entry) {
            this.key = key;
            this.entry = entry;
        }

        /** Waits up to ms milliseconds; false when the lock could not be had in time. */
        public boolean tryLock(long ms) {
            try {
                return entry.lock.tryLock(ms, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the interrupted wait cleared, so code further
                // up still sees the interrupt; the caller just gets false.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        public void unLock() {
            // Unlocks only when this thread holds the lock, so unLock after a failed tryLock, or
            // from another thread, does nothing instead of throwing IllegalMonitorStateException;
            // a reentrant hold is released one level per call.
            if (entry.lock.isHeldByCurrentThread()) {
                entry.lock.unlock();
            }
        }

        /** Releases the lock if this thread still holds it and gives the handle back. */
        @Override
        public void close() {
            unLock();
            synchronized (locks) {
                // The closed flag makes a second close a no-op, so each handle decrements users
                // once; e.g. two handles on key k give users 2, the first close leaves 1 and keeps
                // the entry, the second reaches 0 and removes it.
                if (!closed) {
                    closed = true;
                    if (--entry.users == 0) {
                        locks.remove(key);
                    }
                }
            }
        }
    }
}
