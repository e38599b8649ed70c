/*
 * Hands out the platform caches the engine uses. A per-chat-session AppCache uses the key "gai-"
 * plus the session id, a per-user-session AppCache uses "gai-u-" plus the id cut to 64 characters,
 * and one shared AppCache uses "gai-file". Local in-memory caches are named by account and key and
 * are held in a static map so that repeated calls get the same instance. Each keyed getter throws
 * KDBizException when its key is null.
 */
package kd.ai.gai.core.engine;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;

public class EngineCache {

    /**
     * Maps each account-qualified cache name to its LocalMemoryCache for as long as this class
     * stays loaded.
     */
    private static final Map<String, LocalMemoryCache> cacheMap = new ConcurrentHashMap<>();

    private EngineCache() {
    }

   /**
    * A new random UUID each time the class is loaded, so the local caches created here live in a
    * region that belongs to this loaded class.
    */
   private static final String region = UUID.randomUUID().toString();

    // 缓存key最大长度
    private static final int MAX_KEY_LENGTH = 64;

    public static IAppCache getAppCache(String chatSessionId) {
        if (Objects.isNull(chatSessionId)) {
            throw new KDBizException(Errors.APPCACHE_KEY_ISNULL);
        }
        return AppCache.get("gai-" + chatSessionId);
    }



    // 获取或创建一个本地内存缓存实例
    public static LocalMemoryCache getLocalCache(String key) {

        if (Objects.isNull(key)) {
            throw new KDBizException(Errors.APPCACHE_KEY_ISNULL);
        }

        // 设置缓存名称 做唯一标识
        String type = CacheKeyUtil.getAcctId() + '.' + key  + "_localcache_";
        LocalMemoryCache localMemoryCache = cacheMap.get(type);

        // 如果缓存实例不存在
        if (localMemoryCache == null) {
            // The limits of 30000 items and 300 seconds apply only when a name is first seen;
            // later calls return the instance stored in cacheMap without changing it.
            CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
            // 设置缓存最大条数
            cacheConfigInfo.setMaxItemSize(30000);
            // 设置缓存过期时间 300s
            cacheConfigInfo.setTimeout(300);
            // 获取或创建缓存实例
            localMemoryCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(region, type, cacheConfigInfo);

            // 将新创建的缓存实例放入缓存映射
            cacheMap.put(type, localMemoryCache);
        }
        return localMemoryCache;
    }

    /**
     * The key is "gai-u-" plus the session id; only an id longer than MAX_KEY_LENGTH is cut to its
     * first MAX_KEY_LENGTH characters.
     */
    public static IAppCache getAppCache4UserSession(String userSessionId) {
        // For example, a 70-character id keeps its first 64 characters, so two ids that share
        // their first 64 characters get the same cache.
        if (Objects.nonNull(userSessionId)) {
            int length = userSessionId.length();
            if (length > MAX_KEY_LENGTH) {
                userSessionId = userSessionId.substring(0, MAX_KEY_LENGTH);
            }
            return AppCache.get("gai-u-" + userSessionId);
        } else {
            throw new KDBizException(Errors.APPCACHE_KEY_ISNULL);
        }
    }

    public static IAppCache getAppCacheForFile() {
        // The key is fixed rather than tied to a session, so every caller gets the same file
        // cache.
        return AppCache.get("gai-file");
    }

}
