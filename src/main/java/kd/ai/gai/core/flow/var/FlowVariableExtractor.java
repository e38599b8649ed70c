/*
 * Builds, for one flow run, a snapshot of every node's declared variables together with the values
 * held in the execution's memory properties. extractAllNodeVariables pairs each runtime node with
 * the design-time action that has the same id and settles a node type. It then calls
 * buildNodeInfo, which asks extractNodeVars for the action's input and output variables. Some of
 * those are read from the action itself, and the rest come from a prompt or operation record
 * loaded through BusinessDataServiceHelper. Each value is looked up under
 * "VAR_VALUE_<nodeId>.<name>", and the resulting map keeps only nodes with at least one such key
 * present, ordered by where those keys sit in the properties. logNodeVariablesInfo and
 * toJsonString only render a finished map.
 */
package kd.ai.gai.core.flow.var;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.PromptTemplateType;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.flow.node.ExecutionNodeType;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.Node;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 流程变量提取工具类
 * 负责从Execution和Flow中提取并构建节点变量信息
 */
class FlowVariableExtractor {
    private static final Log log = LogFactory.getLog(FlowVariableExtractor.class);

    /**
     * Names of the five fixed variables given to the start node; their values are read like any
     * other, e.g. key "VAR_VALUE_<startId>.system.user_input".
     */
    private static final String CHAT_HISTORY = "system.chat_history";
    private static final String CHAT_SESSION = "system.chat_sessionid";
    private static final String USER_ATTACHMENTS = "system.user_attachments";
    private static final String USER_GAI_ATTACHMENTS_ID = "system.user_gai_attachments_id";
    private static final String USER_INPUT = "system.user_input";

    /**
     * Every value key is this prefix plus node id, a dot and the variable name, e.g. node "12"
     * with variable "answer" gives "VAR_VALUE_12.answer".
     */
    private static final String VAR_VALUE_PREFIX = "VAR_VALUE_";

    // 用于 LLM PromptTemplate的动态变量定义
    private static final String VAR_CONFIGS = "var_configs";
    /**
     * Field names inside each var_configs entry of the custom prompt record; these entries become
     * input variables.
     */
    private static final String VAR_NAME = "var_name";
    private static final String VAR_TYPE = "var_type";
    /**
     * Entries of out_var_configs become output variables; their name is read from the OUT_VAR
     * field and their type from OUT_VAR_TYPE.
     */
    private static final String OUT_VAR_CONFIGS = "out_var_configs";
    private static final String OUT_VAR_NAME = "out_var_name";
    private static final String OUT_VAR = "out_var";
    private static final String OUT_VAR_TYPE = "out_var_type";

    /**
     * Entry collections and their fields on the operation record read for a Java plugin action;
     * unlike prompt variables, these also carry a description.
     */
    private static final String KEY_ENTRYENTITY_INPUT = "input";
    private static final String KEY_ENTRYENTITY_OUTPUT = "output";
    private static final String KEY_INPUT_DESC = "input_desc";
    private static final String KEY_INPUT_NAME = "input_name";
    private static final String KEY_INPUT_TYPE = "input_type";
    private static final String KEY_OUTPUT_DESC = "output_desc";
    private static final String KEY_OUTPUT_NAME = "output_name";
    private static final String KEY_OUTPUT_TYPE = "output_type";

    /**
     * 私有构造函数，防止实例化
     */
    private FlowVariableExtractor() {
    }

    /**
     * 提取全部节点变量信息
     *
     * @param execution 执行上下文
     * @param gaiFlow   GAI Flow
     * @return 节点变量信息映射
     */
    public static Map<String, NodeVariablesInfo> extractAllNodeVariables(Execution execution, Flow gaiFlow) {
        // A plain HashMap is enough here because the order is rebuilt by the sort below.
        Map<String, NodeVariablesInfo> result = new HashMap<>();

        // 预先获取公共属性
        Map<String, Object> properties = FlowUtils.getMemoryProperties(execution);

        // Only nodes in the execution's own flow are visited, and a node is recorded only when an
        // action with the same id exists; the start node is the one exception.
        Map<String, ? extends Node> nodeMap = execution.getMemory().getFlow().getNodes();
        // Ids are turned into strings with "" + id so they match the node map's string keys.
        // Collectors.toMap throws IllegalStateException if two actions share an id.
        Map<String, Action> actionsByNodeId = gaiFlow.getActions().stream()
                .collect(Collectors.toMap(action -> "" + action.getId(), x -> x));

        // 单独处理START节点
        String startNodeId = "" + gaiFlow.getStart().getId();
        // The start node is taken from gaiFlow.getStart() and stored first. The loop below uses
        // putIfAbsent, so a later entry with the same id cannot replace it.
        NodeVariablesInfo startNodeInfo = buildNodeInfo(properties, gaiFlow.getStart(), startNodeId, ExecutionNodeType.START);
        result.put(startNodeId, startNodeInfo);

        for (Map.Entry<String, ? extends Node> entry : nodeMap.entrySet()) {
            String nodeId = entry.getKey();
            Node node = entry.getValue();

            // 直接根据nodeId获取对应的action
            Action action = actionsByNodeId.get(nodeId);

            // A node with no matching action is skipped entirely, with no log.
            if (action != null) {
                // 通过action类型确定ActionType
                ExecutionNodeType executionNodeType = ExecutionNodeType.fromDesignNode(action, actionTypes -> {
                    if (action instanceof LLMAction) {
                        int promptType = ((LLMAction) action).getPromptType();
                        if (promptType == 1) {
                            return ExecutionNodeType.LLM_QUESTION_CLASSIFY;
                        } else if (promptType == 2) {
                            return ExecutionNodeType.LLM_QUESTION_REWRITE;
                        } else {
                            return ExecutionNodeType.LLM;
                        }
                    } else {
                        // 默认返回第一个ActionType
                        return actionTypes.stream().findFirst().orElse(null);
                    }
                });

                // A null type does not drop the node. buildNodeInfo then names it after the
                // action's class, while the warning uses the node title, or "Node-<id>" when the
                // title is blank.
                if (executionNodeType != null) {
                    NodeVariablesInfo nodeInfo = buildNodeInfo(properties, action, nodeId, executionNodeType);
                    result.putIfAbsent(nodeId, nodeInfo);
                } else {
                    // 如果无法确定ActionType，至少记录节点信息
                    String nodeName = node.getTitle();
                    if (StringUtils.isBlank(nodeName)) {
                        nodeName = "Node-" + nodeId;
                    }
                    log.warn("Could not determine ActionType for node: " + nodeName + ", nodeId: " + nodeId);

                    // 仍然添加节点，但不带节点类型
                    NodeVariablesInfo nodeInfo = buildNodeInfo(properties, action, nodeId, null);
                    result.putIfAbsent(nodeId, nodeInfo);
                }
            }
        }

        // 获取prop中的key列表作为排序依据
        List<String> propKeys = new ArrayList<>(properties.keySet());

        // 过滤掉和properties无关的节点，并按照properties中的顺序重新排序
        Map<String, NodeVariablesInfo> sortedResult = result.entrySet().stream()
                .filter(entry -> {
                    // 检查当前节点是否包含properties中的变量
                    Collection<NodeVariablesInfo.VariableInfo> varInfoList = entry.getValue().getVariables().values();
                    for (NodeVariablesInfo.VariableInfo variableInfo : varInfoList) {
                        if (propKeys.contains(variableInfo.getValueKey())) {
                            return true;
                        }
                    }
                    return false;
                })
                .sorted((entry1, entry2) -> {
                    // 计算两个节点中第一个在properties中出现的位置
                    Collection<NodeVariablesInfo.VariableInfo> varInfoList1 = entry1.getValue().getVariables().values();
                    Collection<NodeVariablesInfo.VariableInfo> varInfoList2 = entry2.getValue().getVariables().values();

                    int index1 = varInfoList1.stream()
                            .filter(variableInfo -> propKeys.contains(variableInfo.getValueKey()))
                            .findFirst()
                            .map(variableInfo -> propKeys.indexOf(variableInfo.getValueKey()))
                            .orElse(Integer.MAX_VALUE);

                    int index2 = varInfoList2.stream()
                            .filter(variableInfo -> propKeys.contains(variableInfo.getValueKey()))
                            .findFirst()
                            .map(variableInfo -> propKeys.indexOf(variableInfo.getValueKey()))
                            .orElse(Integer.MAX_VALUE);

                    return Integer.compare(index1, index2);
                })
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (e1, e2) -> e1,
                        LinkedHashMap::new
                ));

        return sortedResult;
    }

    /**
     * 构建节点变量信息
     */
    private static NodeVariablesInfo buildNodeInfo(Map<String, Object> properties,
                                                   Action action,
                                                   String nodeId,
                                                   ExecutionNodeType executionNodeType) {
        // Builds one node's snapshot; the name is the type's description if a type is known,
        // otherwise the action's simple class name, otherwise "Unknown-<id>".
        NodeVariablesInfo nodeInfo = new NodeVariablesInfo();
        nodeInfo.setNodeId(nodeId);
        nodeInfo.setExecutionNodeType(executionNodeType);

        // 设置节点名称
        if (executionNodeType != null) {
            nodeInfo.setNodeName(executionNodeType.getDesc());
        } else if (action != null) {
            nodeInfo.setNodeName(action.getClass().getSimpleName());
        } else {
            nodeInfo.setNodeName("Unknown-" + nodeId);
        }

        // 提取变量信息
        List<Var> varList = extractNodeVars(nodeInfo.getNodeName(), action);

        // 使用从action提取的变量信息构建variables映射
        if (CollectionUtils.isNotEmpty(varList)) {
            // Keyed by variable name, so a later variable with the same name replaces an earlier
            // one. Since inputs are added before outputs, an output wins over an input of the same
            // name.
            Map<String, NodeVariablesInfo.VariableInfo> variableInfoMap = new HashMap<>(varList.size());
            for (Var var : varList) {
                String varName = var.getName();
                String varType = var.getType();
                String valueKey = VAR_VALUE_PREFIX + nodeId + "." + varName;

                // 从Properties中获取变量值
                Object valueObj = properties.get(valueKey);
                // A missing or null property becomes "" rather than null, so values set here are
                // never null.
                String value = valueObj != null ? valueObj.toString() : "";

                // 创建变量信息对象
                NodeVariablesInfo.VariableInfo varInfo = new NodeVariablesInfo.VariableInfo();
                varInfo.setName(varName);
                varInfo.setType(varType);
                varInfo.setValue(value);
                varInfo.setDesc(var.getDesc());
                varInfo.setInput(var.isInput());
                varInfo.setValueKey(valueKey);

                variableInfoMap.put(varName, varInfo);
            }

            // When no variables were found, the node keeps the empty map it was created with.
            nodeInfo.setVariables(variableInfoMap);
        }

        return nodeInfo;
    }

    /**
     * 从节点提取变量信息
     */
    private static List<Var> extractNodeVars(String nodeName, Action action) {
        // Picks the variable source by the action's runtime class. Actions that match no branch,
        // and a null action, yield an empty list.
        List<Var> varList = new ArrayList<>();

        // Any exception thrown inside is logged with the node name, and whatever was collected
        // before the failure is returned.
        try {
            if (action == null) {
                return varList;
            }

            if (action instanceof LLMAction) {
                LLMAction llmAction = (LLMAction) action;
                varList.addAll(extractLLMActionVars(llmAction));
            } else if (action instanceof JavaPluginAction) {
                JavaPluginAction javaPluginAction = (JavaPluginAction) action;
                varList.addAll(extractJavaPluginActionVars(javaPluginAction));
            } else if (action instanceof MessageAction) {
                MessageAction messageAction = (MessageAction) action;
                // The flags are set on the action's own Var objects before they are added, and
                // emptyIfNull turns a null list into nothing added.
                markInputVars(messageAction.getVarList(), true);
                varList.addAll(CollectionUtils.emptyIfNull(messageAction.getVarList()));
            } else if (action instanceof AskUserAction) {
                AskUserAction askUserAction = (AskUserAction) action;
                // For this and the following branches, inputs are always appended before outputs,
                // which decides which one survives a name clash in buildNodeInfo.
                markInputVars(askUserAction.getVarList(), true);
                varList.addAll(CollectionUtils.emptyIfNull(askUserAction.getVarList()));
                markInputVars(askUserAction.getOutputVarList(), false);
                varList.addAll(CollectionUtils.emptyIfNull(askUserAction.getOutputVarList()));
            } else if (action instanceof RepoAction) {
                RepoAction repoAction = (RepoAction) action;
                markInputVars(repoAction.getVarList(), true);
                varList.addAll(CollectionUtils.emptyIfNull(repoAction.getVarList()));
                markInputVars(repoAction.getOutputVarList(), false);
                varList.addAll(CollectionUtils.emptyIfNull(repoAction.getOutputVarList()));
            } else if (action instanceof RepoReplyAction) {
                RepoReplyAction repoReplyAction = (RepoReplyAction) action;
                markInputVars(repoReplyAction.getVarList(), true);
                varList.addAll(CollectionUtils.emptyIfNull(repoReplyAction.getVarList()));
                markInputVars(repoReplyAction.getOutputVarList(), false);
                varList.addAll(CollectionUtils.emptyIfNull(repoReplyAction.getOutputVarList()));
            } else if (action instanceof LoopAction) {
                LoopAction loopAction = (LoopAction) action;
                // Both the loop variables and the ordinary variables are marked as inputs; only
                // the output vars count as outputs.
                markInputVars(loopAction.getLoopVarList(), true);
                varList.addAll(CollectionUtils.emptyIfNull(loopAction.getLoopVarList()));
                markInputVars(loopAction.getVarList(), true);
                varList.addAll(CollectionUtils.emptyIfNull(loopAction.getVarList()));
                markInputVars(loopAction.getOutputVars(), false);
                varList.addAll(CollectionUtils.emptyIfNull(loopAction.getOutputVars()));
            } else if (action instanceof CodeAction) {
                CodeAction codeAction = (CodeAction) action;
                markInputVars(codeAction.getVarList(), true);
                varList.addAll(CollectionUtils.emptyIfNull(codeAction.getVarList()));
                markInputVars(codeAction.getOutputVarList(), false);
                varList.addAll(CollectionUtils.emptyIfNull(codeAction.getOutputVarList()));
            } else if (action instanceof ParallelAction) {
                ParallelAction parallelAction = (ParallelAction) action;
                // Same layout as the loop branch: loop variables and ordinary variables are
                // inputs, output vars are outputs.
                markInputVars(parallelAction.getLoopVarList(), true);
                varList.addAll(CollectionUtils.emptyIfNull(parallelAction.getLoopVarList()));
                markInputVars(parallelAction.getVarList(), true);
                varList.addAll(CollectionUtils.emptyIfNull(parallelAction.getVarList()));
                markInputVars(parallelAction.getOutputVars(), false);
                varList.addAll(CollectionUtils.emptyIfNull(parallelAction.getOutputVars()));
            } else if (action instanceof End) {
                End end = (End) action;
                // Each output mapping becomes an output variable named after its in-var name. No
                // type or description is set, so both stay at Var's defaults.
                List<VarMapper> outParamMap = end.getOutParamMap();
                if (outParamMap != null) {
                    for (VarMapper mapper : outParamMap) {
                        Var var = new Var();
                        var.setName(mapper.getInVarName());
                        var.setInput(false);
                        varList.add(var);
                    }
                }
            } else if (action instanceof Start) {
                // 构建用户输入变量
                Var userInput = new Var();
                // The start node gets the five fixed system variables, all as inputs and with no
                // type.
                userInput.setName(USER_INPUT);
                userInput.setInput(true);
                varList.add(userInput);

                Var chatHistory = new Var();
                chatHistory.setName(CHAT_HISTORY);
                chatHistory.setInput(true);
                varList.add(chatHistory);

                // 构建聊天会话变量
                Var chatSessionId = new Var();
                chatSessionId.setName(CHAT_SESSION);
                chatSessionId.setInput(true);
                varList.add(chatSessionId);

                // 构建用户附件变量
                Var userAttachments = new Var();
                userAttachments.setName(USER_ATTACHMENTS);
                userAttachments.setInput(true);
                varList.add(userAttachments);

                // 构建用户附件GAI ID变量
                Var userGaiIdAttachments = new Var();
                userGaiIdAttachments.setName(USER_GAI_ATTACHMENTS_ID);
                userGaiIdAttachments.setInput(true);
                varList.add(userGaiIdAttachments);
            }
        } catch (Exception e) {
            log.error("Failed to extract vars from node: " + nodeName, e);
        }

        return varList;
    }

    /**
     * Sets the input flag on every element; a null or empty list is a no-op.
     */
    private static void markInputVars(List<Var> varList, boolean isInput) {
        if (CollectionUtils.isNotEmpty(varList)) {
            for (Var var : varList) {
                var.setInput(isInput);
            }
        }
    }

    /**
     * 提取LLM Action变量
     */
    private static List<Var> extractLLMActionVars(LLMAction llmAction) {
        // LLM variables come from the custom prompt record when the prompt type is the custom
        // code, otherwise from the action's preset prompt template content.
        List<Var> varList = new ArrayList<>();

        try {
            int promptType = llmAction.getPromptType();
            // The prompt id is converted with Long.valueOf and the record is read through the
            // cache. A parse or load failure lands in the catch and yields an empty or partial
            // list.
            if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
                // 定制提示词的变量提取
                DynamicObject prompt = BusinessDataServiceHelper.loadSingleFromCache(
                        Long.valueOf(llmAction.getLlmPromptId()),
                        GaiFormIdEnum.GAI_PROMPT.getId());

                // A missing prompt record, or a missing collection within it, simply contributes
                // no variables.
                if (prompt != null) {
                    // 提取输入变量
                    DynamicObjectCollection inputs = prompt.getDynamicObjectCollection(VAR_CONFIGS);
                    if (inputs != null) {
                        for (DynamicObject input : inputs) {
                            Var var = new Var();
                            var.setName(input.getString(VAR_NAME));
                            var.setType(input.getString(VAR_TYPE));
                            var.setInput(true);
                            varList.add(var);
                        }
                    }

                    // 提取输出变量
                    DynamicObjectCollection outputs = prompt.getDynamicObjectCollection(OUT_VAR_CONFIGS);
                    if (outputs != null) {
                        for (DynamicObject output : outputs) {
                            Var var = new Var();
                            var.setName(output.getString(OUT_VAR));
                            var.setType(output.getString(OUT_VAR_TYPE));
                            var.setInput(false);
                            varList.add(var);
                        }
                    }
                }
            } else {
                // 预置提示词的变量提取
                if (llmAction.getPromptTemplateContent() != null) {
                    List<Var> inputVarList = llmAction.getPromptTemplateContent().getInputVarList();
                    if (inputVarList != null) {
                        for (Var var : inputVarList) {
                            var.setInput(true);
                            varList.add(var);
                        }
                    }

                    List<Var> outputVarList = llmAction.getPromptTemplateContent().getOutputVarList();
                    if (outputVarList != null) {
                        for (Var var : outputVarList) {
                            var.setInput(false);
                            varList.add(var);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to extract vars from LLMAction", e);
        }

        return varList;
    }

    /**
     * 提取JavaPlugin Action变量
     */
    private static List<Var> extractJavaPluginActionVars(JavaPluginAction javaPluginAction) {
        // Reads the plugin's parameters from the operation record whose id is the action id. This
        // uses loadSingle, not the cache, so each call reads the record again.
        List<Var> varList = new ArrayList<>();

        try {
            // 加载操作元数据
            DynamicObject operation = BusinessDataServiceHelper.loadSingle(
                    Long.valueOf(javaPluginAction.getActionId()),
                    GaiFormIdEnum.GAI_OPERATION.getId()
            );
            // A missing record or collection contributes nothing. As in the LLM path, a bad id or
            // load error is caught and logged.
            if (operation != null) {
                // 提取输入参数
                DynamicObjectCollection inputs = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_INPUT);
                if (inputs != null) {
                    for (DynamicObject input : inputs) {
                        Var var = new Var();
                        var.setName(input.getString(KEY_INPUT_NAME));
                        var.setType(input.getString(KEY_INPUT_TYPE));
                        var.setDesc(input.getString(KEY_INPUT_DESC));
                        var.setInput(true);
                        varList.add(var);
                    }
                }

                // 提取输出参数
                DynamicObjectCollection outputs = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTPUT);
                if (outputs != null) {
                    for (DynamicObject output : outputs) {
                        Var var = new Var();
                        var.setName(output.getString(KEY_OUTPUT_NAME));
                        var.setType(output.getString(KEY_OUTPUT_TYPE));
                        var.setDesc(output.getString(KEY_OUTPUT_DESC));
                        var.setInput(false);
                        varList.add(var);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to extract vars from JavaPluginAction", e);
        }

        return varList;
    }

    /**
     * 记录提取的节点变量信息
     */
    public static void logNodeVariablesInfo(Map<String, NodeVariablesInfo> nodeVariablesMap) {
        // A null or empty map logs a single info line instead of a report.
        if (nodeVariablesMap == null || nodeVariablesMap.isEmpty()) {
            log.info("No node variables extracted.");
            return;
        }

        // The whole report is built into one string and logged once, so a node's lines stay
        // together in the log.
        StringBuilder sb = new StringBuilder();
        sb.append("Extracted node variables:\n");

        for (Map.Entry<String, NodeVariablesInfo> entry : nodeVariablesMap.entrySet()) {
            String nodeId = entry.getKey();
            NodeVariablesInfo info = entry.getValue();

            sb.append("Node ID: ").append(nodeId)
                    .append(", Name: ").append(info.getNodeName());

            // 记录节点类型（如果有）
            if (info.getExecutionNodeType() != null) {
                // The type is printed as its enum name followed by its type code in brackets;
                // untyped nodes show only id and name.
                sb.append(", Type: ").append(info.getExecutionNodeType().name())
                        .append(" (").append(info.getExecutionNodeType().getType()).append(")");
            }

            sb.append("\n");

            // 记录变量信息
            Map<String, NodeVariablesInfo.VariableInfo> variables = info.getVariables();
            // Variables are walked twice so all inputs print before all outputs. Both headings
            // appear even when one group is empty.
            if (variables != null && !variables.isEmpty()) {
                sb.append("  Input Variables:\n");
                for (NodeVariablesInfo.VariableInfo var : variables.values()) {
                    if (var.isInput()) {
                        sb.append("    ").append(var.getName())
                                .append(" (").append(var.getType()).append(") = ")
                                .append(truncateValue(var.getValue()))
                                .append("\n");
                    }
                }

                sb.append("  Output Variables:\n");
                for (NodeVariablesInfo.VariableInfo var : variables.values()) {
                    if (!var.isInput()) {
                        sb.append("    ").append(var.getName())
                                .append(" (").append(var.getType()).append(") = ")
                                .append(truncateValue(var.getValue()))
                                .append("\n");
                    }
                }
            }

            sb.append("-----------------------------------\n");
        }

        log.info(sb.toString());
    }

    /**
     * 截断过长的变量值
     */
    private static String truncateValue(String value) {
        // Null and empty values both print as "".
        if (StringUtils.isEmpty(value)) {
            return "";
        }

        // Values longer than 100 characters are cut to 97 plus "...", e.g. a 150-character value
        // prints as 100 characters. A value of exactly 100 prints unchanged.
        if (value.length() > 100) {
            return value.substring(0, 97) + "...";
        }

        return value;
    }

    /**
     * Serializes the given map with fastjson's JSONObject.toJSONString.
     */
    public static String toJsonString(Map<Integer, NodeVariablesInfo> nodeVariablesMap) {
        return JSONObject.toJSONString(nodeVariablesMap);
    }
}
