/*
 * Keeps a capped, expiring history of flow-variable "rounds" per session in a distributed cache,
 * using three layers of keys: a session record listing round IDs oldest first, a round record
 * listing batch IDs, and batch records holding JSON maps from nodeId to NodeVariablesInfo. Storing
 * writes the batches first, then the round record, then the session record, and drops the oldest
 * rounds once the cap is reached. Reads follow the same chain from session record to round IDs to
 * batches, then merge the batches back into one map per round. Every key starts with the account
 * ID from the current RequestContext, so each call needs that context to be set.
 */
package kd.ai.gai.core.flow.var;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Redis优化的流程变量缓存管理器
 * 使用带过期功能的DistributeSessionlessCache实现
 * 支持自动过期和大数据分片存储
 */
class RedisOptimizedFlowVariableCacheManager {

    private static final Log log = LogFactory.getLog(RedisOptimizedFlowVariableCacheManager.class);

    // 缓存键前缀
    private static final String SESSION_META_PREFIX = "ai:flow:meta:";
    /**
     * Together with SESSION_META_PREFIX, these prefixes keep the three record layers apart in the
     * cache. IDs are appended to them after the account segment.
     */
    private static final String ROUND_META_PREFIX = "ai:flow:round:";
    private static final String BATCH_DATA_PREFIX = "ai:flow:batch:";

    // 每个批次最大数据大小（避免单个键过大）
    private static final int BATCH_SIZE_THRESHOLD = 1000;

    // 每个会话最大保存轮次数量
    private static final int DEFAULT_MAX_HISTORY_SIZE = 10;

    // 默认过期时间（小时）
    private static final int DEFAULT_EXPIRATION_HOURS = 8;

    // 分布式缓存实例
    private final static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("flow-variables", new DistributeCacheHAPolicy(false, false));

    /**
     * 私有构造函数，单例模式
     */
    private RedisOptimizedFlowVariableCacheManager() {
        // 单例模式私有构造函数
    }

    /**
     * 静态内部类单例实现
     */
    private static class SingletonHolder {
        /**
         * The holder class is only initialised on the first getInstance call, so the instance is
         * created lazily and exactly once under JVM class-initialisation rules.
         */
        private static final RedisOptimizedFlowVariableCacheManager INSTANCE = new RedisOptimizedFlowVariableCacheManager();
    }

    /**
     * 获取单例实例
     *
     * @return RedisOptimizedFlowVariableCacheManager实例
     */
    public static RedisOptimizedFlowVariableCacheManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 存储会话的流程变量数据 - 每轮按nodeId分组防重复
     *
     * @param sessionId 会话ID
     * @param roundData 流程变量映射表(key=nodeId, value=NodeVariablesInfo)
     * @return 是否存储成功
     */
    public boolean storeSessionVariables(String sessionId, Map<String, NodeVariablesInfo> roundData) {
        // The defaults keep at most 10 rounds per session, and each written key expires 8 hours
        // after it is stored.
        return storeSessionVariables(sessionId, roundData, DEFAULT_MAX_HISTORY_SIZE, DEFAULT_EXPIRATION_HOURS);
    }

    /**
     * 存储会话的流程变量数据
     *
     * @param sessionId      会话ID
     * @param roundData      流程变量映射表(key=nodeId, value=NodeVariablesInfo)
     * @param maxHistorySize 最大保存轮次数量
     * @param expirationHours 过期时间（小时）
     * @return 是否存储成功
     */
    public boolean storeSessionVariables(String sessionId, Map<String, NodeVariablesInfo> roundData,
                                         int maxHistorySize, int expirationHours) {
        // An empty roundData map still passes this check. It is stored as a round whose batch list
        // is empty, and that round later reads back as an empty map.
        if (sessionId == null || sessionId.isEmpty() || roundData == null) {
            log.warn("Cannot store session variables: sessionId or data is null/empty");
            return false;
        }

        // Any exception in this block returns false. Batches or evictions already written before
        // the failure are not rolled back and stay until they expire.
        try {
            // 生成轮次ID
            String roundId = sessionId + "_" + System.currentTimeMillis();

            // 获取或创建会话元数据
            String sessionMetaKey = generateSessionMetaKey(sessionId);
            // A missing or expired session record yields null here, and a fresh record is then
            // built.
            Map<String, Object> sessionMeta = getSessionMeta(sessionId);
            if (sessionMeta == null) {
                sessionMeta = new HashMap<>();
                sessionMeta.put("sessionId", sessionId);
                sessionMeta.put("rounds", new ArrayList<String>());
                sessionMeta.put("created", System.currentTimeMillis());
            }

            // 获取轮次列表
            @SuppressWarnings("unchecked")
            List<String> rounds = (List<String>) sessionMeta.get("rounds");

            // 检查是否超过最大保存轮次
            while (rounds.size() >= maxHistorySize) {
                // Rounds are evicted oldest first, from the head of the list. With maxHistorySize
                // 10 and 10 stored rounds, one is removed and the new round brings the count back
                // to 10. With a cap of zero or less, remove(0) on an empty list throws, and the
                // method returns false.
                String oldestRoundId = rounds.remove(0);
                // Deleting the round removes its batch keys and its round key at once, rather than
                // leaving them to expire.
                deleteRound(oldestRoundId);
            }

            // 创建轮次元数据
            Map<String, Object> roundMeta = new HashMap<>();
            roundMeta.put("roundId", roundId);
            roundMeta.put("timestamp", System.currentTimeMillis());
            roundMeta.put("batches", new ArrayList<String>());

            // distributeDataToBatches appends batch IDs into this same list. Because of that, the
            // round record serialised afterwards already names every batch.
            @SuppressWarnings("unchecked")
            List<String> batches = (List<String>) roundMeta.get("batches");

            // 分片存储轮次数据
            distributeDataToBatches(roundData, roundId, batches, expirationHours);

            // 存储轮次元数据
            String roundMetaKey = generateRoundMetaKey(roundId);
            // The round record is written only after its batches, so a reader that finds the
            // record can also find the batches. Both are given the same time to live.
            cache.put(roundMetaKey, JSONObject.toJSONString(roundMeta),expirationHours, TimeUnit.HOURS);

            // 更新会话元数据
            rounds.add(roundId);
            sessionMeta.put("updated", System.currentTimeMillis());
            // Each store rewrites the session record with a fresh expiry, while older rounds keep
            // their earlier expiry. A listed round whose record has already expired is skipped on
            // read.
            cache.put(sessionMetaKey, JSONObject.toJSONString(sessionMeta),expirationHours, TimeUnit.HOURS);

            return true;
        } catch (Exception e) {
            log.error("Failed to store session variables for session " + sessionId, e);
            return false;
        }
    }

    /**
     * 获取会话最近N轮的流程变量数据 - 正确处理分片数据
     *
     * @param sessionId 会话ID
     * @param topN 返回最近N轮数据
     * @return 最近N轮的流程变量数据列表（按时间倒序，最新的在前）
     */
    public List<Map<String, NodeVariablesInfo>> getTopNSessionVariables(String sessionId, int topN) {
        // A topN of zero or less returns an empty list without touching the cache.
        if (sessionId == null || sessionId.isEmpty() || topN <= 0) {
            log.warn("Invalid parameters for getTopNSessionVariables: sessionId=" + sessionId + ", topN=" + topN);
            return new ArrayList<>();
        }

        try {
            // 获取会话元数据
            Map<String, Object> sessionMeta = getSessionMeta(sessionId);
            if (sessionMeta == null) {
                return new ArrayList<>();
            }

            // 获取轮次列表
            @SuppressWarnings("unchecked")
            List<String> rounds = (List<String>) sessionMeta.get("rounds");
            if (rounds == null || rounds.isEmpty()) {
                return new ArrayList<>();
            }

            // 获取最近N轮的轮次ID
            int start = Math.max(0, rounds.size() - topN);
            // This takes the last topN IDs. For example, with 7 rounds and topN 3, start is 4, so
            // the rounds at indices 4 to 6 are selected.
            List<String> recentRounds = rounds.subList(start, rounds.size());

            // 获取每轮的完整数据（正确拼接分片）
            List<Map<String, NodeVariablesInfo>> result = new ArrayList<>();

            // The loop walks backwards so the newest round comes first. Rounds whose record has
            // expired return null and are left out, so the result can be shorter than topN.
            for (int i = recentRounds.size() - 1; i >= 0; i--) {
                String roundId = recentRounds.get(i);
                Map<String, NodeVariablesInfo> roundData = getRoundData(roundId);
                if (roundData != null) {
                    result.add(roundData);
                }
            }

            return result;
        } catch (Exception e) {
            log.error("Failed to retrieve session variables for session " + sessionId, e);
            return new ArrayList<>();
        }
    }

    /**
     * 获取会话最新一轮的流程变量数据
     *
     * @param sessionId 会话ID
     * @return 最新一轮的流程变量映射表(key=nodeId, value=NodeVariablesInfo)，如果会话不存在或无历史记录则返回null
     */
    public Map<String, NodeVariablesInfo> getLatestSessionVariable(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            log.warn("Invalid sessionId for getLatestSessionVariable: " + sessionId);
            return null;
        }

        try {
            // 获取会话元数据
            Map<String, Object> sessionMeta = getSessionMeta(sessionId);
            if (sessionMeta == null) {
                return null;
            }

            // 获取轮次列表
            @SuppressWarnings("unchecked")
            List<String> rounds = (List<String>) sessionMeta.get("rounds");
            if (rounds == null || rounds.isEmpty()) {
                return null;
            }

            // 获取最新一轮的ID
            String latestRoundId = rounds.get(rounds.size() - 1);

            // 获取最新一轮的数据
            return getRoundData(latestRoundId);
        } catch (Exception e) {
            log.error("Failed to retrieve latest session variable for session " + sessionId, e);
            return null;
        }
    }

    /**
     * 清除会话的所有历史变量
     *
     * @param sessionId 会话ID
     * @return 是否清除成功
     */
    public boolean clearSessionVariables(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            log.warn("Invalid sessionId for clearSessionVariables: " + sessionId);
            return false;
        }

        try {
            // 获取会话元数据
            Map<String, Object> sessionMeta = getSessionMeta(sessionId);
            if (sessionMeta == null) {
                // A session with nothing stored counts as cleared.
                return true; // 已经不存在
            }

            // 删除所有轮次数据
            @SuppressWarnings("unchecked")
            List<String> rounds = (List<String>) sessionMeta.get("rounds");
            if (rounds != null) {
                for (String roundId : rounds) {
                    deleteRound(roundId);
                }
            }

            // 删除会话元数据
            String sessionMetaKey = generateSessionMetaKey(sessionId);
            // The session record is removed last. If deleting a round throws, the record survives
            // and the clear can be retried.
            cache.remove(sessionMetaKey);

            return true;
        } catch (Exception e) {
            log.error("Failed to clear session variables for session " + sessionId, e);
            return false;
        }
    }

    /**
     * 获取会话的历史轮数
     *
     * @param sessionId 会话ID
     * @return 历史轮数
     */
    public int getSessionHistoryLength(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            log.warn("Invalid sessionId for getSessionHistoryLength: " + sessionId);
            return 0;
        }

        try {
            // 获取会话元数据
            Map<String, Object> sessionMeta = getSessionMeta(sessionId);
            if (sessionMeta == null) {
                return 0;
            }

            // 获取轮次列表
            @SuppressWarnings("unchecked")
            List<String> rounds = (List<String>) sessionMeta.get("rounds");
            return rounds != null ? rounds.size() : 0;
        } catch (Exception e) {
            log.error("Failed to get history length for session " + sessionId, e);
            return 0;
        }
    }

    /**
     * 检查会话是否存在流程变量数据
     *
     * @param sessionId 会话ID
     * @return 是否存在流程变量数据
     */
    public boolean hasSessionVariables(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            return false;
        }

        try {
            String sessionMetaKey = generateSessionMetaKey(sessionId);
            // Only the session record is checked. It can still exist after every round under it
            // has expired.
            return cache.get(sessionMetaKey) != null;
        } catch (Exception e) {
            log.error("Failed to check session variables existence for session " + sessionId, e);
            return false;
        }
    }

    /**
     * 获取会话元数据
     */
    private Map<String, Object> getSessionMeta(String sessionId) {
        String sessionMetaKey = generateSessionMetaKey(sessionId);
        Object value = cache.get(sessionMetaKey);
        // The cast relies on every value in this cache being a JSON string, as each put in this
        // class writes one.
        String metaJson = (String) value;
        // An absent or empty value gives null, which every caller treats as "no session".
        return metaJson != null && !metaJson.isEmpty() ?(Map<String, Object>) JSONObject.parseObject(metaJson,Map.class): null;
    }

    /**
     * 获取轮次数据 - 正确处理分片合并
     */
    private Map<String, NodeVariablesInfo> getRoundData(String roundId) {
        // 获取轮次元数据
        String roundMetaKey = generateRoundMetaKey(roundId);
        String metaJson = (String) cache.get(roundMetaKey);
        // A round whose record expired or was deleted reads as null, which callers skip.
        if (metaJson == null || metaJson.isEmpty()) {
            return null;
        }

        // 解析轮次元数据
        Map<String, Object> roundMeta = (Map<String, Object>) JSONObject.parseObject(metaJson,Map.class);
        List<String> batches = (List<String>) roundMeta.get("batches");
        if (batches == null || batches.isEmpty()) {
            // A round stored from an empty map comes back as an empty map, not null.
            return new HashMap<>();
        }

        // 合并所有批次数据
        Map<String, NodeVariablesInfo> result = new LinkedHashMap<>();
        for (String batchId : batches) {
            String batchKey = generateBatchKey(batchId);
            // Batches that have already expired are skipped, so the merged map can be missing some
            // nodes.
            String batchJson = (String) cache.get(batchKey);
            if (batchJson != null && !batchJson.isEmpty()) {
                // Using LinkedHashMap with OrderedField keeps the JSON field order within a batch.
                // The merged order is batch order: nodes over the size threshold come first, then
                // the grouped nodes.
                Map<String, NodeVariablesInfo> batchData = (Map<String, NodeVariablesInfo>) JSONObject.parseObject(batchJson, new TypeReference<LinkedHashMap<String, NodeVariablesInfo>>() {}, Feature.OrderedField);
                result.putAll(batchData);
            }
        }

        return result;
    }

    /**
     * 删除轮次数据
     */
    private void deleteRound(String roundId) {
        // 获取轮次元数据
        String roundMetaKey = generateRoundMetaKey(roundId);
        // Without the round record the batch IDs are unknown. Its batch keys are then left to
        // expire on their own.
        String metaJson = (String) cache.get(roundMetaKey);
        if (metaJson == null || metaJson.isEmpty()) {
            return;
        }

        // 解析轮次元数据
        Map<String, Object> roundMeta = (Map<String, Object>) JSONObject.parseObject(metaJson,Map.class);
        List<String> batches = (List<String>) roundMeta.get("batches");

        // 删除所有批次数据
        if (batches != null) {
            for (String batchId : batches) {
                String batchKey = generateBatchKey(batchId);
                cache.remove(batchKey);
            }
        }

        // 删除轮次元数据
        cache.remove(roundMetaKey);
    }

    /**
     * 将轮次数据分片存储到多个批次
     */
    private void distributeDataToBatches(Map<String, NodeVariablesInfo> nodeVariables, String roundId,
                                         List<String> batches, int expirationHours) {
        // No batches are written, so the round record keeps an empty batch list.
        if (nodeVariables == null || nodeVariables.isEmpty()) {
            return;
        }

        // 计算每个节点数据的大小
        Map<String, Integer> nodeSizes = calculateNodeSizes(nodeVariables);

        // 按大小分组创建批次
        Map<String, Map<String, NodeVariablesInfo>> batchGroups = new LinkedHashMap<>(2);

        for (Map.Entry<String, NodeVariablesInfo> entry : nodeVariables.entrySet()) {
            String nodeId = entry.getKey();
            NodeVariablesInfo nodeData = entry.getValue();
            Integer nodeSize = nodeSizes.get(nodeId);

            // 如果单个节点数据就超过阈值，单独成批
            if (nodeSize != null && nodeSize > BATCH_SIZE_THRESHOLD) {
                // Batch numbers come from the running size of batches, which makes them 0, 1, 2
                // and so on within a round, shared between oversized and grouped batches.
                String batchId = roundId + "_batch_" + batches.size();
                Map<String, Object> batchData = new HashMap<>();
                batchData.put(nodeId, nodeData);

                String batchKey = generateBatchKey(batchId);
                // An oversized node is written at once, before any grouped batch.
                cache.put(batchKey, JSONObject.toJSONString(batchData), expirationHours, TimeUnit.HOURS);
                batches.add(batchId);
                continue;
            }

            // 尝试添加到现有批次
            addNodeToBatchGroup(batchGroups, nodeId, nodeData, nodeSize != null ? nodeSize : 0);
        }

        // 存储批次数据
        for (Map.Entry<String, Map<String, NodeVariablesInfo>> entry : batchGroups.entrySet()) {
            // Grouped batches are numbered after the oversized ones. For example, with nodes
            // A(1500), B(400) and C(700), A becomes batch_0. B goes into the first group, and C
            // starts a second group because 400+700 exceeds 1000. Those groups are stored as
            // batch_1 and batch_2.
            String batchId = roundId + "_batch_" + batches.size();
            String batchKey = generateBatchKey(batchId);
            cache.put(batchKey, JSONObject.toJSONString(entry.getValue()), expirationHours, TimeUnit.HOURS);
            batches.add(batchId);
        }
    }

    /**
     * 计算节点数据大小
     */
    private Map<String, Integer> calculateNodeSizes(Map<String, NodeVariablesInfo> roundData) {
        Map<String, Integer> nodeSizes = new HashMap<>(roundData.size());

        for (Map.Entry<String, NodeVariablesInfo> entry : roundData.entrySet()) {
            String nodeId = entry.getKey();
            NodeVariablesInfo nodeData = entry.getValue();
            // Sizes come from NodeVariablesInfo.calculateDataSize and are compared against
            // BATCH_SIZE_THRESHOLD.
            nodeSizes.put(nodeId, nodeData.calculateDataSize());
        }

        return nodeSizes;
    }

    /**
     * 将节点添加到批次组
     */
    private void addNodeToBatchGroup(Map<String, Map<String, NodeVariablesInfo>> batchGroups,
                                     String nodeId, NodeVariablesInfo nodeData, int nodeSize) {
        // 尝试找到可以容纳此节点的现有批次
        for (Map<String, NodeVariablesInfo> group : batchGroups.values()) {
            // 检查添加此节点后是否会超过阈值
            int groupSize = group.values().stream().mapToInt(NodeVariablesInfo::calculateDataSize).sum();
            // This is first fit: the node joins the earliest group it fits into. Each group's size
            // is recomputed from its members on every call.
            if (groupSize + nodeSize <= BATCH_SIZE_THRESHOLD) {
                group.put(nodeId, nodeData);
                return;
            }
        }

        // 如果找不到合适的批次，创建新批次
        String newGroupId = "group_" + batchGroups.size();
        // The group key only keeps creation order. The stored batch ID is assigned later from
        // batches.size().
        Map<String, NodeVariablesInfo> newGroup = new LinkedHashMap<>();
        newGroup.put(nodeId, nodeData);
        batchGroups.put(newGroupId, newGroup);
    }

    /**
     * 生成会话元数据键
     */
    private String generateSessionMetaKey(String sessionId) {
        // 获取租户ID
        String accountId = RequestContext.get().getAccountId();
        // Prefixing the account ID keeps identical session IDs under different accounts in
        // separate keys. The same holds for the round and batch keys below.
        return accountId + ":" + SESSION_META_PREFIX + sessionId;
    }

    /**
     * 生成轮次元数据键
     */
    private String generateRoundMetaKey(String roundId) {
        // 获取租户ID
        String accountId = RequestContext.get().getAccountId();
        return accountId + ":" + ROUND_META_PREFIX + roundId;
    }

    /**
     * 生成批次数据键
     */
    private String generateBatchKey(String batchId) {
        // 获取租户ID
        String accountId = RequestContext.get().getAccountId();
        return accountId + ":" + BATCH_DATA_PREFIX + batchId;
    }
}
