/*
 * Runs flow tasks in parallel on one shared cached thread pool, wrapping each task so it runs with
 * the submitting thread's request context and trace; a single shared executor is exposed through
 * INSTANCE.
 */
package kd.ai.gai.core.flow.connector.server;

import kd.ai.gai.core.thread.SameTraceRunnable;
import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.script.misc.Const;
import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class GaiFlowTaskExecutor implements TaskExecutor {
    public static Const<TaskExecutor>INSTANCE =new Const<>(new GaiFlowTaskExecutor());
    private static final ThreadPool threadPool =
            ThreadPools.newCachedThreadPool("ai-gai-flow-parallel-threadPool", 10,1000, "gai");


    @Override
    public void execute(Runnable task) {
        // Read on the submitting thread before hand-off, so the worker runs under the caller's
        // context.
        RequestContext rc = RequestContext.get();
        threadPool.execute(new SameTraceRunnable(task,rc),rc);
    }
}
