// Stand-in of the host platform API (kd.bos): a ThreadPool over a JVM ExecutorService; each task runs with a request context bound in the worker.
package kd.bos.threads.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.threads.ThreadPool;

public class ThreadPoolImpl implements ThreadPool {
    private final ExecutorService executor;
    private final Consumer<Boolean> closeListener;

    /** config is not used by the stand-in; closeListener is told (true) when the pool is closed. */
    public ThreadPoolImpl(ExecutorService executor, Object config, Consumer<Boolean> closeListener) {
        this.executor = executor;
        this.closeListener = closeListener;
    }

    @Override
    public void execute(Runnable task) {
        execute(task, RequestContextCreator.createForThreadPool());
    }

    @Override
    public void execute(Runnable task, RequestContext rc) {
        executor.execute(() -> {
            RequestContextThreadBinder.bind(rc);
            try {
                task.run();
            } finally {
                RequestContextThreadBinder.bind(null);
            }
        });
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        RequestContext rc = RequestContextCreator.createForThreadPool();
        return executor.submit(() -> runBound(rc, task));
    }

    @Override
    public void close() {
        executor.shutdown();
        if (closeListener != null) {
            closeListener.accept(Boolean.TRUE);
        }
    }

    /** Binds rc for the task and unbinds it afterwards (pool threads are reused). */
    private static <T> T runBound(RequestContext rc, Callable<T> task) throws Exception {
        RequestContextThreadBinder.bind(rc);
        try {
            return task.call();
        } finally {
            RequestContextThreadBinder.bind(null);
        }
    }
}
