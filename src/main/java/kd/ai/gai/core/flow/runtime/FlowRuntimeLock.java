/*
 * Runs a task while holding a distributed lock keyed by chat session and flow id, so calls sharing
 * both values wait for each other. Each call creates a fresh DLock, locks it, runs the task, then
 * unlocks and closes the lock in finally.
 */
package kd.ai.gai.core.flow.runtime;

import java.util.function.Supplier;

import kd.bos.dlock.DLock;

/**
 * 按会话和流程加分布式锁执行
 */
public class FlowRuntimeLock {

    private FlowRuntimeLock() {
    }

    private static DLock getFlowRuntimeLock(String chatSessionId, long flowId) {
        // The key joins both values; for example, session "abc" and flow 42 give
        // "GaiFlowRuntimeLock-abc-42".
        return DLock.create(String.format("GaiFlowRuntimeLock-%s-%s", chatSessionId, flowId));
    }

    public static <T> T invokeWithLock(String chatSessionId, long flowId, Supplier<T> function) {
        DLock flowRuntimeLock = getFlowRuntimeLock(chatSessionId, flowId);
        // The lock is taken before the try, so unlock runs only after the lock has been acquired.
        flowRuntimeLock.lock();
        try {
            return function.get();
        } finally {
            // Unlock and close run even when the task throws, and the exception then propagates to
            // the caller.
            flowRuntimeLock.unlock();
            flowRuntimeLock.close();
        }
    }

    public static void invokeWithLock(String chatSessionId, long flowId, Runnable runnable) {
        DLock flowRuntimeLock = getFlowRuntimeLock(chatSessionId, flowId);
        flowRuntimeLock.lock();
        try {
            runnable.run();
        } finally {
            flowRuntimeLock.unlock();
            flowRuntimeLock.close();
        }
    }
}
