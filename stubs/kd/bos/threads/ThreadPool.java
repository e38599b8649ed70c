// Stand-in of the host platform API (kd.bos): a named thread pool whose tasks run with a request context bound.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public interface ThreadPool {
    /** Runs the task with (a copy of) the submitting thread's request context bound. */
    void execute(Runnable task);

    /** Runs the task with the given request context bound in the worker. */
    void execute(Runnable task, RequestContext rc);

    <T> Future<T> submit(Callable<T> task);

    void close();
}
