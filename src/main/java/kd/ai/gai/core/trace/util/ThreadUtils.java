/*
 * Offers two helpers for background work: execute hands a task to one shared platform pool, and
 * sleep pauses the calling thread without throwing.
 */
package kd.ai.gai.core.trace.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 后台任务与线程休眠
 */
public class ThreadUtils {

    private static final Log logger = LogFactory.getLog(ThreadUtils.class);

    /**
     * 本应用后台任务共用的线程池
     */
    private static final ThreadPool threadPool = ThreadPools.newCachedThreadPool("ai-gai-threadPool", 10, 100);

    private ThreadUtils() {
    }

    /**
     * 在线程池中异步执行。线程池把调用方请求上下文的副本（含 traceId）绑定到工作线程；任务抛出的异常只记日志。
     */
    public static void execute(Runnable task) {
        // Only Exception is caught, so an Error thrown by the task still reaches the pool thread.
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (Exception e) {
                logger.error("后台任务执行异常:" + e.getMessage(), e);
            }
        };
        threadPool.execute(guarded);
    }

    /**
     * 休眠 millis 毫秒。被中断时提前返回，并保留线程的中断标志。
     */
    public static void sleep(long millis) {
        // Zero or negative delays return at once, since Thread.sleep rejects negative values.
        if (millis <= 0) {
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the flag, so it is set again for callers that
            // check it.
            Thread.currentThread().interrupt();
        }
    }
}
