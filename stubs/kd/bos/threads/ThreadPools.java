// Stand-in of the host platform API (kd.bos): creates named thread pools of daemon JVM threads.
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.threads.impl.ThreadPoolImpl;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return newPool(name, size, size);
    }

    /** appName (the owning app) is not used by the stand-in. */
    public static ThreadPool newFixedThreadPool(String name, int size, String appName) {
        return newPool(name, size, size);
    }

    /** Grows up to maxSize threads (idle ones end after 60 s); further tasks queue. */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return newPool(name, coreSize, maxSize);
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize, String appName) {
        return newPool(name, coreSize, maxSize);
    }

    /** Runs the task once on a new daemon thread with a copy of the caller's request context. */
    public static void executeOnce(String name, Runnable task) {
        ThreadPool pool = newPool(name, 1, 1);
        pool.execute(task);
        pool.close();
    }

    private static ThreadPool newPool(String name, int coreSize, int maxSize) {
        int threads = Math.max(1, Math.max(coreSize, maxSize));
        AtomicInteger n = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory);
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPoolImpl(executor, null, closed -> { });
    }
}
