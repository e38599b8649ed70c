/*
 * Blocks a caller until a key is released in this JVM or a value for that key appears in the
 * shared flow cache, for at most ten minutes. waiting registers a latch under the key in a static
 * map, release counts it down and drops it, and remove drops it without waking the waiter.
 */
package kd.ai.gai.core.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.engine.FlowCacheData;

public class ClusterWaiter {
    private ClusterWaiter() {
    }

    /**
     * One latch per key, so a second waiting call with the same key replaces the first latch.
     */
    private final static Map<String, CountDownLatch> waitObjectMap =  new ConcurrentHashMap<>();

    public static void release(String key) {
        CountDownLatch latch = waitObjectMap.get(key);
        if (latch != null) {
            latch.countDown();
            waitObjectMap.remove(key);
        }
    }

    public static void remove(String key) {
        CountDownLatch latch = waitObjectMap.get(key);
        if (latch != null) {
            waitObjectMap.remove(key);
        }
    }

    public static void waiting(String chatSessionId, String key) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        waitObjectMap.put(key, latch);
        long startTime = System.currentTimeMillis();
        // Each pass waits up to one second on the latch, polls the cache, then sleeps one second.
        while ((System.currentTimeMillis() - startTime) < MAX_WAIT_TIME) {
            if (latch.await(1, TimeUnit.SECONDS)) {
                break;
            }
            // the release may happen on another node, so also poll the shared flow cache
            String val = FlowCacheData.getCache(chatSessionId, key);
            if (val !=  null){
                break;
            }
            Thread.sleep(1000);
        }
    }

    /**
     * 600000 milliseconds, or ten minutes.
     */
    private static final int MAX_WAIT_TIME = 10 * 60 * 1000;
}
