/*
 * A static wrapper over one distributed cache region shared by the writers and readers of OpenAPI
 * prompt results. A writer takes a sequence number from counter, turns it into a key with
 * buildOpenApiKey and stores the shard with put. A reader asks for numbers 1, 2, 3... with get and
 * treats null as not yet written. Shards and counters use the same 1800-second lifetime.
 */
package kd.ai.gai.core.cache;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * OpenAPI 提示词调用的结果缓存。没有 SSE 迭代器接收时，每个回调分片以
 * buildOpenApiKey(taskId, seqNo) 为 key 写入，调用方按序号 1、2、3... 依次读取。
 */
public class GaiCache {

    private static final String REGION = "gai-openapi";

    private static final String OPEN_API_KEY_PREFIX = "gai_openapi_";

    private static final String COUNTER_KEY_PREFIX = "gai_openapi_counter_";

    /**
     * 分片与计数器的保存时长（秒）
     */
    private static final int EXPIRE_SECONDS = 1800;

    /**
     * Created once at class initialisation and shared by every caller in the JVM.
     */
    private static final DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION, new DistributeCacheHAPolicy(false, false));

    private GaiCache() {
    }

    /**
     * 任务的下一个序号：同一 taskId 第一次调用得 1，之后每次加 1。
     * 计数借助分布式列表的追加（追加后返回新长度），因此多节点并发也不会重号。
     */
    public static long counter(String taskId) {
        // Each call appends one element and returns the list's new length, so the first call for a
        // task yields 1. The counter list and the shards expire separately.
        return cache.addList(COUNTER_KEY_PREFIX + taskId, new String[]{"1"}, EXPIRE_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * 例如 taskId "t1"、序号 3 得 "gai_openapi_t1_3"
     */
    public static String buildOpenApiKey(String taskId, long seqNo) {
        return OPEN_API_KEY_PREFIX + taskId + "_" + seqNo;
    }

    public static void put(String key, String value) {
        // 1800 seconds is 30 minutes.
        cache.put(key, value, EXPIRE_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * 读取分片，尚未写入或已过期时返回 null
     */
    public static String get(String key) {
        Object value = cache.get(key);
        return value == null ? null : value.toString();
    }
}
