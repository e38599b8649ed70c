/*
 * Implements FlowVariableService on top of the shared cache manager singleton. On store, it pulls
 * per-node variables out of an Execution and its Flow, choosing the extractor by the flow's param
 * mode. On read, it turns the cached nodeId-keyed maps into lists of NodeVariablesInfo. Lookups by
 * type or by node ID filter the newest round in memory, so they see only that round.
 */
package kd.ai.gai.core.flow.var;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.node.ExecutionNodeType;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 基于Redis的优化流程变量服务实现类
 * 使用带过期功能的DistributeSessionlessCache实现
 * 单例模式，延迟初始化
 */
class RedisOptimizedFlowVariableService implements FlowVariableService {

    private static final Log log = LogFactory.getLog(RedisOptimizedFlowVariableService.class);

    // 缓存管理器
    private final RedisOptimizedFlowVariableCacheManager cacheManager;

    /**
     * 构造函数，初始化缓存管理器
     */
    public RedisOptimizedFlowVariableService() {
        // Every instance, including ones made with this public constructor, uses the same manager
        // singleton and therefore the same cache.
        this.cacheManager = RedisOptimizedFlowVariableCacheManager.getInstance();
    }

    /**
     * 静态内部类单例实现
     */
    private static class SingletonHolder {
        /**
         * The instance is created lazily on the first getInstance call.
         */
        private static final RedisOptimizedFlowVariableService INSTANCE = new RedisOptimizedFlowVariableService();
    }

    /**
     * 获取单例实例
     *
     * @return RedisOptimizedFlowVariableService实例
     */
    public static RedisOptimizedFlowVariableService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 存储流程执行过程中的变量信息
     *
     * @param sessionId 会话ID
     * @param execution 流程执行上下文
     * @param flow      流程定义
     * @return 是否存储成功
     */
    @Override
    public boolean storeFlowVariables(String sessionId, Execution execution, Flow flow) {
        try {
            Map<String, NodeVariablesInfo> nodeVariablesMap;

            // 根据执行模式选择合适的提取器
            if (ParamMode.VARIABLE.name().equals(flow.getParamMode())) {
                // 变量模式：使用统一的参数提取方法
                log.debug("Using unified parameter extraction for session: " + sessionId);
                // Only a param mode string equal to the VARIABLE constant's name takes this path.
                nodeVariablesMap = FlowParamVariableExtractor.extractAllNodeVariables(execution, flow);
            } else {
                // 其他模式：使用原有的提取方法
                log.debug("Using legacy extraction for session: " + sessionId);
                // Any other mode, including a null one, uses this extractor.
                nodeVariablesMap = FlowVariableExtractor.extractAllNodeVariables(execution, flow);
            }

            // Storing uses the manager's defaults of 10 rounds and 8 hours.
            return cacheManager.storeSessionVariables(sessionId, nodeVariablesMap);
        } catch (Exception e) {
            // Extraction errors, including a null flow failing on getParamMode, end up here and
            // return false.
            log.error("Failed to store flow variables for session " + sessionId, e);
            return false;
        }
    }

    /**
     * 获取会话的最近N次历史流程变量数据
     *
     * @param sessionId 会话ID
     * @param topN      返回最近N次数据
     * @return 最近N次的流程变量数据列表
     */
    @Override
    public List<List<NodeVariablesInfo>> getRecentFlowVariables(String sessionId, int topN) {
        List<Map<String, NodeVariablesInfo>> mapResults = cacheManager.getTopNSessionVariables(sessionId, topN);
        // The manager returns rounds newest first, or an empty list on bad input. Each round's
        // values keep its merged node order.
        return mapResults.stream()
                .map(map -> new ArrayList<>(map.values()))
                .collect(Collectors.toList());
    }

    /**
     * 获取会话的最新一次历史流程变量数据
     *
     * @param sessionId 会话ID
     * @return 最新的流程变量列表
     */
    @Override
    public List<NodeVariablesInfo> getLatestFlowVariables(String sessionId) {
        Map<String, NodeVariablesInfo> latestVars = cacheManager.getLatestSessionVariable(sessionId);
        // A missing session or round becomes an empty list, so callers such as the type and ID
        // lookups can stream the result without a null check.
        return latestVars != null ? new ArrayList<>(latestVars.values()) : new ArrayList<>(1);
    }

    /**
     * 获取最新执行中特定类型的节点变量信息（直接从缓存获取）
     *
     * @param sessionId         会话ID
     * @param executionNodeType 执行节点类型
     * @return 符合类型的节点变量信息列表
     */
    @Override
    public List<NodeVariablesInfo> getLatestNodeVariablesByType(String sessionId, ExecutionNodeType executionNodeType) {
        // 直接从缓存获取最新变量，无需访问执行上下文
        List<NodeVariablesInfo> latestVars = getLatestFlowVariables(sessionId);

        // 根据节点类型过滤
        return latestVars.stream()
                .filter(nodeInfo -> nodeInfo.getExecutionNodeType() == executionNodeType)
                .collect(Collectors.toList());
    }

    /**
     * 获取最新执行中特定节点ID的变量信息（直接从缓存获取）
     *
     * @param sessionId 会话ID
     * @param nodeId    节点ID
     * @return 节点变量信息，如果不存在则返回null
     */
    @Override
    public NodeVariablesInfo getLatestNodeVariablesById(String sessionId, String nodeId) {
        // 直接从缓存获取最新变量，无需访问执行上下文
        List<NodeVariablesInfo> latestVars = getLatestFlowVariables(sessionId);

        // 根据节点ID精确匹配
        return latestVars.stream()
                .filter(nodeInfo -> nodeInfo.getNodeId().equals(nodeId))
                .findFirst()
                .orElse(null);
    }


    /**
     * 清除会话的所有历史变量
     *
     * @param sessionId 会话ID
     * @return 是否清除成功
     */
    @Override
    public boolean clearSessionHistory(String sessionId) {
        // Each round's batches and round record are removed before the session record.
        return cacheManager.clearSessionVariables(sessionId);
    }

    /**
     * 检查会话是否存在流程变量数据
     *
     * @param sessionId 会话ID
     * @return 是否存在流程变量数据
     */
    @Override
    public boolean hasSessionVariables(String sessionId) {
        // True means only that the session record exists; its rounds may already have expired.
        return cacheManager.hasSessionVariables(sessionId);
    }
}
