package kd.ai.gai.core.flow.var;

import java.util.List;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.node.ExecutionNodeType;
import kd.ai.gai.flow.flow.core.Execution;

/**
 * 流程变量服务接口
 * 提供流程变量的管理功能
 */
public interface FlowVariableService {

    /**
     * Every caller goes through this method and gets RedisOptimizedFlowVariableService's instance.
     * Changing the implementation here changes it for all users of the interface.
     */
    static FlowVariableService getInstance() {
        return RedisOptimizedFlowVariableService.getInstance();
    }

    /**
     * 存储流程变量
     *
     * @param sessionId 会话ID
     * @param execution 执行上下文
     * @param flow      Flow
     * @return 是否存储成功
     */
    boolean storeFlowVariables(String sessionId, Execution execution, Flow flow);

    /**
     * 获取最近的流程变量历史
     *
     * @param sessionId 会话ID
     * @param limit     限制数量
     * @return 流程变量历史列表
     */
    List<List<NodeVariablesInfo>> getRecentFlowVariables(String sessionId, int limit);

    /**
     * 获取最新的一次流程变量
     *
     * @param sessionId 会话ID
     * @return 最新的流程变量
     */
    List<NodeVariablesInfo> getLatestFlowVariables(String sessionId);

    /**
     * 根据节点类型获取最新的节点变量
     *
     * @param sessionId         会话ID
     * @param executionNodeType 执行节点类型
     * @return 最新找到的指定类型节点的变量
     */
    List<NodeVariablesInfo> getLatestNodeVariablesByType(String sessionId, ExecutionNodeType executionNodeType);

    /**
     * 根据节点ID获取最新的节点变量
     *
     * @param sessionId 会话ID
     * @param nodeId    节点ID
     * @return 最新找到的指定节点变量
     */
    NodeVariablesInfo getLatestNodeVariablesById(String sessionId, String nodeId);

    /**
     * 清除会话的流程变量历史
     *
     * @param sessionId 会话ID
     * @return 是否清除成功
     */
    boolean clearSessionHistory(String sessionId);

    /**
     * 检查指定会话是否有变量
     *
     * @param sessionId 会话ID
     * @return 如果有变量返回true，否则返回false
     */
    boolean hasSessionVariables(String sessionId);
}
