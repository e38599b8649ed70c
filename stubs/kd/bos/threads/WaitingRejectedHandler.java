// Stand-in of the host platform API (kd.bos): a rejection policy that waits for room in the executor's queue instead of failing.
package kd.bos.threads;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public class WaitingRejectedHandler extends ThreadPoolExecutor.AbortPolicy {
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        if (executor.isShutdown()) {
            super.rejectedExecution(r, executor);
            return;
        }
        try {
            executor.getQueue().put(r);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RejectedExecutionException("interrupted while waiting for queue room", e);
        }
    }
}
