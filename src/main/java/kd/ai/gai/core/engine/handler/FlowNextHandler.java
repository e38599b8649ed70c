/*
 * Advances a running conversation flow one node at a time. On each FlowNextMessage it first checks
 * whether the flow was stopped or is gone from the session cache. It then picks the next node by
 * evaluating transfer conditions and builds an action-specific message whose parameters come from
 * node outputs cached per chat session in FlowCacheData. It runs that message through
 * HandlerFactory. After a successful action that does not wait for a callback, it dispatches a
 * fresh FlowNextMessage through next(). Terminal cases become an EndFlowMessage or a
 * FlowErrorMessage. Business callbacks re-enter through callBack, which restores the cached
 * Context and resumes from the reporting node.
 */
package kd.ai.gai.core.engine.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Operation;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.ActionCallbackMessage;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.RepoReplyConfig;
import kd.ai.gai.core.engine.flow.RetrievalConfig;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.AskUserMessage;
import kd.ai.gai.core.engine.message.EndFlowMessage;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.FlowNextMessage;
import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.core.engine.message.LLMActionMessage;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.engine.message.RepoMessage;
import kd.ai.gai.core.engine.message.RepoReplyMessage;
import kd.ai.gai.core.enuz.OperationType;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.OperationService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.ScriptEngine;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * Holds no instance state; every value it reads comes from the Context, the session-scoped
 * FlowCacheData or the action definitions.
 */
public class FlowNextHandler implements IMessageHandler<FlowNextMessage> {

    private static final Log log = LogFactory.getLog(FlowNextHandler.class);
    /**
     * Upper bound on history messages requested from ChatHistoryService whenever a mapping asks
     * for system.chat_history.
     */
    private static final int USER_HISTORY_COUNT = 200;
    /**
     * Prefix for script aliases such as __GAI_V_0 and __GAI_V_1, so node/parameter paths like
     * "3.answer", which contain a dot, never appear as identifiers in condition scripts.
     */
    private static final String VAR_PREFIX = "__GAI_V_";
    private static final char SPACE = ' ';

    /**
     * 流程继续
     *
     * @param context 上下文
     * @param message 消息
     */
    @Override
    public Result process(Context context, FlowNextMessage message) {
        log.info("next message：{} ", JsonUtil.toJson(message));
        // The stop check comes before the cache lookup, so a stopped flow ends as a normal end
        // (isError false) rather than as a missing-instance error.
        if (StopStreamHandler.isStopped(context.getChatSessionId(), message.getFlowId())) {
            log.warn("flow {} is stopped.", message.getFlowId());
            return endFlow(context, message.getFlowId(), false, null);
        }
        // A null flow means the instance is not cached for this session, and this is reported as
        // an error end carrying the flow id.
        Flow flow = FlowCacheData.getFlowById(message.getChatSessionId(), message.getFlowId());
        if (flow == null) {
            log.warn("流程【{}】实例不存在或者已经结束。 ", message.getFlowId());
            return endFlow(context, message.getFlowId(), true, Errors.flowInstanceNotExisted(message.getFlowId()));
        }
        // nextNode returns null only when the previous node is already the end node. Reaching the
        // end node through a transfer also ends normally, without executing it.
        Node nextNode = nextNode(context, flow, message.getPreNodeId());
        if (nextNode == null || nextNode.getId() == flow.getEnd().getId()) {
            return endFlow(context, flow.getId(), false, null);
        }
        log.info("next node：{} ", JsonUtil.toJson(nextNode));
        // Every reachable node other than the end is assumed to be an Action here.
        Action nextAction = (Action) nextNode;
        // Messages are built outside the try, so failures while resolving inputs (unsupported
        // action type, unknown operation, bad repo ids) propagate out of process instead of being
        // turned into a flowError here.
        Message actionMessage = buildMessage(context, flow, nextAction);
        try {
            log.info("开始执行Action:{}", JsonUtil.toJson(actionMessage));
            long start = System.currentTimeMillis();
            Result result = HandlerFactory.runHandler(context, actionMessage);
            long end = System.currentTimeMillis();
            log.info("完成Action:{},result:{}", JsonUtil.toJson(actionMessage), JsonUtil.toJson(result));
            // The trace is saved before the status checks, so ending and failing actions are
            // logged as well.
            TraceUtil.saveFlowNodeLog(result, context, flow, nextNode, actionMessage, nextAction, start, end, result.getData());

            // END means the action's handler already finished the flow, so its result is passed up
            // untouched.
            if (result.getStatus() == Result.Status.END) {
                return result;
            }
            if (!result.getErrorCode().equals(Errors.OK)) {
                // FAKE_OK and real errors both send a FlowErrorMessage; the FAKE_OK path through
                // flowEnd also carries the error code's message text.
                if (result.getErrorCode().equals(Errors.FAKE_OK)) {
                    return flowEnd(context, flow.getId(), result.getErrorCode(), result.getErrorCode().getMessage());
                }
                return flowError(context, flow.getId(), result.getErrorCode());
            }
            // A callback result pauses the chain here. The flow only resumes when callBack later
            // arrives with this node's id.
            if (result.isCallback()) {
                return result;
            }
        } catch (Exception exp) {
            // Exceptions from the action handler or from trace saving are mapped to an ErrorCode
            // by getErrorCode.
            log.error(String.format(Locale.ROOT, "执行消息{%s}发生异常", JsonUtil.toJson(actionMessage)), exp);
            ErrorCode errorCode = getErrorCode(exp);
            return flowError(context, flow.getId(), errorCode);
        }
        // On success the chain continues with the node just executed as the predecessor.
        return next(context, message.getFlowId(), nextNode.getId());
    }

    /**
     * Conditional transfers are tried in transferOutList order and the first one whose condition
     * holds wins. Unconditional transfers act only as a fallback, and the first of them is taken.
     * For example, with [t1 conditional and false, t2 unconditional, t3 conditional and true] the
     * result is t3's target, not t2's. A node without out-transfers is a definition error.
     */
    public Node nextNode(Context context, Flow flow, int nodeId) {
        if (nodeId == flow.getEnd().getId()) {
            return null;
        }
        Node node = flow.findNodeById(nodeId);
        if (node.getTransferOutList() == null || node.getTransferOutList().isEmpty()) {
            throw new KDBizException(Errors.flowDefineError(node.getDesc()));
        }
        List<Transfer> noConditionTransfers = new ArrayList<>(2);
        for (int transferId : node.getTransferOutList()) {
            // 根据转移获取下一步的节点
            Transfer transfer = flow.findTransferById(transferId);
            Condition condition = transfer.getCondition();
            // A condition with null or empty rows is treated exactly like having no condition.
            if (condition != null && condition.getConditionRows() != null
                    && !condition.getConditionRows().isEmpty()) {
                // 计算转移条件表达式，true就可以转移，否则不转移
                if (execCondition(context, flow, condition)) {
                    return flow.findNodeById(transfer.getToNodeId());
                }
                continue;
            }
            noConditionTransfers.add(transfer);
        }
        if (!noConditionTransfers.isEmpty()) {
            // 如果没有满足条件的转移，就走无条件转移
            Transfer transfer = noConditionTransfers.get(0);
            return flow.findNodeById(transfer.getToNodeId());
        }
        // Reached when every conditional transfer evaluated false and there is no unconditional
        // fallback.
        throw new KDBizException(Errors.flowRunError(flow.getNumber() + " : " + flow.getName()));
    }

    /**
     * 执行转移条件
     *
     * @param condition 转移条件
     * @return 条件是否满足
     */
    public boolean execCondition(Context context, Flow flow, Condition condition) {
        Map<String, String> varMap = new HashMap<>();
        Map<String, Object> scriptCtx = new HashMap<>();
        AtomicInteger varIndex = new AtomicInteger();
        StringBuilder script = new StringBuilder();
        for (Condition.Row row : condition.getConditionRows()) {
            // Each row must pass its own check() before any script is built; the first invalid row
            // aborts with an error naming the condition.
            if (!row.check()) {
                throw new KDBizException(Errors.conditionConfigError(condition.getName()));
            }
            // 构建左值
            String leftVarName = String.format(Locale.ROOT, "%s.%s", row.getLeftParamPath().getNodeIdAtInt(),
                    row.getLeftParamPath().getOutputParamName());
            // Reusing a path across rows or sides yields the same alias, so the script refers to
            // one variable per distinct path.
            String varAlias = varMap.computeIfAbsent(leftVarName, k -> VAR_PREFIX + varIndex.getAndIncrement());
            String varValueLeft = getVarValue(context.getChatSessionId(), flow.getId(),
                    row.getLeftParamPath().getNodeIdAtInt(), row.getLeftParamPath().getOutputParamName());
            // computeIfAbsent keeps the first binding. When the cached value is null, no mapping
            // is recorded, because computeIfAbsent stores nothing for a null result, and the alias
            // stays unbound.
            scriptCtx.computeIfAbsent(varAlias, k -> varValueLeft);
            // 构建运算符
            if (script.length() > 0) {
                Condition.RelationType relationType = condition.getRelation();
                // A missing relation defaults to AND.
                if (relationType == null || relationType == Condition.RelationType.AND) {
                    script.append(" && ");
                } else {
                    script.append(" || ");
                }
            }
            script.append(varAlias);
            script.append(SPACE).append(row.getOperator()).append(SPACE);

            // 构建右值
            if (Condition.Operator.ISNOTNULL == row.getOperator() || Condition.Operator.ISNULL == row.getOperator()) {
                // ISNULL 和 ISNOTNULL 不需要构建右值表达式
                continue;
            }
            // TEXT values are inserted verbatim between double quotes. Any other value type
            // compares against another node's output through its own alias.
            if (Condition.ValueType.TEXT == row.getValueType()) {
                script.append(SPACE).append('"').append(row.getText()).append('"').append(SPACE);
            } else {
                String rightVarName = String.format(Locale.ROOT, "%s.%s", row.getRightParamPath().getNodeIdAtInt(),
                        row.getRightParamPath().getOutputParamName());
                varAlias = varMap.computeIfAbsent(rightVarName, k -> VAR_PREFIX + varIndex.getAndIncrement());
                String varValueRight = getVarValue(context.getChatSessionId(), flow.getId(),
                        row.getRightParamPath().getNodeIdAtInt(), row.getRightParamPath().getOutputParamName());
                scriptCtx.computeIfAbsent(varAlias, k -> varValueRight);
                script.append(SPACE).append(varAlias).append(SPACE);
            }
        }
        // The script must evaluate to a Boolean; the result is cast directly.
        return (Boolean) ScriptEngine.getEngine().runScript(script.toString(), scriptCtx);
    }

    /**
     * 构造输入参数 key = value
     *
     * @return 返回数据
     */
    private Map<String, String> buildInputData(Context context, Flow flow, Action action) {
        Map<String, String> data = new HashMap<>();
        if (action.getInParamMap() != null) {
            for (VarMapper varMapper : action.getInParamMap()) {
                if ("system.chat_history".equals(varMapper.getOutVarName())) {
                    UserHistoryMessage[] userHistoryMessage = ChatHistoryService.getByChatSessionId(USER_HISTORY_COUNT,
                            context.getChatSessionId());
                    data.put(varMapper.getInVarName(), JsonUtil.toJson(userHistoryMessage));
                    continue;
                }
                if ("system.chat_sessionid".equals(varMapper.getOutVarName())) {
                    data.put(varMapper.getInVarName(), context.getChatSessionId());
                    continue;
                }
                String outVarName = varMapper.getOutVarName();
                if ("user_input".equals(outVarName)) {
                    outVarName = "system.user_input";
                }
                data.put(varMapper.getInVarName(),
                        getVarValue(context.getChatSessionId(), flow.getId(), varMapper.getOutNodeId(), outVarName));
            }
        } else {
            // Without mappings the map stays empty, apart from the page ids added below for Java
            // plugin actions.
            log.warn("action {} 没有配置输入参数的值映射关系。");
        }

        // put overwrites, so PAGE_ID and ROOT_PAGE_ID from the context replace any mapped
        // parameter of the same name.
        if (action instanceof JavaPluginAction) {
            // 添加页面ID
            data.put("PAGE_ID", context.getBizPageId());
            data.put("ROOT_PAGE_ID", context.getRootPageId());
        }
        return data;
    }

    /**
     * Turns the mapped output into repo ids by splitting on commas, e.g. "12,34" gives [12, 34].
     * Parts are not trimmed, so "12, 34" fails, as do an empty string and a missing (null) value.
     * Every such failure becomes REPO_ID_CONVERT_ERROR. With no mapper or output name it returns
     * an empty ArrayList, which the caller appends to.
     */
    private List<Long> buildRepoData(Context context, Flow flow, RepoAction action) {
        VarMapper varMapper = action.getRepoMapper();
        if (varMapper == null) {
            return new ArrayList<>();
        }
        String outVarName = varMapper.getOutVarName();
        if (outVarName == null) {
            return new ArrayList<>();
        }
        try {
            String vars = getVarValue(context.getChatSessionId(), flow.getId(), varMapper.getOutNodeId(), outVarName);
            return Arrays.stream(vars.split(",")).map(Long::parseLong).collect(Collectors.toList());
        } catch (Exception e) {
            throw new KDBizException(Errors.REPO_ID_CONVERT_ERROR);
        }
    }

    /**
     * Resolves one output value for the session's flow. For system.chat_history it returns the
     * history JSON when at least one message exists, and otherwise falls back to the start node's
     * system.user_input or "". For system variables outNodeId is ignored. Other names return the
     * node's cached entry, which is null when absent.
     */
    private String getVarValue(String chatSessionId, long flowId, int outNodeId, String outVarName) {
        if ("system.chat_history".equals(outVarName)) {
            Flow flow = FlowCacheData.getFlowById(chatSessionId, flowId);
            Map<String, String> inputMap =
                    FlowCacheData.getFlowNodeData(chatSessionId, flowId, flow.getStart().getId());
            UserHistoryMessage[] userHistoryMessage = ChatHistoryService.getByChatSessionId(USER_HISTORY_COUNT,
                    chatSessionId);
            return userHistoryMessage.length > 0 ? JsonUtil.toJson(userHistoryMessage)
                    : inputMap.getOrDefault("system.user_input", "");
        }
        if ("system.chat_sessionid".equals(outVarName)) {
            return chatSessionId;
        }
        Map<String, String> outDataMap = FlowCacheData.getFlowNodeData(chatSessionId, flowId, outNodeId);
        return outDataMap.get(outVarName);
    }

    /**
     * Dispatches on the action's runtime type. LLM parameters are attached here, while Java plugin
     * actions build their parameters inside buildJavaActionMessage. Any other action type is
     * rejected.
     */
    private Message buildMessage(Context context, Flow flow, Action action) {
        if (action instanceof JavaPluginAction) {
            // 构造执行操作的消息
            JavaActionMessage message = buildJavaActionMessage(context, flow, (JavaPluginAction) action);
            return message;
        } else if (action instanceof LLMAction) {
            // 构造LLM Action 消息
            LLMActionMessage message = buildLLMActionMessage(context, flow, (LLMAction) action);
            message.setParams(buildInputData(context, flow, action));
            return message;
        } else if (action instanceof MessageAction) {
            return buildNodeMessage(context, flow, (MessageAction) action);
        } else if (action instanceof AskUserAction) {
            return buildAskUserMessage(context, flow, (AskUserAction) action);
        } else if (action instanceof RepoAction) {
            return buildRepoMessage(context, flow, (RepoAction) action);
        } else if (action instanceof RepoReplyAction) {
            return buildRepoReplyMessage(context, flow, (RepoReplyAction) action);
        } else {
            throw new KDBizException(Errors.notSupportActionType(action.getClass().getName()));
        }
    }

    /**
     * Element values are resolved through toMessages from the action's variables and input
     * mappings.
     */
    public AskUserMessage buildAskUserMessage(Context context, Flow flow, AskUserAction askUserAction) {
        AskUserMessage message = new AskUserMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(flow.getId());
        message.setNodeId(askUserAction.getId());
        message.setElementList(
                toMessages(context.getChatSessionId(), flow.getId(), askUserAction.getVarList(), askUserAction.getInParamMap()));
        message.setAllowUserInput(askUserAction.isAllowUserInput());
        message.setSseAutoClose(askUserAction.isSseAutoClose());
        return message;
    }

    /**
     * Only the first input mapping supplies the query; later mappings are ignored, and without
     * mappings the query stays unset.
     */
    public RepoMessage buildRepoMessage(Context context, Flow flow, RepoAction repoAction) {
        RepoMessage message = new RepoMessage();
        // 构造Query.
        List<VarMapper> inParamMap = repoAction.getInParamMap();
        if (inParamMap != null && !inParamMap.isEmpty()) {
            VarMapper inParam = repoAction.getInParamMap().get(0);
            String query = getVarValue(context.getChatSessionId(), flow.getId(), inParam.getOutNodeId(),
                    inParam.getOutVarName());
            message.setQuery(query);
        }

        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(flow.getId());
        message.setNodeId(repoAction.getId());

        // Dynamically mapped repo ids come first, then the action's static list is appended.
        // Duplicates are kept.
        List<Long> repoList = buildRepoData(context, flow, repoAction);
        List<Long> repoList2 = repoAction.getRepoList();
        if (repoList2 == null) {
            repoList2 = new ArrayList<>();
        }
        repoList.addAll(repoList2);
        message.setRepoIdList(repoList);

        RetrievalConfig retrievalConfig = repoAction.getRetrievalConfig();
        // TopK and similarity are set only when a retrieval config is present.
        if (retrievalConfig != null) {
            message.setTopK(retrievalConfig.getTopK());
            message.setSimilarity(retrievalConfig.getSimilarity());
        }
        return message;
    }

    /**
     * Fills the action's RepoReplyConfig with the mapped variables and the start node's
     * system.user_input, which may be null, and attaches it to the message.
     */
    public RepoReplyMessage buildRepoReplyMessage(Context context, Flow flow,
        RepoReplyAction repoReplyAction) {
        RepoReplyMessage message = new RepoReplyMessage();
        RepoReplyConfig repoReplyConfig = repoReplyAction.getRepoReplyConfig();
        Map<String, String> varMap = buildInputData(context, flow, repoReplyAction);
        Map<String, String> inputMap =
            FlowCacheData.getFlowNodeData(context.getChatSessionId(), flow.getId(), flow.getStart().getId());
        String userInput = inputMap.get("system.user_input");
        repoReplyConfig.setUserInput(userInput);
        repoReplyConfig.setVarMap(varMap);

        message.setRepoReplyConfig(repoReplyConfig);
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(flow.getId());
        message.setNodeId(repoReplyAction.getId());
        return message;
    }

    /**
     * Sets only the flow id, the resolved elements and the replace-last-message flag.
     */
    public MsgNodeMessage buildNodeMessage(Context context, Flow flow, MessageAction messageAction) {
        MsgNodeMessage message = new MsgNodeMessage();
        message.setFlowId(flow.getId());
        message.setElementList(
                toMessages(context.getChatSessionId(), flow.getId(), messageAction.getVarList(), messageAction.getInParamMap()));
        message.setReplaceLastMessage(messageAction.isReplaceLastMessage());
        return message;
    }



    /**
     * Produces one element per variable, in order. Input variables carry their constant value.
     * Other variables take the value from the first mapper whose input name equals the variable
     * name, and stay without a value when no mapper matches. Both lists must be non-null whenever
     * they are iterated.
     */
    public List<MsgNodeMessage.MessageElement> toMessages(String chatSessionId, long flowId, List<Var> vars,
                                                          List<VarMapper> mapperList) {
        List<MsgNodeMessage.MessageElement> elementList = new ArrayList<>(vars.size());
        for (Var var : vars) {
            MsgNodeMessage.MessageElement messageElement = new MsgNodeMessage.MessageElement();
            elementList.add(messageElement);

            messageElement.setType(var.getType());
            if (var.isInput()) {
                // 常量值
                messageElement.setValue(var.getValue());
                continue;
            }

            // 动态值
            for (VarMapper varMapper : mapperList) {
                if (varMapper.getInVarName().equals(var.getName())) {
                    messageElement.setValue(
                            getVarValue(chatSessionId, flowId, varMapper.getOutNodeId(), varMapper.getOutVarName()));
                    break;
                }
            }
        }
        return elementList;
    }

    /**
     * The operation referenced by the action supplies the app, class and action name; an unknown
     * operation id is an error. Client-type operations are flagged as front-end operations.
     */
    public JavaActionMessage buildJavaActionMessage(Context context, Flow flow, JavaPluginAction javaPluginAction) {
        JavaActionMessage message = new JavaActionMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setPageId(context.getBizPageId());
        message.setFlowId(flow.getId());
        message.setNodeId(javaPluginAction.getId());
        Operation operation = OperationService.getOperationById(javaPluginAction.getActionId());
        if (operation == null) {
            throw new KDBizException(Errors.operationNotExistedError(String.valueOf(javaPluginAction.getActionId())));
        }
        message.setAppId(operation.getAppid());
        message.setClassName(operation.getServiceName());
        message.setActionName(operation.getAction());
        message.setFrontOperation(operation.getOperationType() == OperationType.Client);
        Map<String, String> params = buildInputData(context, flow, javaPluginAction);
        List<Var> inputVarList = operation.getInputVarList();
        // The operation's constant input variables are applied after the mapped parameters, so
        // they win on name clashes. For example, mapped {qty: "5"} with a constant qty of "1"
        // sends qty "1".
        if (inputVarList != null && !inputVarList.isEmpty()) {
            inputVarList.stream().filter(Var::isInput).forEach(var -> params.put(var.getName(), var.getValue()));
        }
        message.setParams(params);
        return message;
    }

    /**
     * Repo ids are read from the repo mapping, split on commas and trimmed, so "12, 34" gives [12,
     * 34]. A null or empty value leaves the repo list unset, and a non-numeric part throws
     * NumberFormatException.
     */
    public LLMActionMessage buildLLMActionMessage(Context context, Flow flow, LLMAction llmAction) {
        LLMActionMessage message = new LLMActionMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(flow.getId());
        message.setNodeId(llmAction.getId());
        // 是否流式
        message.setStream(llmAction.isStream());
        // PromptId
        message.setPromptId(llmAction.getLlmPromptId());
        VarMapper repoMapper = llmAction.getRepoMapper();
        if (repoMapper != null) {
            String repoIDStr = getVarValue(context.getChatSessionId(), flow.getId(), repoMapper.getOutNodeId(),
                    repoMapper.getOutVarName());
            if (StringUtils.isNotEmpty(repoIDStr)) {
                String[] idArray = repoIDStr.split(",");
                List<Long> repoIdList = new ArrayList<>(idArray.length);
                for (String idStr : idArray) {
                    repoIdList.add(Long.parseLong(idStr.trim()));
                }
                message.setRepoIdList(repoIdList);
            }
        }
        // 用户输入
        message.setUserInput(getUserInput(context, flow, llmAction));
        // 是否合并上一条消息卡片
        message.setMergeLastMessageCard(llmAction.isMergeLastMessageCard());
        return message;
    }

    /**
     * The user-input mapping takes precedence over the start node's system.user_input. A null or
     * empty result is normalised to "".
     */
    public String getUserInput(Context context, Flow flow, LLMAction llmAction) {
        Map<String, String> inputMap =
                FlowCacheData.getFlowNodeData(context.getChatSessionId(), flow.getId(), flow.getStart().getId());
        String userInput;
        if (llmAction.getUserInputMapper() != null) {
            userInput = getVarValue(context.getChatSessionId(), flow.getId(), llmAction.getUserInputMapper().getOutNodeId(),
                    llmAction.getUserInputMapper().getOutVarName());
        } else {
            userInput = inputMap.get("system.user_input");
        }
        if (StringUtils.isEmpty(userInput)) {
            userInput = "";
        }
        return userInput;
    }

    /**
     * Sends an EndFlowMessage; isError is false for normal completion and for stops, and true
     * together with an error code otherwise.
     */
    public static Result endFlow(Context context, long flowId, boolean isError, ErrorCode errorCode) {
        EndFlowMessage endFlowMessage = new EndFlowMessage();
        endFlowMessage.setFlowId(flowId);
        endFlowMessage.setError(isError);
        endFlowMessage.setErrorCode(errorCode);
        log.info("流程结束：{}", JsonUtil.toJson(endFlowMessage));
        return HandlerFactory.runHandler(context, endFlowMessage);
    }

    /**
     * 业务回调
     *
     * @param callbackMessage 消息
     */
    public static void callBack(ActionCallbackMessage callbackMessage) {
        Context context = FlowCacheData.getContext(callbackMessage.getChatSessionId());
        if (context == null) {
            throw new KDBizException(Errors.getFlowContextIsNull(
                    String.format(Locale.ROOT, "chat sessionid:%s flowId:%s", callbackMessage.getChatSessionId(),
                            callbackMessage.getFlowId())));
        }
        next(context, callbackMessage.getFlowId(), callbackMessage.getNodeId());
    }

    /**
     * A stopped flow returns a plain OK result here without sending an end message, unlike
     * process, which ends the flow. Exceptions thrown by the dispatched handler become a flowError
     * for this flow.
     */
    public static Result next(Context context, long flowId, int preNodeId) {
        if (StopStreamHandler.isStopped(context.getChatSessionId(), flowId)) {
            log.warn("flow {} is stopped.", flowId);
            return new Result(Errors.OK);
        }

        FlowNextMessage nextMessage = new FlowNextMessage();
        nextMessage.setChatSessionId(context.getChatSessionId());
        nextMessage.setFlowId(flowId);
        nextMessage.setPreNodeId(preNodeId);
        try {
            return HandlerFactory.runHandler(context, nextMessage);
        } catch (Exception exp) {
            log.error(exp.getMessage(), exp);
            ErrorCode errorCode = getErrorCode(exp);
            return flowError(context, flowId, errorCode);
        }
    }

    public static Result flowError(Context context, long flowId, ErrorCode errorCode) {
        FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
        flowErrorMessage.setFlowId(flowId);
        flowErrorMessage.setErrorCode(errorCode);
        log.info("flow error {}", JsonUtil.toJson(flowErrorMessage));
        return HandlerFactory.runHandler(context, flowErrorMessage);
    }

    /**
     * Differs from flowError only in also setting the message text on the FlowErrorMessage.
     */
    public static Result flowEnd(Context context, long flowId, ErrorCode errorCode, String msg) {
        FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
        flowErrorMessage.setFlowId(flowId);
        flowErrorMessage.setErrorCode(errorCode);
        flowErrorMessage.setMsg(msg);
        log.info("flow end {}", JsonUtil.toJson(flowErrorMessage));
        return HandlerFactory.runHandler(context, flowErrorMessage);
    }

    /**
     * Uses a KDBizException's own code when it is present and non-empty. Otherwise it wraps the
     * exception message, or the class name when the message is empty, in an internal error. For
     * example, a NullPointerException without a message gives
     * internalError("java.lang.NullPointerException").
     */
    public static ErrorCode getErrorCode(Exception exp) {
        ErrorCode errorCode = null;
        if (exp instanceof KDBizException) {
            errorCode = ((KDBizException) exp).getErrorCode();
        }
        if (errorCode == null || StringUtils.isEmpty(errorCode.getCode())) {
            String mess = exp.getMessage();
            if (StringUtils.isEmpty(mess)) {
                log.error("错误", exp);
                mess = exp.getClass().getName();
            }
            errorCode = Errors.internalError(mess);
        }
        return errorCode;
    }
}
