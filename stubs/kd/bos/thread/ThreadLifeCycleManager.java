// Stand-in of the host platform API (kd.bos): lifecycle tracking of executors; the stand-in tracks nothing and returns the executor itself.
package kd.bos.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadLifeCycleManager {
    public static ExecutorService wrapExecutorService(ThreadPoolExecutor executor) {
        return executor;
    }
}
