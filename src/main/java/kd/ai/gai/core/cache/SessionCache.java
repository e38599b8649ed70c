/*
 * An eagerly created singleton over the gai-session distributed cache region. It stores and reads
 * string values by key, and put passes no expiry, unlike GaiCache.
 */
package kd.ai.gai.core.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 跨请求共享的会话级缓存（分布式缓存区域 gai-session），例如任务流调试结果
 * debugProcessResult_&lt;userId&gt;_&lt;流程定义id&gt;：由流程节点写入，由调试界面读取。
 */
public class SessionCache {

    private static final String REGION = "gai-session";

    /**
     * Built at class initialisation, so get() always returns the same instance and its single
     * cache handle.
     */
    private static final SessionCache INSTANCE = new SessionCache();

    private final DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION, new DistributeCacheHAPolicy(false, false));

    private SessionCache() {
    }

    public static SessionCache get() {
        return INSTANCE;
    }

    /**
     * 写入或覆盖 key 的值
     */
    public void put(String key, String value) {
        cache.put(key, value);
    }

    /**
     * key 不存在时返回 null
     */
    public String get(String key) {
        Object value = cache.get(key);
        // A value that is not a String comes back through its toString.
        return value == null ? null : value.toString();
    }
}
