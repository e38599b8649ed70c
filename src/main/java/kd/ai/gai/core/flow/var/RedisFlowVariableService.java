/*
 * Turns flow executions into JSON snapshots and back, on top of the cache manager's per-session
 * list. Storing extracts per-node variable info from an execution and flow, wraps it in a map with
 * a timestamp and the node map, serializes it and appends it. Reading fetches one or more
 * snapshots and rebuilds NodeVariablesInfo objects from the nodeVariables entry, dropping the map
 * keys. The type and id lookups filter only the latest snapshot, and errors are logged and yield
 * false, empty lists or null.
 */
package kd.ai.gai.core.flow.var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.node.ExecutionNodeType;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 基于 Redis 的 Session 快照服务实现 - 基于 List 数据结构
 */
class RedisFlowVariableService implements FlowVariableService {
    private static final Log log = LogFactory.getLog(RedisFlowVariableService.class);

    /**
     * The shared cache manager singleton; this class holds no other state, so all reads and writes
     * go through it.
     */
    private final RedisFlowVariableCacheManager cacheManager;

    public RedisFlowVariableService() {
        this.cacheManager = RedisFlowVariableCacheManager.getInstance();
    }

    private static class SingletonHolder {
        private static final RedisFlowVariableService INSTANCE = new RedisFlowVariableService();
    }

    public static RedisFlowVariableService getInstance() {
        return RedisFlowVariableService.SingletonHolder.INSTANCE;
    }

    @Override
    public boolean storeFlowVariables(String sessionId, Execution execution, Flow flow) {
        try {
            // 提取所有节点的变量信息
            Map<String, NodeVariablesInfo> nodeVariablesMap = FlowVariableExtractor.extractAllNodeVariables(execution, flow);
            
            // 将 Map 转换为 JSON 字符串存储，包含时间戳信息
            Map<String, Object> dataWithMetadata = new HashMap<>(1);
            // The timestamp, in epoch milliseconds, is stored alongside the node map but is not
            // read back by the parsing methods here.
            dataWithMetadata.put("timestamp", System.currentTimeMillis());
            dataWithMetadata.put("nodeVariables", nodeVariablesMap);
            
            // 使用 fastjson 序列化
            String jsonData = com.alibaba.fastjson.JSONObject.toJSONString(dataWithMetadata);
            // The manager's default cap and expiry apply; an invalid or failed write comes back as
            // false.
            return cacheManager.storeSessionVariables(sessionId, jsonData);
        } catch (Exception e) {
            log.error("Failed to store flow variables for session " + sessionId, e);
            return false;
        }
    }

    @Override
    public List<List<NodeVariablesInfo>> getRecentFlowVariables(String sessionId, int topN) {
        List<String> jsonDataList = cacheManager.getTopNSessionVariables(sessionId, topN);
        // Snapshots arrive newest first from the manager, and that order carries over to the outer
        // list.
        return parseVariablesToListFromJson(jsonDataList);
    }

    @Override
    public List<NodeVariablesInfo> getLatestFlowVariables(String sessionId) {
        String jsonData = cacheManager.getLatestSessionVariable(sessionId);
        if (jsonData == null) {
            // No snapshot gives an empty list, not null.
            return new ArrayList<>(1);
        }
        
        try {
            // 使用 fastjson 反序列化
            Map<String, Object> dataWithMetadata = com.alibaba.fastjson.JSONObject.parseObject(jsonData, new com.alibaba.fastjson.TypeReference<Map<String, Object>>() {});
            // The value is cast unchecked; a snapshot without a nodeVariables entry fails in the
            // loop below and ends in the catch as an empty list.
            Map<String, Object> nodeVariablesObj = (Map<String, Object>) dataWithMetadata.get("nodeVariables");
            
            List<NodeVariablesInfo> result = new ArrayList<>(1);
            for (Map.Entry<String, Object> entry : nodeVariablesObj.entrySet()) {
                // Each value is serialized back to JSON and parsed into NodeVariablesInfo; results
                // follow the map's iteration order, and the node id keys are dropped.
                NodeVariablesInfo nodeInfo = com.alibaba.fastjson.JSONObject.parseObject(com.alibaba.fastjson.JSONObject.toJSONString(entry.getValue()), NodeVariablesInfo.class);
                result.add(nodeInfo);
            }
            return result;
        } catch (Exception e) {
            log.error("Failed to parse latest flow variables for session " + sessionId, e);
            return new ArrayList<>(1);
        }
    }

    @Override
    public List<NodeVariablesInfo> getLatestNodeVariablesByType(String sessionId, ExecutionNodeType executionNodeType) {
        List<NodeVariablesInfo> latestVars = getLatestFlowVariables(sessionId);
        // Only nodes in the latest snapshot are considered; earlier rounds are never searched.
        return latestVars.stream()
                .filter(nodeInfo -> nodeInfo.getExecutionNodeType() == executionNodeType)
                .collect(Collectors.toList());
    }

    @Override
    public NodeVariablesInfo getLatestNodeVariablesById(String sessionId, String nodeId) {
        List<NodeVariablesInfo> latestVars = getLatestFlowVariables(sessionId);
        // The first match wins; null means the latest snapshot has no such node or there is no
        // snapshot at all.
        return latestVars.stream()
                .filter(nodeInfo -> nodeInfo.getNodeId().equals(nodeId))
                .findFirst()
                .orElse(null);
    }

    @Override
    public boolean clearSessionHistory(String sessionId) {
        return cacheManager.clearSessionVariables(sessionId);
    }

    @Override
    public boolean hasSessionVariables(String sessionId) {
        return cacheManager.hasSessionVariables(sessionId);
    }

    /**
     * 将 List<String> 格式的 JSON 数据列表解析为 List<List<NodeVariablesInfo>> 格式
     * 每个 JSON 字符串代表一个完整的 round 的所有节点变量信息
     * 使用 fastjson 进行反序列化
     */
    private List<List<NodeVariablesInfo>> parseVariablesToListFromJson(List<String> jsonDataList) {
        List<List<NodeVariablesInfo>> result = new ArrayList<>(1);
        
        // A snapshot that fails to parse is skipped, so the result can be shorter than the list
        // read, and its positions then no longer line up with history indexes.
        for (String jsonData : jsonDataList) {
            try {
                // 使用 fastjson 反序列化 JSON 字符串
                Map<String, Object> dataWithMetadata = com.alibaba.fastjson.JSONObject.parseObject(jsonData, new com.alibaba.fastjson.TypeReference<Map<String, Object>>() {});
                Map<String, Object> nodeVariablesObj = (Map<String, Object>) dataWithMetadata.get("nodeVariables");
                
                // 转换为 NodeVariablesInfo 对象列表
                List<NodeVariablesInfo> roundVars = new ArrayList<>(1);
                for (Map.Entry<String, Object> entry : nodeVariablesObj.entrySet()) {
                    // 将 Object 转换为 NodeVariablesInfo
                    NodeVariablesInfo nodeInfo = com.alibaba.fastjson.JSONObject.parseObject(com.alibaba.fastjson.JSONObject.toJSONString(entry.getValue()), NodeVariablesInfo.class);
                    roundVars.add(nodeInfo);
                }
                result.add(roundVars);
            } catch (Exception e) {
                log.error("Failed to parse variables from JSON: " + e.getMessage());
                // 继续处理其他 JSON 字符串，不中断整个流程
            }
        }
        
        return result;
    }
}
