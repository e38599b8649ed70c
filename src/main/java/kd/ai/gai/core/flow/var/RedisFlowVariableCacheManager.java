/*
 * Keeps a per-session history of variable snapshots as a list in a distributed cache. Each new
 * JSON snapshot is appended at the tail, and reads hand entries back newest first. Every public
 * method builds its key through generateKey, which prefixes the session id with the current
 * request's account id, so reads and writes only meet under the same account. Writes check the
 * JSON, append with an expiry, then cut the oldest entries once the list passes the size cap.
 * Reads first ask for the list length and map "newest is index 0" positions to tail-relative list
 * indexes, and failures are logged and returned as false, zero, null or an empty list rather than
 * thrown.
 */
package kd.ai.gai.core.flow.var;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Session 快照管理器 - 封装 Redis 缓存操作
 */
class RedisFlowVariableCacheManager {
    private static final Log log = LogFactory.getLog(RedisFlowVariableCacheManager.class);
    
    // Redis 缓存键前缀
    private static final String FLOW_VAR_PREFIX = "flow:vars:";
    
    // 历史记录容量（最大保存条数）
    private static final int DEFAULT_MAX_HISTORY_SIZE = 100;
    
    // 缓存过期时间（7天）
    private static final int DEFAULT_EXPIRATION_DAYS = 7;

    /**
     * One shared cache region named flowvariables backs all sessions; it is built once when the
     * class loads, and the HA policy is created with both flags false.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
            "flowvariables", new DistributeCacheHAPolicy(false, false));

    private RedisFlowVariableCacheManager() {
    }

    /**
     * Holder idiom: the instance is created on the first call to getInstance, relying on class
     * initialization for thread safety.
     */
    private static class SingletonHolder {
        private static final RedisFlowVariableCacheManager INSTANCE = new RedisFlowVariableCacheManager();
    }

    public static RedisFlowVariableCacheManager getInstance() {
        return RedisFlowVariableCacheManager.SingletonHolder.INSTANCE;
    }

    /**
     * 存储 session 变量（使用默认最大历史容量）
     */
    public boolean storeSessionVariables(String sessionId, String variableData) {
        // Delegates with a cap of 100 entries and a 7-day expiry.
        return storeSessionVariables(sessionId, variableData, DEFAULT_MAX_HISTORY_SIZE, DEFAULT_EXPIRATION_DAYS);
    }

    /**
     * 存储 session 变量 - 使用 Redis List 数据结构保存到尾部
     * 支持历史记录容量限制，当超过最大保存条数时自动移除头部数据
     * 
     * @param sessionId session标识
     * @param variableData 要存储的变量数据（JSON字符串）
     * @param maxHistorySize 最大历史记录条数
     * @param expirationDays 过期天数
     * @return 是否存储成功
     */
    public boolean storeSessionVariables(String sessionId, String variableData, int maxHistorySize, int expirationDays) {
        // Only a null or empty session id and null data are rejected here; the content itself is
        // checked by the JSON parse below.
        if (sessionId == null || sessionId.isEmpty() || variableData == null) {
            log.warn("Cannot store session variables: sessionId or data is null/empty");
            return false;
        }
        
        try {
            String key = generateKey(sessionId);
            
            // 验证是否为有效的JSON格式
            try {
                // Parsed only to check that the text is a JSON object; the parsed result is
                // discarded and the original string is what gets stored.
                com.alibaba.fastjson.JSONObject.parseObject(variableData);
            } catch (Exception e) {
                log.error("Invalid JSON format for session variables: " + e.getMessage());
                return false;
            }
            
            // 使用 addList 将变量数据添加到 List 尾部
            int length = cache.addList(key, new String[]{variableData}, expirationDays, TimeUnit.DAYS);
            
            // 如果当前列表长度超过最大容量，移除头部的旧数据
            if (length > maxHistorySize) {
                // The length returned by the append includes the new entry, for example with a cap
                // of 100 and a length of 103 this gives 3, and the removal call starting at index
                // 0 targets the three oldest entries at the head.
                int elementsToRemove = length - maxHistorySize;
                cache.removeListObjects(key, 0, elementsToRemove);
                log.debug("Trimmed session variables history to " + maxHistorySize + " entries for session " + sessionId);
            }
            
            // Trimming runs inside the same try as the append, so a failed trim lands in the catch
            // and returns false even though the new entry was already added.
            return true;
        } catch (Exception e) {
            log.error("Failed to store session variables for session " + sessionId, e);
            return false;
        }
    }

    /**
     * 获取最新N个记录的变量快照 - 从List中获取最后N条记录并以反序返回
     * 
     * @param sessionId session 标识
     * @param topN 返回前 N 条记录的数量
     * @return 返回最新的N个变量快照（反序：最新的在前）
     */
    public List<String> getTopNSessionVariables(String sessionId, int topN) {
        // A topN of zero or less yields an empty list without touching the cache.
        if (sessionId == null || sessionId.isEmpty() || topN <= 0) {
            log.warn("Invalid parameters for getTopNSessionVariables: sessionId=" + sessionId + ", topN=" + topN);
            return new ArrayList<>();
        }
        
        try {
            String key = generateKey(sessionId);
            // 首先获取总长度
            int listLength = cache.getListLength(key);
            
            if (listLength == 0) {
                return new ArrayList<>();
            }
            
            // 计算实际需要获取的元素数量（不超过列表长度）
            int actualCount = Math.min(topN, listLength);
            
            // 从List的末尾获取最后N条记录（索引从后往前）
            int startIndex = listLength - actualCount;
            // Reads a window at the tail: with 10 entries and topN 3, start is 7 and count is 3,
            // giving entries 7, 8 and 9, which the loop below emits as 9, 8, 7; a topN larger than
            // the list is clamped to its length.
            String[] elements = cache.getList(key, startIndex, actualCount);
            
            // 转换为 List 并反序（从最后开始添加，这樣最新的在前）
            List<String> result = new ArrayList<>();
            // A null result from the cache is treated like an empty window.
            if (elements != null) {
                for (int i = elements.length - 1; i >= 0; i--) {
                    result.add(elements[i]);
                }
            }
            return result;
        } catch (Exception e) {
            log.error("Failed to retrieve session variables for session " + sessionId, e);
            return new ArrayList<>();
        }
    }

    /**
     * 获取所有的变量快照（从新到旧）- 从List中获取所有记录
     * 
     * @param sessionId session 标识
     * @return 返回所有的变量快照，按从新到旧的顺序排列
     */
    public List<String> getAllSessionVariables(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            log.warn("Invalid sessionId for getAllSessionVariables: " + sessionId);
            return new ArrayList<>();
        }
        
        try {
            String key = generateKey(sessionId);
            // 使用不带参数的 getList 来获取整个列表
            String[] strList = cache.getList(key);
            
            // 转换为 List 并反序，最新的在前
            List<String> result = new ArrayList<>();
            // The cache holds entries oldest first, so the array is walked backwards to put the
            // newest snapshot first.
            if (strList != null) {
                for (int i = strList.length - 1; i >= 0; i--) {
                    result.add(strList[i]);
                }
            }
            return result;
        } catch (Exception e) {
            log.error("Failed to retrieve all session variables for session " + sessionId, e);
            return new ArrayList<>();
        }
    }

    /**
     * 获取最新的一条记录 - 获取List最后一项（列表最后一个元素）
     * 
     * @param sessionId session 标识
     * @return 返回最新的变量快照，如果列表为空则返回null
     */
    public String getLatestSessionVariable(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            log.warn("Invalid sessionId for getLatestSessionVariable: " + sessionId);
            return null;
        }
        
        try {
            String key = generateKey(sessionId);
            // 获取列表长度，从末尾取最后一项
            int length = cache.getListLength(key);
            // With an empty list there is no tail to read, so null is returned, the same result as
            // for an invalid session id.
            if (length == 0) {
                return null;
            }
            // 获取最后一个元素（索引为 length-1）
            return cache.getListObject(key, length - 1);
        } catch (Exception e) {
            log.error("Failed to retrieve latest session variable for session " + sessionId, e);
            return null;
        }
    }

    /**
     * 获取特定索引处的记录 - 支持从List中按索引读取记录
     * 索引为0代表最新的数据，1代表较早的数据，依此类推
     * 
     * @param sessionId session 标识
     * @param index 历史记录索引（0为最新）
     * @return 返回指定索引处的变量快照，如果超出范围则返回null
     */
    public String getSessionVariableAt(String sessionId, int index) {
        if (sessionId == null || sessionId.isEmpty() || index < 0) {
            log.warn("Invalid parameters for getSessionVariableAt: sessionId=" + sessionId + ", index=" + index);
            return null;
        }
        
        try {
            String key = generateKey(sessionId);
            // 首先获取列表长度
            int length = cache.getListLength(key);
            // Indexes at or past the length are out of range and give null without a read call.
            if (length == 0 || index >= length) {
                return null;
            }
            // 由于索引0代表最新，需要转换为实际列表索引
            // 最新的是列表末尾（索引 length-1），所以申请的是第 index 个前的数据（索引 length-1-index）
            int actualIndex = length - index - 1;
            // Flips the newest-first index to a list position: with length 5, index 0 maps to 4
            // (newest) and index 4 maps to 0 (oldest).
            return cache.getListObject(key, actualIndex);
        } catch (Exception e) {
            log.error("Failed to retrieve session variable at index " + index + " for session " + sessionId, e);
            return null;
        }
    }

    /**
     * 获取当前 session 的缓存记录长度
     * 
     * @param sessionId session 标识
     * @return 返回缓存记录的条数
     */
    public int getSessionHistoryLength(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            log.warn("Invalid sessionId for getSessionHistoryLength: " + sessionId);
            return 0;
        }
        
        try {
            String key = generateKey(sessionId);
            // Invalid ids and errors both give 0, so callers cannot tell them apart from an empty
            // history.
            return cache.getListLength(key);
        } catch (Exception e) {
            log.error("Failed to get history length for session " + sessionId, e);
            return 0;
        }
    }

    /**
     * 清空 session 的所有缓存记录
     * 
     * @param sessionId session 标识
     * @return 是否清空成功
     */
    public boolean clearSessionVariables(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            log.warn("Invalid sessionId for clearSessionVariables: " + sessionId);
            return false;
        }
        
        try {
            String key = generateKey(sessionId);
            // Removes the whole list key at once, so every stored snapshot of the session goes
            // together.
            cache.remove(key);
            return true;
        } catch (Exception e) {
            log.error("Failed to clear session variables for session " + sessionId, e);
            return false;
        }
    }

    /**
     * 生成 Redis 键
     */
    private String generateKey(String sessionId) {
        // Needs a request context on the current thread; the account id scopes the key so equal
        // session ids under different accounts keep separate histories, for example account A and
        // session s give A:flow:vars:s.
        String accountId = RequestContext.get().getAccountId();
        return accountId + ":" + FLOW_VAR_PREFIX + sessionId;
    }

    /**
     * 检查 session 是否存在缓存记录
     * 
     * @param sessionId session 标识
     * @return 是否存在缓存记录
     */
    public boolean hasSessionVariables(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            return false;
        }
        
        try {
            String key = generateKey(sessionId);
            // Uses only the list length, so the answer agrees with getSessionHistoryLength being
            // above zero.
            return cache.getListLength(key) > 0;
        } catch (Exception e) {
            log.error("Failed to check session variables existence for session " + sessionId, e);
            return false;
        }
    }
}
