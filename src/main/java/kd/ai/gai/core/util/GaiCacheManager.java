/*
 * Single shared access point to the platform application cache named gai. getAppCache asks
 * AppCache for it on every call instead of holding a reference.
 */
package kd.ai.gai.core.util;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 本应用（gai）共用的应用缓存
 */
public class GaiCacheManager {

    private static final String APP_CACHE_NAME = "gai";

    private static final GaiCacheManager INSTANCE = new GaiCacheManager();

    private GaiCacheManager() {
    }

    public static GaiCacheManager get() {
        return INSTANCE;
    }

    public IAppCache getAppCache() {
        return AppCache.get(APP_CACHE_NAME);
    }
}
