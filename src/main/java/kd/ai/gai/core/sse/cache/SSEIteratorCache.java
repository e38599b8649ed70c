/*
 * Keeps one streaming iterator per chat session and request trace in static maps, so that later
 * calls can find the same stream and write to it again. Both maps use the same key from getKey.
 * put records the time of registration, get looks the iterator up, and finish removes it and
 * closes it. Each put may also start a background sweep that closes and removes entries registered
 * more than an hour earlier.
 */
package kd.ai.gai.core.sse.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.ai.gai.core.sse.iterator.AbstractSSEIterator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

public class SSEIteratorCache {

    private static final Log logger = LogFactory.getLog(SSEIteratorCache.class);

    /**
     * 1000 * 60 * 60 = 3,600,000 ms, which is one hour, measured from lastClearTimeStamp.
     */
    private static long CLEAR_PER_TIME = 1000 * 60 * 60L;//清理的时间间隔
    private static long SSE_OUTPUT_TIME_OUT = 1000 * 60 * 60L;//未接收到sse最大输出间隔
    private static ConcurrentHashMap<String, AbstractSSEIterator> mapIterator = new ConcurrentHashMap<>();//保存每个请求的输出流对象，使得可以多次写入同一个流中。
    private static ConcurrentHashMap<String, Long> mapIteratorLastPutTime = new ConcurrentHashMap<>();//最后一次放入时间
    private static AtomicLong lastClearTimeStamp = new AtomicLong(System.currentTimeMillis());//上一次清理时的时间戳,线程安全

    public static void put(String chatSessionId, String requestTraceId, AbstractSSEIterator iterator) {
        String cacheKey = getKey(chatSessionId, requestTraceId);
        // The sweep is only started from put; there is no separate timer.
        clearTimeOutKey();
        // A repeated key means the same session and trace were registered again. The old iterator
        // is finished and both of its map entries are removed before the new ones are stored.
        if (mapIterator.containsKey(cacheKey)) {
            logger.info(String.format("会话请求【sessionId=%s,traceId=%s】存在流式请求未关闭，关闭旧请求的流输出器。", chatSessionId, requestTraceId));
            finish(chatSessionId, requestTraceId);//关闭旧的流迭代器
        }
        // Within this class, only put writes this timestamp, so the age used by the sweep counts
        // from registration.
        mapIteratorLastPutTime.put(cacheKey, System.currentTimeMillis());
        mapIterator.put(cacheKey, iterator);
    }

    public static AbstractSSEIterator get(String chatSessionId, String requestTraceId) {
        // Returns null when the key is absent.
        return mapIterator.getOrDefault(getKey(chatSessionId, requestTraceId), null);
    }

    /**
     * Returns the removed iterator, or null if none was stored. The timestamp entry is removed in
     * both cases.
     */
    public static AbstractSSEIterator finish(String chatSessionId, String requestTraceId) {
        String cacheKey = getKey(chatSessionId, requestTraceId);
        AbstractSSEIterator iterator = mapIterator.remove(cacheKey);
        if (iterator != null) {
            logger.info(String.format("SSE finish : ssesionId=%s", chatSessionId));
            iterator.finish();
        }
        mapIteratorLastPutTime.remove(cacheKey);
        return iterator;
    }

    /**
     * For example, session "s1" and trace "t9" give "chat-s1-t9".
     */
    public static String getKey(String chatSessionId, String traceId) {
        return String.format("chat-%s-%s", chatSessionId, traceId);
    }

    /**
     * 超过一小时未返回的情况，清理掉
     */
    public static void clearTimeOutKey() {
        long nowTime = System.currentTimeMillis();
        // Both conditions must hold. With 501 cached iterators and 61 minutes since the last
        // sweep, a sweep is scheduled. With 500 iterators, or with 59 minutes, nothing happens.
        if ((nowTime - lastClearTimeStamp.get()) > CLEAR_PER_TIME && mapIterator.size() > 500) {
            // The sweep runs on a separate thread, so the calling put does not wait for it. The
            // current time is appended to make each task name unique.
            ThreadPools.executeOnce("ai-sse-clearTimeOutKey-" + System.currentTimeMillis(), () -> {
                try {
                    AtomicInteger clearCount = new AtomicInteger();
                    mapIteratorLastPutTime.entrySet().forEach(entry -> {
                        String sseIteratorKey = entry.getKey();
                        if (System.currentTimeMillis() - entry.getValue() > SSE_OUTPUT_TIME_OUT) {
                            AbstractSSEIterator sseIterator = mapIterator.remove(sseIteratorKey);
                            mapIteratorLastPutTime.remove(sseIteratorKey);
                            if (sseIterator != null) {
                                sseIterator.finish();
                            }
                            clearCount.getAndIncrement();
                        }
                    });
                    logger.info(String.format("ai-sse-clearTimeOutKey 处理完成，共清理异常session KEY [%s] 个", clearCount));
                    // The interval is measured from the end of the last sweep that completed. If
                    // the sweep throws, the timestamp is not updated.
                    lastClearTimeStamp.set(System.currentTimeMillis());
                } catch (Exception ex) {
                    logger.error("ai-sse-clearTimeOutKey 异常", ex);
                }
            });
        }
    }


}
