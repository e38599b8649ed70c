/*
 * Keeps small key-value state for query actions. With no session id, the map lives only in the
 * current thread. After setSessionId, the map is also stored as a JSON string in the application
 * cache, so later calls for the same session can see it. Callers set the session id first, then
 * read and write, and call clearLocalCache when the thread's work is done.
 */
package kd.ai.gai.core.engine.sys.action.query;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.util.GaiCacheManager;
import kd.bos.entity.cache.IAppCache;
import kd.bos.util.StringUtils;

public class CacheUtil {
    /**
     * Per-thread map used when no session id is set; putToCache also replaces it with the session
     * map.
     */
    private static ThreadLocal<Map<String, Object>> threadLocal = new ThreadLocal<>();

    /**
     * 会话Id
     */
    private static ThreadLocal<String> tlSessionId = new ThreadLocal<>();

    // 增加对多轮会话的缓存支持，需要先设置sessionid
    public static void setSessionId(String sessionId) {
        // A null or empty id switches this thread back to thread-only caching.
        if (StringUtils.isEmpty(sessionId)) {
            tlSessionId.remove();
        } else {
            tlSessionId.set(sessionId);
        }
    }

    public static String getFromCache(String key) {
        String sessionId = tlSessionId.get();
        Map<String, Object> map;
        if (StringUtils.isNotEmpty(sessionId)) {
            // With a session, reads go to the application cache and not to the thread map. Values
            // come back as parsed JSON and are returned through toString.
            map = getFromAppCache(sessionId);
        } else {
            map = threadLocal.get();
        }
        if (map == null) {
            return null;
        }
        Object val = map.get(key);
        if (val == null) {
            return null;
        }
        return val.toString();
    }

    private static Map<String, Object> getFromAppCache(String sessionId) {
        Map<String, Object> map = null;
        if (StringUtils.isNotEmpty(sessionId)) {
            IAppCache appCache = GaiCacheManager.get().getAppCache();
            // One cache entry per session, holding the whole map serialised as JSON.
            String cacheVal = appCache.get("NL2SQL." + sessionId + ".Cache", String.class);
            if (StringUtils.isNotEmpty(cacheVal)) {
                map = JSON.parseObject(cacheVal);
            }
        }
        return map;
    }

    private static void putToAppCache(String sessionId, Map<String, Object> map) {
        IAppCache appCache = GaiCacheManager.get().getAppCache();
        appCache.put("NL2SQL." + sessionId + ".Cache", JSON.toJSONString(map));
    }

    public static void putToCache(String key, Object val) {
        String sessionId = tlSessionId.get();
        Map<String, Object> map;
        if (StringUtils.isNotEmpty(sessionId)) {
            map = getFromAppCache(sessionId);
        } else {
            map = threadLocal.get();
        }
        if (map == null) {
            // Starts a fresh map when neither store holds one yet.
            map = new HashMap<>(3);
        }
        map.put(key, val);
        // The map is kept in the thread in both modes. With a session, the whole map is serialised
        // again and written back, so each put replaces the entire session entry.
        threadLocal.set(map);
        if (StringUtils.isNotEmpty(sessionId)) {
            putToAppCache(sessionId, map);
        }
    }

    /**
     * 清除ThreadLocal，防止内存泄露
     */
    public static void clearLocalCache() {
        threadLocal.remove();
        tlSessionId.remove();
    }
}
