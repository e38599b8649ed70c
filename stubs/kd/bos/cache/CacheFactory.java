// Stand-in of the host platform API (kd.bos): hands out the in-JVM caches (local memory, distributed, temp files).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();
    private final Map<String, DistributeSessionlessCache> distributeCaches = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** One cache per (region, type); the config of the first call wins. */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(region + "\u0000" + type, k -> new LocalMemoryCache(config));
    }

    /** One cache per region (null = the default region); the HA policy has no effect here. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return distributeCaches.computeIfAbsent(region == null ? "" : region, k -> new DistributeSessionlessCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
