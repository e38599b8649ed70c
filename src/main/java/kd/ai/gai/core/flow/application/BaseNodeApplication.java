/*
 * Shared steps that node applications run before and after a node executes, with all state passed
 * through the Execution's node properties and caches keyed by chat session. initExecEnv runs a
 * fixed sequence: check the session's cancel flag, update loop or parallel bookkeeping, load
 * parent properties, then register the node's variable types. cacheDebugVarValue writes a snapshot
 * of memory properties for debug runs and can suspend the flow at the chosen debug node.
 * saveTraceLog and saveErrorTraceLog write a node trace record with timing for success and failure
 * respectively.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.domain.vo.DebugInfo;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.PromptTemplateType;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *  此类存放的是通用的节点执行前、后的动作
 */
public class BaseNodeApplication {
    private static final Log log = LogFactory.getLog(BaseNodeApplication.class);

    /**
     * 节点执行前的workflow环境初始化动作
     */
    protected void initExecEnv(Context context, Action action, Flow gaiFlow, Execution e) {
        // 取消工作流执行的判断
        flowCancelledJudge(context, e);
        // 循环判断
        loopNextJudge(context, action, gaiFlow, e);
        // 设置父节点属性在子节点中
        FlowUtils.loadParentProperties(e);
        // 获取节点的输入和输出信息
        initVarInfo(action, e);
    }

    /**
     * 取消工作流执行的判断，通过缓存判断是否执行了取消
     */
    protected void flowCancelledJudge(Context context, Execution e) {
        // 查询是否需要终止
        String flowCancelled = FlowCacheData.getCache(context.getChatSessionId(), "flowCancelled");
        // Only a cached value that parses as true, ignoring case, terminates the runtime; a
        // missing value or any other text lets the flow continue.
        if (StringUtils.isNotEmpty(flowCancelled) && Boolean.parseBoolean(flowCancelled)) {
            e.getRuntime().terminate();
        }
    }

    /**
     * 循环或者并行节点判断
     */
    protected void loopNextJudge(Context context, Action action, Flow gaiFlow, Execution e) {
        // 给loop在执行前赋值
        if (action.isBlockInnerNode() && gaiFlow.findNodeById(action.getBlockNodeId()).isLoopBlockNode()) {
            // Advances this node's own loop counter before the break check below, so each pass
            // through a node inside a loop block moves its index on by one.
            currentNodeLoopIndexIncrement(context, e, action.getId());
            // Stays null when the loop declares no variables; in that case the loopBreak flag is
            // left untouched.
            List<Object> minLengthValueList = null;
            LoopAction loopAction = (LoopAction) gaiFlow.findActionById(action.getBlockNodeId());
            List<Var> varList = loopAction.getVarList();
            if (varList != null && !varList.isEmpty()) {
                // 循环体输入
                List<Var> isInputVarList = varList.stream().filter(Var::isInput).collect(Collectors.toList());
                // 循环体输出
                List<Var> notIsInputVarList = varList.stream().filter(item -> !item.isInput()).collect(Collectors.toList());

                for (Var var : isInputVarList) {
                    // Each input variable holds a JSON array; the loop runs over the shortest one,
                    // e.g. inputs of sizes 3 and 5 give 3 iterations.
                    minLengthValueList = getMinLengthValueList(var.getValue(), minLengthValueList);
                }
                List<VarMapper> inParamMap = loopAction.getInParamMap();
                // Indexes the input mappings by the input variable's name; when two mappers share
                // a name, the later one wins.
                Map<String, VarMapper> varNameVarMapperMap = Optional.ofNullable(inParamMap).map(map -> map.stream()
                    .collect(Collectors.toMap(VarMapper::getInVarName, Function.identity(), (key1, key2) -> key2))).orElseGet(HashMap::new);
                for (Var var : notIsInputVarList) {
                    VarMapper outVarMapper = varNameVarMapperMap.get(var.getName());
                    // An output variable with no mapping gets null, which becomes an empty list;
                    // being shortest, it makes the empty branch below set loopBreak.
                    String value = outVarMapper == null ? null : FlowUtils.getVarValue(context, FlowUtils.getPropertyName(outVarMapper.getOutNodeId(), outVarMapper.getOutVarName()), e);
                    minLengthValueList = getMinLengthValueList(value, minLengthValueList);
                }
            }
            // loopBreak
            if (minLengthValueList != null) {
                String loopBreakVar = String.format("%s_%s", "loopBreak", action.getBlockNodeId());
                if (!minLengthValueList.isEmpty()) {
                    int loopCount = minLengthValueList.size();
                    String loopIndexVar = String.format("%s_%s", "loopIndex", action.getBlockNodeId());
                    // The loop index is read from the loop block's id, not from the id of the
                    // inner node incremented above.
                    int loopIndex = (int) e.get(loopIndexVar);
                    // With 3 items the indices are 0, 1, 2; at index 2 the flag is raised, so the
                    // current pass is the last one.
                    if (loopIndex >= loopCount - 1) {
                        e.set(loopBreakVar, true);
                    }
                } else {
                    // An empty shortest list means there is nothing to iterate over, so the loop
                    // is told to break at once.
                    e.set(loopBreakVar, true);
                }
            }
        }
        // parallelLimit并行度赋值
        else if (action.isParallelBlockNode()) {
            List<Object> minLengthValueList = null;
            // Here the action itself is the parallel block node, so it is looked up by its own id
            // rather than by a block id.
            ParallelAction parallelAction = (ParallelAction) gaiFlow.findActionById(action.getId());
            // Starts at the configured limit, so a parallel node with no variables keeps its
            // configured parallelism.
            int minParallelArrayLength = parallelAction.getParallelLimit();
            List<Var> varList = parallelAction.getVarList();
            if (varList != null && !varList.isEmpty()) {
                // 循环体输入
                List<Var> isInputVarList = varList.stream().filter(Var::isInput).collect(Collectors.toList());
                // 循环体输出
                List<Var> notIsInputVarList = varList.stream().filter(item -> !item.isInput()).collect(Collectors.toList());

                for (Var var : isInputVarList) {
                    minLengthValueList = getMinLengthValueList(var.getValue(), minLengthValueList);
                }
                List<VarMapper> inParamMap = parallelAction.getInParamMap();
                Map<String, VarMapper> varNameVarMapperMap = Optional.ofNullable(inParamMap).map(map -> map.stream()
                    .collect(Collectors.toMap(VarMapper::getInVarName, Function.identity(), (key1, key2) -> key2))).orElseGet(HashMap::new);
                for (Var var : notIsInputVarList) {
                    VarMapper outVarMapper = varNameVarMapperMap.get(var.getName());
                    String value = outVarMapper == null ? null : FlowUtils.getVarValue(context, FlowUtils.getPropertyName(outVarMapper.getOutNodeId(), outVarMapper.getOutVarName()), e);
                    minLengthValueList = getMinLengthValueList(value, minLengthValueList);
                }
                // Once variables exist, the shortest array length replaces the default; if no
                // variable yields any items, it becomes 0.
                minParallelArrayLength = CollectionUtils.isNotEmpty(minLengthValueList) ? minLengthValueList.size() : 0;
            }
            String parallelLimitVar = String.format("%s_%s_%s", Constant.ENGINE.PARALLEL_BLOCK_INPUT_PREFIX, Constant.ENGINE.PARALLEL_LIMIT, action.getId());
            // The effective parallelism is the smaller of the configured limit and the shortest
            // array, e.g. limit 4 with arrays of 2 and 6 gives 2.
            e.set(parallelLimitVar, Integer.min(parallelAction.getParallelLimit(), minParallelArrayLength));
        }
    }

    /**
     * 获取loop的索引指针
     */
    protected int getNodeLoopIndex(Context context, Execution e, int nodeId) {
        // Builds the same loopIndex_<nodeId> name that currentNodeLoopIndexIncrement writes.
        String loopIndexVar = String.format("%s_%s", "loopIndex", nodeId);
        String loopIndex = FlowUtils.getVarValue(context, FlowUtils.getPropertyName(nodeId, loopIndexVar), e);
        // Parsed through double so that a stored value such as "2.0" still yields 2; an unset
        // index returns -1.
        return StringUtils.isNotEmpty(loopIndex) ? (int)Double.parseDouble(loopIndex) : -1;
    }

    /**
     * 节点循环索引的自增处理
     */
    private void currentNodeLoopIndexIncrement(Context context, Execution e, int nodeId) {
        String loopIndexVar = String.format("%s_%s", "loopIndex", nodeId);
        String varValue = FlowUtils.getVarValue(context, FlowUtils.getPropertyName(nodeId, loopIndexVar), e);
        // The first pass starts the index at 0; later passes add one to the stored value, e.g. "1"
        // becomes 2.
        int loopIndex = StringUtils.isNotEmpty(varValue) ? (int)Double.parseDouble(varValue) + 1 : 0;
        FlowUtils.setNodeProperty(e, nodeId, loopIndexVar, loopIndex);
    }

    /**
     * 并行/循环取最小数组长度
     */
    private List<Object> getMinLengthValueList(String value, List<Object> minLengthValueList) {
        // A null or empty value counts as an empty array; otherwise the text must be a JSON array.
        List<Object> valueList = StringUtils.isNotEmpty(value) ? JSONObject.parseArray(value, Object.class) : new ArrayList<>();
        // A candidate replaces the current minimum only when none exists yet or it is strictly
        // shorter, so on ties the earlier variable's list is kept.
        if (minLengthValueList == null || (valueList != null && valueList.size() < minLengthValueList.size())) {
            minLengthValueList = valueList;
        }
        return minLengthValueList;
    }


    protected String getUserInput(Execution e) {
        // The user's input is read from node 0, which holds the system-level properties; when it
        // is absent, an empty string is returned.
        Object userInputObj = FlowUtils.getNodeProperty(e, 0, "system.user_input");
        return userInputObj != null ? (String) userInputObj : "";
    }
    private boolean isDebug(Execution e) {
        // The debug flag is stored on node 0 as text and counts as on only when it parses as true.
        Object isDebugObj = FlowUtils.getNodeProperty(e, 0, "debug_is_debug");
        return isDebugObj != null && Boolean.parseBoolean((String) isDebugObj);
    }

    /**
     * 缓存debug信息
     */
    protected void cacheDebugVarValue(Context context, Flow gaiFlow, int nodeId, Execution e) {
        if (isDebug(e)) {
            // The key combines the current user id with the flow definition id, so each user's
            // debug run of a flow keeps its own cached result.
            String debugResultCacheKey = String.format("%s_%s_%s", "debugProcessResult", RequestContext.get().getCurrUserId(), gaiFlow.getDefId());
            Map<String, Object> properties = FlowUtils.getMemoryProperties(e);
            // The chat session id is added to the property map so that it is stored with the debug
            // result.
            properties.put(FlowUtils.getPropertyName(0, "system.chat_sessionid"), context.getChatSessionId());
            DebugInfo debugInfo = JSONObject.parseObject(FlowUtils.getNodePropertyStr(e, 0, "debug_info"), DebugInfo.class);
            // Suspension happens only when the configured debug node id parses to this node's id;
            // every other node records suspend as false.
            if (StringUtils.isNotEmpty(debugInfo.getDebugNodeId()) && Integer.parseInt(debugInfo.getDebugNodeId()) == nodeId) {
                FlowRuntime runtime = e.getRuntime();
                Map<String, Object> runtimeDoc = runtime.toJson();
                debugInfo.setRuntimeDoc(runtimeDoc);
                debugInfo.setFlowId(gaiFlow.getId());
                debugInfo.setSuspend(true);
                // The runtime snapshot and flow id are attached before suspending, so the cached
                // debug info holds the state needed at the paused node.
                FlowUtils.suspend(context.getChatSessionId(), gaiFlow.getId(), runtime);
            } else {
                debugInfo.setSuspend(false);
            }
            // Records which node produced this snapshot whether or not the flow was suspended.
            debugInfo.setExecNodeId(nodeId);
            // The updated debug info replaces the node-0 entry in the property map before the
            // whole map is written to the session cache as JSON.
            properties.put(FlowUtils.getPropertyName(0, "debug_info"), JSONObject.toJSONString(debugInfo));
            SessionCache.get().put(debugResultCacheKey, JSONObject.toJSONString(properties));
        }
    }


    /**
     * 初始化每个节点的输入和输出变量的信息，在节点执行的最开始记录，但是需要节点输入输出在执行之前已经全部有值，即节点执行完毕输入输出变量还是没有值的，
     * 则不适合用此方法
     */
    protected void initVarInfo(Action action, Execution e) {
        // Collects the input and output variables for the node's action type; action types not
        // matched below contribute nothing and leave the node's types unchanged.
        List<Var> varList = new ArrayList<>(10);
        if (action instanceof LLMAction) {
            LLMAction llmAction = (LLMAction) action;
            // LLM nodes may take their variables from a stored prompt record instead of from the
            // action itself.
            fillPromptVarInfo(llmAction, varList);
        } else if (action instanceof JavaPluginAction) {
            JavaPluginAction javaPluginAction = (JavaPluginAction) action;
            // Java plugin nodes take their variables from the stored operation record referenced
            // by the action.
            fillJavaPluginVarInfo(javaPluginAction, varList);
        } else if (action instanceof MessageAction) {
            MessageAction messageAction = (MessageAction) action;
            varList.addAll(CollectionUtils.emptyIfNull(messageAction.getVarList()));
        } else if (action instanceof AskUserAction) {
            AskUserAction askUserAction = (AskUserAction) action;
            varList.addAll(CollectionUtils.emptyIfNull(askUserAction.getVarList()));
            varList.addAll(CollectionUtils.emptyIfNull(askUserAction.getOutputVarList()));
        } else if (action instanceof RepoAction) {
            RepoAction repoAction = (RepoAction) action;
            varList.addAll(CollectionUtils.emptyIfNull(repoAction.getVarList()));
            varList.addAll(CollectionUtils.emptyIfNull(repoAction.getOutputVarList()));
        } else if (action instanceof RepoReplyAction) {
            RepoReplyAction repoReplyAction = (RepoReplyAction) action;
            varList.addAll(CollectionUtils.emptyIfNull(repoReplyAction.getVarList()));
            varList.addAll(CollectionUtils.emptyIfNull(repoReplyAction.getOutputVarList()));
        } else if (action instanceof LoopAction) {
            LoopAction loopAction = (LoopAction) action;
            // Loop and parallel nodes register their loop variables as well as their input and
            // output variables.
            varList.addAll(CollectionUtils.emptyIfNull(loopAction.getLoopVarList()));
            varList.addAll(CollectionUtils.emptyIfNull(loopAction.getVarList()));
            varList.addAll(CollectionUtils.emptyIfNull(loopAction.getOutputVars()));
        } else if (action instanceof CodeAction) {
            CodeAction codeAction = (CodeAction) action;
            varList.addAll(CollectionUtils.emptyIfNull(codeAction.getVarList()));
            varList.addAll(CollectionUtils.emptyIfNull(codeAction.getOutputVarList()));
        } else if (action instanceof ParallelAction) {
            ParallelAction parallelAction = (ParallelAction) action;
            varList.addAll(CollectionUtils.emptyIfNull(parallelAction.getLoopVarList()));
            varList.addAll(CollectionUtils.emptyIfNull(parallelAction.getVarList()));
            varList.addAll(CollectionUtils.emptyIfNull(parallelAction.getOutputVars()));
        } else if (action instanceof ToolAction) {
            ToolAction toolAction = (ToolAction) action;
            varList.addAll(CollectionUtils.emptyIfNull(toolAction.getInputVarList()));
            varList.addAll(CollectionUtils.emptyIfNull(toolAction.getOutputVarList()));
        }

        // Every collected variable is registered on this node's properties, together with its
        // declared type.
        initVarList(action.getId(), e, varList);
    }

    private static void fillPromptVarInfo(LLMAction llmAction, List<Var> varList) {
        int promptType = llmAction.getPromptType();
        // A custom prompt keeps its variable definitions in the cached prompt record; any other
        // prompt type uses the template content held on the action.
        if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
            DynamicObject prompt = BusinessDataServiceHelper.loadSingleFromCache(llmAction.getLlmPromptId(), GaiFormIdEnum.GAI_PROMPT.getId());
            // If no prompt record is found, no LLM variables are added.
            if (prompt != null) {
                DynamicObjectCollection inputs = prompt.getDynamicObjectCollection("var_configs");
                if (inputs != null) {
                    for (DynamicObject input : inputs) {
                        Var var = new Var();
                        var.setName(input.getString("var_name"));
                        var.setType(input.getString("var_type"));
                        varList.add(var);
                    }
                }
                DynamicObjectCollection outputs = prompt.getDynamicObjectCollection("out_var_configs");
                if (outputs != null) {
                    for (DynamicObject output : outputs) {
                        Var var = new Var();
                        var.setName(output.getString("out_var_name"));
                        var.setType(output.getString("out_var_type"));
                        varList.add(var);
                    }
                }
            }

        } else {
            // The inline template's input and output lists are added in that order, and null lists
            // are treated as empty.
            List<Var> inputVarList = llmAction.getPromptTemplateContent().getInputVarList();
            varList.addAll(CollectionUtils.emptyIfNull(inputVarList));
            List<Var> outputVarList = llmAction.getPromptTemplateContent().getOutputVarList();
            varList.addAll(CollectionUtils.emptyIfNull(outputVarList));
        }
    }

    private static void fillJavaPluginVarInfo(JavaPluginAction javaPluginAction, List<Var> varList) {
        // Unlike the prompt lookup, this load is not a cache read; if no operation record exists,
        // nothing is added.
        DynamicObject operation = BusinessDataServiceHelper.loadSingle(javaPluginAction.getActionId(), GaiFormIdEnum.GAI_OPERATION.getId());
        if (operation != null) {
            DynamicObjectCollection inputs = operation.getDynamicObjectCollection("input");
            if (inputs != null) {
                for (DynamicObject input : inputs) {
                    Var var = new Var();
                    var.setName(input.getString("input_name"));
                    var.setType(input.getString("input_type"));
                    // Plugin variables also carry a description taken from the operation's input
                    // rows, which prompt variables do not.
                    var.setDesc(input.getString("input_desc"));
                    varList.add(var);
                }
            }
            DynamicObjectCollection outputs = operation.getDynamicObjectCollection("output");
            if (outputs != null) {
                for (DynamicObject output : outputs) {
                    Var var = new Var();
                    var.setName(output.getString("output_name"));
                    var.setType(output.getString("output_type"));
                    var.setDesc(output.getString("output_desc"));
                    varList.add(var);
                }
            }
        }
    }

    private void initVarList(int nodeId, Execution e, List<Var> varList) {
        // An empty list leaves the node's properties unchanged.
        if (CollectionUtils.isNotEmpty(varList)) {
            varList.forEach(var -> {
                // Registers each variable's name and type on the given node.
                FlowUtils.setNodePropertyConditionVarType(e, nodeId, var.getName(), var.getType());
            });
        }
    }



    /**
     * 保存执行日志
     * @param message 用户回复
     * @param startTs 开始时间
     * @param bizResult 操作结果
     */
    protected void saveTraceLog(Context context, Flow gaiFlow, Action action, Message message, long startTs, Map<String, String> bizResult) {
        // The end time is taken when this method is called, so the logged duration runs from
        // startTs to the moment of logging.
        long end = System.currentTimeMillis();
        Node node = gaiFlow.findNodeById(action.getId());
        // Always logged with an OK result together with the business output map.
        TraceUtil.saveFlowNodeLog(new Result(Errors.OK), context, gaiFlow, node, message, action, startTs, end, bizResult);
    }


    /**
     * 正常输出异常情况保存执行日志
     * @param errorResult 错误结果
     */
    protected void saveErrorTraceLog(Context context, Flow gaiFlow, Action action, Message message, long start, Result errorResult) {
        // Like saveTraceLog, but records the supplied error result and passes no business output.
        long end = System.currentTimeMillis();
        Node node = gaiFlow.findNodeById(action.getId());
        TraceUtil.saveFlowNodeLog(errorResult, context, gaiFlow, node, message, action, start, end, null);
    }
}
