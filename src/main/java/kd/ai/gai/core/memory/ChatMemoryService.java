/*
 * Builds a chat history for a session out of the variables recorded by its recent flow runs.
 * getChatSessionHistory asks FlowVariableService for at most top runs, or 10000 when top is
 * disabled. For each run it takes the user input from the START node. It takes the answer from the
 * last REPO_REPLY node, falling back to the prompt_output of the last LLM, question-classify or
 * question-rewrite node. Runs without a non-empty answer are dropped, and the collected pairs are
 * reversed before return. chatMsgCoversion maps those user/assistant pairs one-to-one onto
 * ChatHistoryMessage objects.
 */
package kd.ai.gai.core.memory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.domain.chat.ChatHistoryMessage;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.flow.node.ExecutionNodeType;
import kd.ai.gai.core.flow.var.FlowVariableService;
import kd.ai.gai.core.flow.var.NodeVariablesInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 会话历史服务类
 */
public class ChatMemoryService {

    private static final Log logger = LogFactory.getLog(ChatMemoryService.class);

    /** 系统的用户输入 */
    private static final String GLOBAL_USER_INPUT = "system.user_input";
    /** 回复回答的知识库检索插件用户输入字段 */
    private static final String REPO_REPLY_INPUT = "question";
    /** 回复回答的知识库检索插件out字段 */
    private static final String REPO_REPLY_OUT = "answer";
    /** 知识库检索插件用户输入字段 */
    private static final String REPO_SEARCH_INPUT = "query";
    /** 知识库检索插件out字段 */
    private static final String REPO_SEARCH_OUT = "outputList";
    /** 大模型out字段 */
    private static final String LLM_OUT = "prompt_output";
    /** 问题分类输入字段 */
    private static final String QC_INPUT = "qc_input_name";
    /** 问题分类out字段 */
    private static final String QC_OUT = "prompt_output";
    /** 问题重写输入字段 */
    private static final String QR_INPUT = "history";
    /** 问题重写out字段 */
    private static final String QR_OUT = "prompt_output";
    private static final String history_key = "history";
    private static final String repo_search_key = "repoSearchDataList";
    /** 代表历史会话无限制 */
    private static final int TOP_MAX_VALUE = 10000;

    /**
     * 获取当前会话历史，入参和出参变量均包含,如果top控制则按照top值获取会话历史
     *
     * @param chatSessionId 会话id
     * @param enableTop 是否开启top值
     * @param top 获取的最近会话数
     * @return 会话历史
     */
    public static List<UserHistoryMessage> getChatSessionHistory(String chatSessionId, boolean enableTop, int top) {
        logger.info("【chat history】query chat history msg,chatSessionId:{},enableTop:{},top:{}.", chatSessionId,
                enableTop, top);
        // With top disabled the limit becomes 10000, which also sizes the list below; with top
        // enabled, zero or a negative value returns an empty list without querying any flow data.
        if (!enableTop) {
            top = TOP_MAX_VALUE;
        } else {
            if (top <= 0) {
                logger.info("【chat history】get chat session history top is 0");
                return Collections.emptyList();
            }

        }
        // 获取流程引擎数据
        FlowVariableService flowService = FlowVariableService.getInstance();
        // One inner list per flow run, each holding the variable records of the nodes that ran in
        // it.
        List<List<NodeVariablesInfo>> flowVars = flowService.getRecentFlowVariables(chatSessionId, top);
        if (flowVars != null && !flowVars.isEmpty()) {
            List<UserHistoryMessage> historyMessages = new ArrayList<>(top);
            for (int i = 0; i < flowVars.size(); i++) {
                List<NodeVariablesInfo> flowVar = flowVars.get(i);
                // 1.找到触发插件，获取用户输入变量
                NodeVariablesInfo startNodeInfo = findNodeInfo(flowVar, ExecutionNodeType.START);
                // 获取用户输入部分
                Map<String, String> inputStartVars = startNodeInfo.getInputVars();
                Set<Map.Entry<String, String>> inputEntrys = inputStartVars.entrySet();
                // 1.找到最后执行的回复回答插件，获取其answer作为显示message
                // 2.如果未找到回复回答插件，找到最后执行的大模型插件
                // 3.获取各个出参
                NodeVariablesInfo nodeInfo = findNodeInfo(flowVar, ExecutionNodeType.REPO_REPLY);
                String outMsg = null;
                UserHistoryMessage chatHistoryMessage = new UserHistoryMessage();
                // 用户输入
                String inputMsg =
                        inputEntrys.stream().filter(o -> o.getKey().contains(GLOBAL_USER_INPUT)).findFirst().get()
                                .getValue();
                if (nodeInfo != null) {
                    Map<String, String> outputVarsRepoReply = nodeInfo.getOutputVars();
                    // An empty or missing answer from the reply node does not end the search; the
                    // LLM-type fallback below is tried.
                    outMsg = outputVarsRepoReply.get(REPO_REPLY_OUT);
                    if (StringUtils.isEmpty(outMsg)) {
                        // Of the three LLM-type nodes, the one that ran last wins; for a run with
                        // LLM then LLM_QUESTION_REWRITE, the rewrite node's prompt_output is used.
                        nodeInfo = findNodeInfo(flowVar, ExecutionNodeType.LLM, ExecutionNodeType.LLM_QUESTION_CLASSIFY,
                                ExecutionNodeType.LLM_QUESTION_REWRITE);
                        if (nodeInfo != null) {
                            Map<String, String> outputVarsLLM = nodeInfo.getOutputVars();
                            outMsg = outputVarsLLM.get(LLM_OUT);
                        }
                    }
                } else {
                    nodeInfo = findNodeInfo(flowVar, ExecutionNodeType.LLM, ExecutionNodeType.LLM_QUESTION_CLASSIFY,
                            ExecutionNodeType.LLM_QUESTION_REWRITE);
                    if (nodeInfo != null) {
                        Map<String, String> outputVarsLLM = nodeInfo.getOutputVars();
                        outMsg = outputVarsLLM.get(LLM_OUT);
                    }
                }

                // Only runs with a non-empty answer become history entries, so the result can hold
                // fewer entries than top.
                if (StringUtils.isNotEmpty(outMsg)) {
                    logger.info("【chat history】get chat session history output message not exit");
                    chatHistoryMessage.setUser(inputMsg);
                    chatHistoryMessage.setAssistant(outMsg);
                    historyMessages.add(chatHistoryMessage);
                }

            }
            if (!historyMessages.isEmpty()) {
                // Reverses the order in which the runs came back from getRecentFlowVariables.
                Collections.reverse(historyMessages);
            }
            logger.info("【chat history】get chat session history message:{}", JsonUtil.toJson(historyMessages));
            return historyMessages;
        }
        logger.info("【chat history】get chat session getRecentFlowVariables is null");
        return Collections.emptyList();
    }

    /**
     * 找到列表中的最后一条匹配元素
     *
     * @param flowVar 列表
     * @param nodeTypes 匹配节点
     * @return 节点信息
     */
    private static NodeVariablesInfo findNodeInfo(List<NodeVariablesInfo> flowVar, ExecutionNodeType... nodeTypes) {
        // The reduce keeps the later element each time, so it yields the last match in list order,
        // or null when none matches. For example, with node types [START, LLM, REPO_REPLY, LLM]
        // and LLM requested, the LLM at position 3 is returned.
        return flowVar.stream().filter(v -> Arrays.stream(nodeTypes).anyMatch(nodeType -> nodeType == v
                .getExecutionNodeType())).reduce((first, second) -> second).orElse(null);
    }

    /**
     * 将List<UserHistoryMessage>类型的会话历史转化为List<ChatHistoryMessage>
     *
     * @param chatSessionHistory 方法getChatSessionHistory的返回类型
     * @return List<ChatHistoryMessage>
     */
    public static List<ChatHistoryMessage> chatMsgCoversion(List<UserHistoryMessage> chatSessionHistory) {
        // Null and empty input are treated alike and yield an empty list.
        if (chatSessionHistory == null || chatSessionHistory.isEmpty()) {
            logger.warn("【chat history】history msg is null.");
            return Collections.emptyList();
        }

        List<ChatHistoryMessage> historyMessages = new ArrayList<>(chatSessionHistory.size() * 2);
        // One ChatHistoryMessage per input entry, in the same order, with user and assistant text
        // passed through unchanged, even if null.
        for (UserHistoryMessage message : chatSessionHistory) {
            String userMessage = message.getUser();
            String assistantMessage = message.getAssistant();
            ChatHistoryMessage msg = new ChatHistoryMessage(userMessage, assistantMessage);
            historyMessages.add(msg);
        }
        logger.info("【chat history】msg coversion:{} msg:{}.", JsonUtil.toJson(chatSessionHistory),
                JsonUtil.toJson(historyMessages));
        return historyMessages;
    }

}
