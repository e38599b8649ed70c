/*
 * Runs SSE work on one shared named cached thread pool. The overload that takes a RequestContext
 * hands the context to the pool and wraps the task in SameTraceRunnable, so that the worker thread
 * uses the caller's traceId. close shuts the shared pool down for every caller.
 */
package kd.ai.gai.core.thread;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class SSEThreadPool{
    private final static ThreadPool asyncThreadPool = ThreadPools.newCachedThreadPool("ai-sse-thread-pool", 10, 100);

    public static void execute(Runnable runnable) {
        asyncThreadPool.execute(runnable);
    }

    /**
     * 在新线程中沿用调用方请求上下文的traceId。
     */
    public static void execute(Runnable runnable, RequestContext requestContext) {
        asyncThreadPool.execute(new SameTraceRunnable(runnable, requestContext), requestContext);
    }

    /**
     * 线程池需要关闭，避免消耗系统线程池资源，慎用。
     */
    public static void close() {
        asyncThreadPool.close();
    }
}
