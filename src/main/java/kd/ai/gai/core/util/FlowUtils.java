/*
 * Compiles a stored flow definition (start, actions, transfers, end) into an executable engine
 * Flow and drives its runtime. buildFlow picks the builder by param mode. In property mode
 * buildFlowWithNodeProperty creates one engine node per plain action, expands loop actions into
 * init/body/next nodes inside a group, and expands parallel actions into an init node, per-branch
 * start/body/end chains and a merge node. It then wires the transfers, redirecting their endpoints
 * onto those synthetic node ids. Node applications share execution memory keyed
 * "VAR_VALUE_<nodeId>.<var>" through getPropertyName, getVarValue and the setNodeProperty family.
 * startFlow, signal, resume and resumeFromDebug run a runtime under FlowRuntimeLock per chat
 * session and flow, and store it in FlowCacheData while it is not closed.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.BreakLoopAction;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.StartLoopAction;
import kd.ai.gai.core.engine.flow.StartParallelAction;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.EndFlowMessage;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.flow.application.AskUserNodeApplication;
import kd.ai.gai.core.flow.application.BreakLoopNodeApplication;
import kd.ai.gai.core.flow.application.CodeNodeApplication;
import kd.ai.gai.core.flow.application.EndNodeApplication;
import kd.ai.gai.core.flow.application.JavaActionNodeApplication;
import kd.ai.gai.core.flow.application.LoopInitNodeApplication;
import kd.ai.gai.core.flow.application.LoopNextNodeApplication;
import kd.ai.gai.core.flow.application.MessageNodeApplication;
import kd.ai.gai.core.flow.application.NOPNodeApplication;
import kd.ai.gai.core.flow.application.ParallelBlockEndNodeApplication;
import kd.ai.gai.core.flow.application.ParallelBlockStartNodeApplication;
import kd.ai.gai.core.flow.application.ParallelInitNodeApplication;
import kd.ai.gai.core.flow.application.ParallelMergeNodeApplication;
import kd.ai.gai.core.flow.application.PromptNodeApplication;
import kd.ai.gai.core.flow.application.RecommendNodeApplication;
import kd.ai.gai.core.flow.application.RepoNodeApplication;
import kd.ai.gai.core.flow.application.RepoReplyNodeApplication;
import kd.ai.gai.core.flow.application.SetVariableNodeApplication;
import kd.ai.gai.core.flow.application.StartLoopNodeApplication;
import kd.ai.gai.core.flow.application.StartNodeApplication;
import kd.ai.gai.core.flow.application.StartParallelNodeApplication;
import kd.ai.gai.core.flow.application.ToolNodeApplication;
import kd.ai.gai.core.flow.build.FlowBuilderFactory;
import kd.ai.gai.core.flow.build.attribute.FlowAttribute;
import kd.ai.gai.core.flow.callback.AskUserNodeCallback;
import kd.ai.gai.core.flow.callback.PromptNodeCallback;
import kd.ai.gai.core.flow.callback.RepoReplyNodeCallback;
import kd.ai.gai.core.flow.condition.GaiCondition;
import kd.ai.gai.core.flow.connector.server.GaiFlowTaskExecutor;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.core.flow.runtime.FlowRuntimeLock;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.agent.AnnotationService;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.flow.dt.DataType;
import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.AsyncThreadsFailedException;
import kd.ai.gai.flow.flow.core.DataArea;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FC;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowBuilder;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.GroupBuilder;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.Profile;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.TransitionBuilder;
import kd.ai.gai.flow.flow.core.plugin.ext.ScriptCondition;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;

import org.apache.commons.collections4.CollectionUtils;

public class FlowUtils {
    private static final Log log = LogFactory.getLog(FlowUtils.class);
    /**
     * Upper bound passed to ChatHistoryService on how many history messages are read for
     * system.chat_history, used by getVarValue, buildInputData and toMessages alike.
     */
    private static final int USER_HISTORY_COUNT = 200;

    /**
     * Infix of the per-branch async start and end node ids, e.g. action 12 branch 0 gives
     * 12_parallel_block_start_0. Both buildParallelNode loops format the end id the same way, so
     * the merge transitions find the end nodes built in the first loop.
     */
    private static final String NODEID_PARALLEL_BLOCK_START = "parallel_block_start";
    private static final String NODEID_PARALLEL_BLOCK_END = "parallel_block_end";

    /**
     * Only Integer and DateTime are told apart; every other name, including an unknown one, maps
     * to STRING. A null name makes the string switch throw NullPointerException.
     */
    public static DataType toDataType(String type) {
        switch (type) {
            case "Integer":
                return DataTypes.INTEGER;
            case "DateTime":
                return DataTypes.DATETIME;
            case "String":
            default:
                return DataTypes.STRING;
        }
    }

    /**
     * An empty param mode means PROPERTY; any other value must be an exact ParamMode constant
     * name, or valueOf throws IllegalArgumentException. PROPERTY flows are built from node
     * properties here, every other mode goes to FlowBuilderFactory. addExtendParamDefinitions
     * resolves the mode the same way.
     */
    public static Flow buildFlow(Context context, kd.ai.gai.core.engine.flow.Flow gaiFlow) {
        String flowParamMode = gaiFlow.getParamMode();
        ParamMode paramMode;
        if (StringUtils.isEmpty(flowParamMode)) {
            paramMode = ParamMode.PROPERTY;
        } else {
            paramMode = ParamMode.valueOf(flowParamMode);
        }
        if (paramMode == ParamMode.PROPERTY) {
            return buildFlowWithNodeProperty(context, gaiFlow);
        } else {
            return FlowBuilderFactory.build(context, gaiFlow);
        }
    }

    /**
     * Declares every node first (start, plain actions with loop and parallel expansions, end),
     * then adds the transitions, so each transition can name synthetic ids such as 12_loop_init or
     * 12_parallel_merge that only the expansion steps create.
     */
    public static Flow buildFlowWithNodeProperty(Context context, kd.ai.gai.core.engine.flow.Flow gaiFlow) {

        // The context is still read for the error message, so it must not be null even when the
        // definition is missing.
        if (gaiFlow == null) {
            log.error("chatSessionId【{}】流程为空。 ", context.getChatSessionId());
            throw new KDBizException(Errors.flowNotExistedError(context.getChatSessionId()));
        }

        // Engine node ids below are decimal action ids as strings, so transfer endpoints can be
        // matched by String.valueOf of the node id.
        FlowBuilder flowBuilder = FC.getFactory().newInstance(String.valueOf(gaiFlow.getId()), gaiFlow.getName());

        Start start = gaiFlow.getStart();
        NodeBuilder startNode = flowBuilder.node(String.valueOf(start.getId()), start.getName());
        startNode.biz(new StartNodeApplication(context, gaiFlow));
        // The flow takes one string input; executeFlow passes the whole StartFlowMessage
        // serialised as JSON as the only execute argument.
        String startFlowMessage = "startFlowMessage";
        flowBuilder.variable(startFlowMessage, startFlowMessage, "输入参数", toDataType(VarFieldType.STRING.getType()));
        flowBuilder.addInput(startFlowMessage);

        // These stay empty when the flow has no actions, so every transfer is then wired as a
        // plain edge.
        List<Integer> loopNodeIdList = new ArrayList<>();
        List<Integer> parallelNodeIdList = new ArrayList<>();

        List<Integer> parallelBlockInnerNodeIdList = new ArrayList<>();
        Map<Integer, Action> breakLoopNodeIdActionMap = new HashMap<>();

        List<Action> actionList = gaiFlow.getActions();
        if (actionList != null && !actionList.isEmpty()) {
            // Nodes inside a loop or parallel block are not declared in the main loop; they are
            // grouped by block node id and declared by buildLoopNode or the nine-argument
            // buildParallelNode.
            List<Action> normalActionList = actionList.stream().filter(action -> !action.isBlockInnerNode()).collect(Collectors.toList());
            List<Action> blockInnerActionList = actionList.stream().filter(Node::isBlockInnerNode).collect(Collectors.toList());
            Map<Integer, List<Action>> blockInnerNodeIdActionListMap = blockInnerActionList.stream()
                    .collect(Collectors.groupingBy(Node::getBlockNodeId, Collectors.mapping(item -> item, Collectors.toList())));

            // Action types are numeric strings; a non-numeric type throws NumberFormatException
            // here, before any node is built.
            loopNodeIdList = actionList.stream().filter(action -> Short.parseShort(action.getType()) == ProcessNodeType.Loop.getValue())
                    .map(Node::getId).collect(Collectors.toList());
            parallelNodeIdList = actionList.stream().filter(action -> Short.parseShort(action.getType()) == ProcessNodeType.Parallel.getValue())
                    .map(Node::getId).collect(Collectors.toList());

            // Ids of nodes whose enclosing block is a parallel block; their transfers are copied
            // once per branch later. findNodeById must resolve every block id, or the filter
            // throws.
            parallelBlockInnerNodeIdList = actionList.stream()
                    .filter(action -> action.isBlockInnerNode() &&
                            gaiFlow.findNodeById(action.getBlockNodeId()).isParallelBlockNode())
                    .map(Node::getId).collect(Collectors.toList());

            // Break-loop nodes inside blocks keyed by id; a duplicate id keeps the later action
            // instead of throwing.
            breakLoopNodeIdActionMap = blockInnerActionList.stream()
                    .filter(Node::isBreakLoopNode)
                    .collect(Collectors.toMap(Node::getId, Function.identity(), (key1, key2) -> key2));

            for (Action action : normalActionList) {
                String nodeId = String.valueOf(action.getId());
                String nodeName = action.getName();
                NodeBuilder nodeBuilder = null;
                // Each plain action becomes one engine node except Parallel, which expands into
                // synthetic nodes and has no node under its own id. Types not listed, such as
                // SetVariable, BreakLoop or StartLoop outside a block, are rejected with
                // notSupportActionType.
                ProcessNodeType processNodeType = ProcessNodeType.valueOf(Integer.parseInt(action.getType()));
                switch (processNodeType) {
                    case Llm:
                        nodeBuilder = flowBuilder.node(nodeId, nodeName);
                        // LLM, AskUser and RepoReply nodes get a callback in addition to the
                        // application. Elsewhere -1 is passed as the parallel index of nodes
                        // outside any parallel branch.
                        nodeBuilder.biz(new PromptNodeApplication(context, gaiFlow, (LLMAction) action), new PromptNodeCallback());
                        break;
                    case CusOption:
                        nodeBuilder = flowBuilder.node(nodeId, nodeName);
                        nodeBuilder.biz(new JavaActionNodeApplication(context, gaiFlow, (JavaPluginAction) action, -1));
                        break;
                    case Message:
                        nodeBuilder = flowBuilder.node(nodeId, nodeName);
                        nodeBuilder.biz(new MessageNodeApplication(context, gaiFlow, (MessageAction) action, -1));
                        break;
                    case AskUser:
                        nodeBuilder = flowBuilder.node(nodeId, nodeName);
                        nodeBuilder.biz(new AskUserNodeApplication(context, gaiFlow, (AskUserAction) action), new AskUserNodeCallback());
                        break;
                    case Repo:
                        nodeBuilder = flowBuilder.node(nodeId, nodeName);
                        nodeBuilder.biz(new RepoNodeApplication(context, gaiFlow, (RepoAction) action, -1));
                        break;
                    case RepoReply:
                        nodeBuilder = flowBuilder.node(nodeId, nodeName);
                        nodeBuilder.biz(new RepoReplyNodeApplication(context, gaiFlow, (RepoReplyAction) action, -1), new RepoReplyNodeCallback());
                        break;
                    case Tool:
                        nodeBuilder = flowBuilder.node(nodeId, nodeName);
                        nodeBuilder.biz(new ToolNodeApplication(context, gaiFlow, (ToolAction) action, -1));
                        break;
                    case Loop:
                        nodeBuilder = flowBuilder.node(nodeId, nodeName);
                        // The loop node is declared before buildLoopNode runs, because its inner
                        // nodes are declared through this node's builder.
                        buildLoopNode(context, gaiFlow, (LoopAction) action, nodeId, flowBuilder, nodeName, blockInnerNodeIdActionListMap, nodeBuilder);
                        break;
                    case Code:
                        nodeBuilder = flowBuilder.node(nodeId, nodeName);
                        nodeBuilder.biz(new CodeNodeApplication(context, gaiFlow, (CodeAction) action, -1));
                        break;
                    case Parallel:
                        // Incoming and outgoing transfers of the parallel action are redirected to
                        // its _parallel_init and _parallel_merge nodes in the transfer pass below.
                        buildParallelNode(context, gaiFlow, action, nodeId, flowBuilder, nodeName, blockInnerNodeIdActionListMap);
                        break;
                    case RecommendQuestion:
                        nodeBuilder = flowBuilder.node(nodeId, nodeName);
                        nodeBuilder.biz(new RecommendNodeApplication(context, gaiFlow, (RecommendAction) action));
                        break;
                    default:
                        throw new KDBizException(Errors.notSupportActionType(action.getClass().getName()));
                }
            }
        }

        // The end message is filled at build time with success values (no error, code OK) and
        // handed to EndNodeApplication together with the flow id and session id.
        End end = gaiFlow.getEnd();
        EndFlowMessage endFlowMessage = new EndFlowMessage();
        endFlowMessage.setFlowId(gaiFlow.getId());
        endFlowMessage.setError(false);
        endFlowMessage.setChatSessionId(context.getChatSessionId());
        endFlowMessage.setErrorCode(Errors.OK);
        NodeBuilder endNode = flowBuilder.node(String.valueOf(end.getId()), end.getName());
        endNode.biz(new EndNodeApplication(context, gaiFlow, endFlowMessage));

        // Each output var of the end node becomes a flow output named like its memory key, e.g.
        // end 99 var answer gives VAR_VALUE_99.answer. Outputs are skipped when the end has no
        // out-param mapping, even if it declares output vars.
        List<VarMapper> outParamMap = end.getOutParamMap();
        if (end.getOutputVars() != null && !end.getOutputVars().isEmpty() && outParamMap != null) {
            for (Var var : end.getOutputVars()) {
                String varName = getPropertyName(end.getId(), var.getName());
                flowBuilder.variable(varName, varName, var.getDesc(), toDataType(var.getType()));
                flowBuilder.addOutput(varName);
            }
        }

        List<Transfer> transfers = gaiFlow.getTransfers();
        // resortTransfers puts unconditional transfers first in reverse order and conditional ones
        // last, so conditional transitions are added to the builder after all plain ones.
        List<Transfer> resortTransferList = resortTransfers(transfers, start, actionList, end);
        if (!resortTransferList.isEmpty()) {
            // 将break_loop的连接线转为空操作
            for (Transfer transfer : resortTransferList) {
                Integer fromNodeId = transfer.getFromNodeId();
                String fromNodeIdStr = String.valueOf(transfer.getFromNodeId());
                Integer toNodeId = transfer.getToNodeId();
                Condition condition = transfer.getCondition();

                // A transfer into break-loop node B also gets an edge to B's NOP companion, e.g. 7
                // -> 15 adds 7 -> 15_NOP with id 7_15_NOP_transfer. The ordinary edge 7 -> 15 is
                // still added by the second pass.
                if (breakLoopNodeIdActionMap.containsKey(toNodeId)) {
                    String innerNOPNodeId = String.format("%s_%s", toNodeId, "NOP");
                    TransitionBuilder transition = flowBuilder.transition(String.format("%s_%s_NOP_transfer", fromNodeId, toNodeId),
                            String.format("%s_%s", fromNodeId, innerNOPNodeId),
                            fromNodeIdStr, innerNOPNodeId, Transition.Type.NORMAL);
                }
            }

            // 循环节点的loop next连接线只需要生成一次
            List<String> loopNextTransferList = new ArrayList<>(1);
            // loopNextTransferList records the ids of loop_next -> loop back edges already added,
            // so a loop node with several outgoing transfers gets that back edge only once.
            for (Transfer transfer : resortTransferList) {
                Integer fromNodeId = transfer.getFromNodeId();
                String fromNodeIdStr = String.valueOf(transfer.getFromNodeId());
                Integer toNodeId = transfer.getToNodeId();
                String toNodeIdStr = String.valueOf(toNodeId);

                // 如果是循环节点产生的线，需要处理上下游关系。
                if (CollectionUtils.containsAny(loopNodeIdList, fromNodeId)) {
                    // An edge leaving loop node L starts at L_loop_next instead, so control leaves
                    // the loop only via the check node. The back edge L_loop_next -> L is guarded
                    // by !loopBreak_L, the group variable buildLoopNode declares, and is taken
                    // while that flag is false.
                    fromNodeIdStr = String.format("%s_%s", fromNodeId, "loop_next");
                    String loopNext2LoopTransferId = String.format("%s_%s", fromNodeIdStr, fromNodeId);
                    if (!loopNextTransferList.contains(loopNext2LoopTransferId)) {
                        loopNextTransferList.add(loopNext2LoopTransferId);
                        String loopBreakVar = String.format("%s_%s", "loopBreak", fromNodeId);
                        ScriptCondition loopNextCondition = new ScriptCondition(String.format("!%s", loopBreakVar));
                        flowBuilder.transition(loopNext2LoopTransferId, loopNext2LoopTransferId,
                                fromNodeIdStr, String.valueOf(fromNodeId),
                                Transition.Type.NORMAL)
                                .setCondition(loopNextCondition);
                    }
                }
                // Example: transfer 3 -> 12 with loop 12 becomes 3 -> 12_loop_init, and
                // buildLoopNode has already wired 12_loop_init -> 12.
                if (CollectionUtils.containsAny(loopNodeIdList, toNodeId)) {
                    toNodeIdStr = String.format("%s_%s", toNodeId, "loop_init");// 进入循环节点的连线转为初始化节点
                }
                TransitionBuilder transition = null;

                // Parallel edges get ids <transferId>_parallel_transfer so they cannot clash with
                // plain edges, which use the bare transfer id; e.g. transfer 40 leaving parallel
                // 12 becomes 12_parallel_merge -> target.
                if (CollectionUtils.containsAny(parallelNodeIdList, fromNodeId)) {
                    // 父线程从并行节点出去，设置为并行汇聚
                    fromNodeIdStr = String.format("%s_%s", fromNodeId, "parallel_merge");
                    String transferIdStr = String.format("%s_parallel_transfer", transfer.getId());
                    transition = flowBuilder.transition(transferIdStr, String.format("%s_%s", fromNodeId, toNodeId),
                            fromNodeIdStr, toNodeIdStr, Transition.Type.NORMAL);
                } else if (CollectionUtils.containsAny(parallelNodeIdList, toNodeId)) {
                    // 父线程进入并行节点，设置到并行初始化子线程
                    toNodeIdStr = String.format("%s_%s", toNodeId, "parallel_init");
                    String transferIdStr = String.format("%s_parallel_transfer", transfer.getId());
                    transition = flowBuilder.transition(transferIdStr, String.format("%s_%s", fromNodeId, toNodeId),
                            fromNodeIdStr, toNodeIdStr, Transition.Type.NORMAL);
                } else if (CollectionUtils.containsAny(parallelBlockInnerNodeIdList, fromNodeId)) {
                    // 获取该连接线上游节点所在的并行块节点
                    int blockNodeId = gaiFlow.findActionById(fromNodeId).getBlockNodeId();
                    // Inner parallel edges are copied once per branch: with parallelLimit 3,
                    // transfer 40 from 21 to 22 becomes parallel_sub_21_i -> parallel_sub_22_i for
                    // i = 0..2, with ids 40_parallel_transfer_i. The branch count comes from the
                    // block of the source node.
                    ParallelAction parallelAction = (ParallelAction) gaiFlow.findActionById(blockNodeId);

                    for (int i = 0; i < parallelAction.getParallelLimit(); i++) {
                        fromNodeIdStr = String.format("parallel_sub_%s_%s", fromNodeId, i);
                        toNodeIdStr = String.format("parallel_sub_%s_%s", toNodeId, i);
                        String transferIdStr = String.format("%s_parallel_transfer_%s", transfer.getId(), i);
                        TransitionBuilder parallelTransition = flowBuilder.transition(transferIdStr,
                                String.format("%s_%s_%s", fromNodeId, toNodeId, i),
                                fromNodeIdStr, toNodeIdStr,
                                Transition.Type.NORMAL);

                        // Each branch copy gets its own GaiCondition carrying branch index i.
                        // transition stays null in this case, so the shared condition step after
                        // the branches does not touch these edges.
                        Condition gaiCondition = transfer.getCondition();
                        if (gaiCondition != null) {
                            if (gaiCondition.getConditionRows() != null) {
                                GaiCondition condition = new GaiCondition(context, gaiFlow, transfer, i);
                                parallelTransition.setCondition(condition);
                            }
                        }
                    }
                } else {
                    // Plain edges keep the transfer id as transition id; their endpoints may
                    // already have been rewritten to _loop_next or _loop_init above.
                    transition = flowBuilder.transition(String.valueOf(transfer.getId()),
                            String.format("%s_%s", fromNodeId, toNodeId),
                            fromNodeIdStr, toNodeIdStr,
                            Transition.Type.NORMAL);
                }
                // 这里生成条件。
                Condition gaiCondition = transfer.getCondition();
                // A condition is attached only when it has condition rows; a Condition without
                // rows leaves the edge unconditional. The -1 index marks evaluation outside a
                // parallel branch.
                if (transition != null && gaiCondition != null) {
                    if (gaiCondition.getConditionRows() != null) {
                        GaiCondition condition = new GaiCondition(context, gaiFlow, transfer, -1);
                        transition.setCondition(condition);
                    }
                }
            }
        }

        // The PROPERTY mode is stored on the built flow, so getParamMode can report it from any
        // execution of this flow.
        Flow flow = flowBuilder.end();
        flow.setAttribute(FlowAttribute.PARAM_MODE.name(), ParamMode.PROPERTY);

        return flow;
    }

    /**
     * Expands a parallel action into an AND-split init node, one async chain per branch, and an
     * AND-merge node. For action 12 with limit 2: 12_parallel_init -> 12_parallel_block_start_0 ->
     * parallel_12_0 -> 12_parallel_block_end_0 -> 12_parallel_merge, and the same with suffix 1. A
     * limit of 0 or less yields init and merge with no branches between them.
     */
    private static void buildParallelNode(Context context, kd.ai.gai.core.engine.flow.Flow gaiFlow, Action action, String nodeId, FlowBuilder flowBuilder, String nodeName, Map<Integer, List<Action>> blockInnerNodeIdActionListMap) {
        ParallelAction parallelAction = (ParallelAction) action;
        // 并行初始化节点
        List<Var> varList = parallelAction.getVarList();
        String parallelInitNodeId = String.format("%s_%s", nodeId, "parallel_init");
        NodeBuilder parallelInitNode = flowBuilder.node(parallelInitNodeId, String.format("%s_并行初始化", nodeName));
        parallelInitNode.andSplit();

        List<String> inputVarList = new ArrayList<>();
        List<String> outputVarList = new ArrayList<>();
        // Each block input var becomes a flow variable
        // <PARALLEL_BLOCK_INPUT_PREFIX>_<var>_<actionId>. The action id keeps names unique per
        // parallel action, and every name is listed as an input of each async branch.
        if (CollectionUtils.isNotEmpty(varList)) {
            for (Var var : varList) {
                // 作为并行参数的层级
                final String inputVarName = String.format("%s_%s_%s", Constant.ENGINE.PARALLEL_BLOCK_INPUT_PREFIX, var.getName(), action.getId());
                flowBuilder.variable(inputVarName, inputVarName, inputVarName, VarFieldType.toFlowDataType(var.getVarFieldType()));
                inputVarList.add(inputVarName);
            }
        }

        // 设置并行限制参数
        final String parallelLimitVar = String.format("%s_%s_%s", Constant.ENGINE.PARALLEL_BLOCK_INPUT_PREFIX, Constant.ENGINE.PARALLEL_LIMIT, action.getId());
        // The branch count and the parent's memory properties (typed STRING) are passed to the
        // branches as two further inputs with the same naming form.
        flowBuilder.variable(parallelLimitVar, parallelLimitVar, parallelLimitVar, VarFieldType.toFlowDataType(VarFieldType.INTEGER));
        inputVarList.add(parallelLimitVar);

        // 缓存父线程属性到子线程
        final String parentMemoryPropertiesVarName = String.format("%s_%s_%s", Constant.ENGINE.PARALLEL_BLOCK_INPUT_PREFIX, "parentMemoryProperties", action.getId());
        flowBuilder.variable(parentMemoryPropertiesVarName, parentMemoryPropertiesVarName, parentMemoryPropertiesVarName, VarFieldType.toFlowDataType(VarFieldType.STRING));
        inputVarList.add(parentMemoryPropertiesVarName);

        parallelInitNode.biz(new ParallelInitNodeApplication(context, gaiFlow, (ParallelAction) action));

        for (int i = 0; i < parallelAction.getParallelLimit(); i++) {
            String parallelBlockInitNodeId = String.format("%s_%s_%s", nodeId, NODEID_PARALLEL_BLOCK_START, i);
            String parallelBlockInitNodeName = String.format("%s_并行开始", nodeName);
            NodeBuilder parallelBlockInitNode = flowBuilder.node(parallelBlockInitNodeId, parallelBlockInitNodeName);
            // Every branch start gets the same input list and an empty output list, since nothing
            // is added to outputVarList in this method.
            parallelBlockInitNode.asyncBegin(GaiFlowTaskExecutor.INSTANCE.get(), inputVarList.stream().toArray(String[]::new), outputVarList.stream().toArray(String[]::new));
            // 设置初始化节点参数
            parallelBlockInitNode.biz(new ParallelBlockStartNodeApplication(context, gaiFlow, (ParallelAction) action, i));

            // 并行初始节点到并行初始化子线程
            String parallelInitTransferNodeId = String.format("%s_parallel_init_transfer_%s", nodeId, i);
            TransitionBuilder transition = flowBuilder.transition(parallelInitTransferNodeId, parallelInitTransferNodeId,
                    parallelInitNodeId, parallelBlockInitNodeId, Transition.Type.NORMAL);

            String parallelNodeId = String.format("parallel_%s_%s", nodeId, i);
            String parallelNodeName = String.format("parallel_%s_%s", nodeName, i);
            NodeBuilder nodeBuilder = flowBuilder.node(parallelNodeId, parallelNodeName);
            // The nine-argument overload declares the block's inner nodes through this branch
            // node's builder with branch index i. Edges between those inner nodes are added later
            // in buildFlowWithNodeProperty.
            buildParallelNode(context, gaiFlow, (ParallelAction) action, nodeId, flowBuilder, nodeName, blockInnerNodeIdActionListMap, nodeBuilder, i);

            transition = flowBuilder.transition(parallelBlockInitNodeId, parallelBlockInitNodeId,
                    parallelBlockInitNodeId, parallelNodeId, Transition.Type.NORMAL);

            String parallelBlockEndNodeId = String.format("%s_%s_%s", nodeId, NODEID_PARALLEL_BLOCK_END, i);
            String parallelBlockEndNodeName = String.format("%s_并行结束", nodeName);
            NodeBuilder parallelBlockEndNode = flowBuilder.node(parallelBlockEndNodeId, parallelBlockEndNodeName);
            // asyncEnd closes the branch that asyncBegin opened at the start node with the same
            // index.
            parallelBlockEndNode.asyncEnd();
            parallelBlockEndNode.biz(new ParallelBlockEndNodeApplication(context, gaiFlow, (ParallelAction) action, i));

            transition = flowBuilder.transition(parallelBlockEndNodeId, parallelBlockEndNodeId,
                    parallelNodeId, parallelBlockEndNodeId, Transition.Type.NORMAL);

        }


        // 并行合并节点
        String parallelMergeNodeId = String.format("%s_%s", nodeId, "parallel_merge");
        // The merge loop below rebuilds the end ids with the same format as the branch loop, so
        // the two loops must keep the same naming.
        NodeBuilder parallelMergeNode = flowBuilder.node(parallelMergeNodeId, String.format("%s_并行汇聚", nodeName));
        parallelMergeNode.biz(new ParallelMergeNodeApplication(context, gaiFlow, (ParallelAction) action));
        parallelMergeNode.andMerge();

        for (int i = 0; i < parallelAction.getParallelLimit(); i++) {
            String parallelBlockEndNodeId = String.format("%s_%s_%s", nodeId, NODEID_PARALLEL_BLOCK_END, i);
            // 子线程结束到并行合并节点
            String parallelMergeTransferNodeId = String.format("%s_parallel_merge_transfer_%s", nodeId, i);
            TransitionBuilder transition = flowBuilder.transition(parallelMergeTransferNodeId, parallelMergeTransferNodeId,
                    parallelBlockEndNodeId, parallelMergeNodeId, Transition.Type.NORMAL);
        }

    }

    /**
     * Collects transfer ids from the out-lists of start, each action in list order, and end. It
     * returns the unconditional transfers reversed, then the conditional ones in encounter order.
     * Example: start out [1] and action out [2 (conditional), 3] give [3, 1, 2]. A transfer in no
     * out-list is left out, and an id listed twice appears twice.
     */
    private static List<Transfer> resortTransfers(List<Transfer> transfers, Start start, List<Action> actionList, End end) {
        List<Transfer> resortTransferList = new ArrayList<>(10);
        // Transfers keyed by id; if two share an id, the later one wins.
        Map<Integer, Transfer> idTransferMap = transfers.stream()
                .collect(Collectors.toMap(Transfer::getId, Function.identity(), (key1, key2) -> key2));

        List<Integer> allTransferOutList = new ArrayList<>();
        List<Transfer> hasConditionTransferList = new ArrayList<>();
        List<Integer> startTransferOutList = start.getTransferOutList();
        if (startTransferOutList != null && !startTransferOutList.isEmpty()) {
            startTransferOutList.forEach(i -> {
                Transfer transfer = idTransferMap.get(i);
                if (transfer.getCondition() != null) {
                    hasConditionTransferList.add(transfer);
                } else {
                    allTransferOutList.add(i);
                }
            });
        }

        if (actionList != null && !actionList.isEmpty()) {
            actionList.forEach(action -> {
                List<Integer> transferOutList = action.getTransferOutList();
                if (transferOutList != null && !transferOutList.isEmpty()) {
                    transferOutList.forEach(i -> {
                        Transfer transfer = idTransferMap.get(i);
                        if (transfer.getCondition() != null) {
                            hasConditionTransferList.add(transfer);
                        } else {
                            allTransferOutList.add(i);
                        }
                    });
                }
            });
        }


        List<Integer> outTransferOutList = end.getTransferOutList();
        if (outTransferOutList != null && !outTransferOutList.isEmpty()) {
            outTransferOutList.forEach(i -> {
                Transfer transfer = idTransferMap.get(i);
                if (transfer.getCondition() != null) {
                    hasConditionTransferList.add(transfer);
                } else {
                    allTransferOutList.add(i);
                }
            });
        }

        // 逆序
        Collections.reverse(allTransferOutList);

        allTransferOutList.forEach(transferId -> {
            Transfer transfer = idTransferMap.get(transferId);
            if (transfer != null) {
                resortTransferList.add(transfer);
            }
        });

        // 带condition的放到后面去。
        if (!hasConditionTransferList.isEmpty()) {
            resortTransferList.addAll(hasConditionTransferList);
        }

        return resortTransferList;
    }

    /**
     * Turns loop action N into group N_loop_group with group-scoped vars loopIndex_N and
     * loopBreak_N. The group holds N_loop_init, each inner node and N_loop_next, wired as
     * N_loop_init -> N and N -> N_loop_next. The back edge and exits from N_loop_next are added in
     * buildFlowWithNodeProperty. The loop must have at least one inner node, because its list is
     * taken from the map.
     */
    private static void buildLoopNode(Context context, kd.ai.gai.core.engine.flow.Flow gaiFlow, LoopAction action, String nodeId, FlowBuilder flowBuilder, String nodeName, Map<Integer, List<Action>> blockInnerNodeIdActionListMap, NodeBuilder nodeBuilder) {
        List<Var> varList = action.getVarList();
        List<Action> blockInnerNodeActionList = blockInnerNodeIdActionListMap.get(action.getId());
        List<Integer> breakLoopNodeIdList = blockInnerNodeActionList.stream()
                .filter(subAction -> Short.parseShort(subAction.getType()) == ProcessNodeType.BreakLoop.getValue())
                .map(Node::getId).collect(Collectors.toList());
        // A loop must iterate over vars or contain a break-loop node; otherwise the build fails
        // with flowLoopNoBreakLoop.
        if ((varList == null || varList.isEmpty()) && breakLoopNodeIdList.isEmpty()) {
            throw new KDBizException(Errors.flowLoopNoBreakLoop(action.getName()));
        }

        // loopBreak_N must match the !loopBreak_N condition on the back edge. Keys containing
        // loopIndex are also the ones loadParentProperties turns into int.
        String loopBreakVar = String.format("%s_%s", "loopBreak", nodeId);
        String loopIndexVar = String.format("%s_%s", "loopIndex", nodeId);

        String loopInitNodeId = String.format("%s_%s", nodeId, "loop_init");
        NodeBuilder loopInitNode = flowBuilder.node(loopInitNodeId, String.format("%s_循环初始化", nodeName));
        String loopInitTransferNodeId = String.format("%s_loop_init_transfer", nodeId);
        TransitionBuilder transition = flowBuilder.transition(loopInitTransferNodeId, loopInitTransferNodeId, loopInitNodeId, nodeId, Transition.Type.NORMAL);

        // N_loop_init joins the group before any inner node, so it lies inside the boundary where
        // loopIndex_N and loopBreak_N are shared.
        GroupBuilder group = flowBuilder.group(String.format("%s_loop_group", nodeId), String.format("%s_循环体", nodeName));
        group.addMember(loopInitNodeId);
        // group定义的变量才会在group边界内共享，在Flow层定义变量是全局变量。
        group.variable(loopIndexVar, loopIndexVar, loopIndexVar, DataTypes.INTEGER);
        group.variable(loopBreakVar, loopBreakVar, loopBreakVar, DataTypes.BOOLEAN);

        loopInitNode.biz(new LoopInitNodeApplication(context, gaiFlow, action));

        // This is the same list as blockInnerNodeActionList, looked up again by the parsed string
        // id.
        List<Action> blockNodeActionList = blockInnerNodeIdActionListMap.get(Integer.parseInt(nodeId));
        List<Integer> blockStartNodeIdList = new ArrayList<>(10);
        List<BreakLoopAction> breakLoopActionList = new ArrayList<>(1);
        blockNodeActionList.forEach(nodeAction -> {
            String innerNodeId = String.valueOf(nodeAction.getId());
            String innerNOPNodeId = null;
            // Loop inner nodes keep their raw action id as node id, unlike parallel inner nodes,
            // which get a branch suffix.
            NodeBuilder innerNodeBuilder = nodeBuilder.node(innerNodeId, nodeAction.getName());
            ProcessNodeType innerNodeType = ProcessNodeType.valueOf(Integer.parseInt(nodeAction.getType()));
            // Loop bodies also accept SetVariable, BreakLoop and StartLoop. RecommendQuestion,
            // nested Loop and Parallel throw notSupportActionType. Inner nodes here use -1 as
            // parallel index.
            switch (innerNodeType) {
                case Llm:
                    innerNodeBuilder.biz(new PromptNodeApplication(context, gaiFlow, (LLMAction) nodeAction), new PromptNodeCallback());
                    break;
                case CusOption:
                    innerNodeBuilder.biz(new JavaActionNodeApplication(context, gaiFlow, (JavaPluginAction) nodeAction, -1));
                    break;
                case Message:
                    innerNodeBuilder.biz(new MessageNodeApplication(context, gaiFlow, (MessageAction) nodeAction, -1));
                    break;
                case AskUser:
                    innerNodeBuilder.biz(new AskUserNodeApplication(context, gaiFlow, (AskUserAction) nodeAction), new AskUserNodeCallback());
                    break;
                case Repo:
                    innerNodeBuilder.biz(new RepoNodeApplication(context, gaiFlow, (RepoAction) nodeAction, -1));
                    break;
                case RepoReply:
                    innerNodeBuilder.biz(new RepoReplyNodeApplication(context, gaiFlow, (RepoReplyAction) nodeAction, -1), new RepoReplyNodeCallback());
                    break;
                case Tool:
                    innerNodeBuilder.biz(new ToolNodeApplication(context, gaiFlow, (ToolAction) nodeAction, -1));
                    break;
                case Code:
                    innerNodeBuilder.biz(new CodeNodeApplication(context, gaiFlow, (CodeAction) nodeAction, -1));
                    break;
                case SetVariable:
                    innerNodeBuilder.biz(new SetVariableNodeApplication(context, gaiFlow, (SetVariableAction) nodeAction));
                    break;
                case BreakLoop:
                    innerNodeBuilder.biz(new BreakLoopNodeApplication(context, gaiFlow, (BreakLoopAction) nodeAction));
                    breakLoopActionList.add((BreakLoopAction) nodeAction);
                    break;
                case StartLoop:
                    innerNodeBuilder.biz(new StartLoopNodeApplication(context, gaiFlow, (StartLoopAction) nodeAction));
                    break;
                default:
                    throw new KDBizException(Errors.notSupportActionType(nodeAction.getClass().getName()));
            }

            group.addMember(innerNodeId);
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(innerNOPNodeId)) {
                group.addMember(innerNOPNodeId);
            }

            // An inner node with no incoming transfer is recorded in blockStartNodeIdList.
            if (nodeAction.getTransferInList() == null || nodeAction.getTransferInList().isEmpty()) {
                blockStartNodeIdList.add(nodeAction.getId());
            }
        });

        // Each break-loop node B gets a companion B_NOP declared through the loop's builder;
        // buildFlowWithNodeProperty adds an edge into it from every node that transfers to B.
        breakLoopActionList.forEach(breakLoopAction -> {
            String innerNOPNodeId = String.format("%s_%s", breakLoopAction.getId(), "NOP");
            NodeBuilder innerNodeBuilder = nodeBuilder.node(innerNOPNodeId, String.format("%s_空操作", breakLoopAction.getName()));
            innerNodeBuilder.biz(new NOPNodeApplication(context, gaiFlow, breakLoopAction));
        });

        // Edge N -> N_loop_next sends every pass of the loop node to the check node. The
        // !loopBreak_N condition on the back edge then chooses between another round and the exit
        // edges.
        String loopNextNodeId = String.format("%s_%s", nodeId, "loop_next");
        NodeBuilder loopNextNode = flowBuilder.node(loopNextNodeId, String.format("%s_循环判断", nodeName));
        loopNextNode.biz(new LoopNextNodeApplication(context, gaiFlow, action));
        String loopNextTransferNodeId = String.format("%s_loop_next_transfer", nodeId);
        transition = flowBuilder.transition(loopNextTransferNodeId, loopNextTransferNodeId, nodeId, loopNextNodeId, Transition.Type.NORMAL);

        group.addMember(loopNextNodeId);
    }

    /**
     * Declares one copy of each inner node of the parallel block for branch parallelIndex, named
     * parallel_sub_<actionId>_<index>; e.g. action 21 in branch 2 is parallel_sub_21_2. These are
     * the ids the transfer pass uses for per-branch edges. Every application gets the branch
     * index. LLM and RepoReply nodes get no callback here, unlike outside a block, and AskUser,
     * Tool and SetVariable are rejected.
     */
    private static void buildParallelNode(Context context, kd.ai.gai.core.engine.flow.Flow gaiFlow, ParallelAction action, String nodeId, FlowBuilder flowBuilder, String nodeName, Map<Integer, List<Action>> blockInnerNodeIdActionListMap, NodeBuilder nodeBuilder, int parallelIndex) {
        List<Action> blockInnerNodeActionList = blockInnerNodeIdActionListMap.get(Integer.parseInt(nodeId));
        blockInnerNodeActionList.forEach(nodeAction -> {
            String innerNodeId = String.format("parallel_sub_%s_%s", nodeAction.getId(), parallelIndex);
            String innerNodeName = nodeAction.getName();
            NodeBuilder innerNodeBuilder = nodeBuilder.node(innerNodeId, innerNodeName);
            ProcessNodeType innerNodeType = ProcessNodeType.valueOf(Integer.parseInt(nodeAction.getType()));
            switch (innerNodeType) {
                case Llm:
                    innerNodeBuilder.biz(new PromptNodeApplication(context, gaiFlow, (LLMAction) nodeAction, parallelIndex));
                    break;
                case CusOption:
                    innerNodeBuilder.biz(new JavaActionNodeApplication(context, gaiFlow, (JavaPluginAction) nodeAction, parallelIndex));
                    break;
                case Message:
                    innerNodeBuilder.biz(new MessageNodeApplication(context, gaiFlow, (MessageAction) nodeAction, parallelIndex));
                    break;
                case Repo:
                    innerNodeBuilder.biz(new RepoNodeApplication(context, gaiFlow, (RepoAction) nodeAction, parallelIndex));
                    break;
                case RepoReply:
                    innerNodeBuilder.biz(new RepoReplyNodeApplication(context, gaiFlow, (RepoReplyAction) nodeAction, parallelIndex));
                    break;
                case Code:
                    innerNodeBuilder.biz(new CodeNodeApplication(context, gaiFlow, (CodeAction) nodeAction, parallelIndex));
                    break;
                case StartParallel:
                    // 多分支选择
                    innerNodeBuilder.multiChoice();
                    innerNodeBuilder.biz(new StartParallelNodeApplication(context, gaiFlow, (StartParallelAction) nodeAction, parallelIndex));
                    break;
                default:
                    throw new KDBizException(Errors.notSupportActionType(nodeAction.getClass().getName()));
            }

            // A node with more than one incoming transfer is marked with smartMerge.
            if (nodeAction.getTransferInList() != null && nodeAction.getTransferInList().size() > 1) {
                innerNodeBuilder.smartMerge();
            }
        });
    }

    /**
     * Returns a new LinkedHashMap copy of execution memory in the memory's order, turning
     * whole-number doubles into long: 3.0 becomes 3L, while 3.5 and 1.0E10 (text not ending in .0)
     * stay Double. An ArrayList whose first element is a Double becomes List<Long> only when no
     * Double element in it is fractional. Other values are kept as they are.
     */
    public static Map<String, Object> getMemoryProperties(Execution e) {
        String doubleSuffix = ".0";
        Map<String, Object> properties = e.getMemory().getProperties();
        Map<String, Object> newProperties = new LinkedHashMap<>(properties.size());
        if (properties.isEmpty()) {
            return newProperties;
        }
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Double) {
                if (value.toString().endsWith(doubleSuffix)) {
                    value = (long) Double.parseDouble(value.toString());
                }
            } else if (value instanceof ArrayList) {
                boolean isIntegerArray = false;
                List<Object> objList = (List<Object>) value;
                // The label lets the check stop at the first fractional Double, leaving
                // isIntegerArray false.
                checkArray:
                if (!objList.isEmpty()) {
                    Object first = objList.get(0);
                    if (first instanceof Double) {
                        isIntegerArray = true;
                        for (Object obj : objList) {
                            if (obj instanceof Double && !obj.toString().endsWith(doubleSuffix)) {
                                isIntegerArray = false;
                                break checkArray;
                            }
                        }
                    }
                }

                if (isIntegerArray) {
                    // A JSON round trip turns e.g. [1.0, 2.0] into [1, 2] as Longs.
                    value = JSONArray.parseArray(JSONObject.toJSONString(value), Long.class);
                }
            }

            newProperties.put(entry.getKey(), value);
        }
        return newProperties;
    }

    /**
     * String view outside any parallel branch.
     */
    public static String getVarValue(Context context, String propertyName, Execution e) {
        return getVarValue(context, propertyName, e, -1);
    }

    /**
     * Reads as STRING, turns list and array results into JSON text and null into the empty string;
     * any other value is converted by string concatenation.
     */
    public static String getVarValue(Context context, String propertyName, Execution e, int parallelIndex) {
        Object varValue = getVarValue(context, propertyName, e, VarFieldType.STRING, parallelIndex);
        if (varValue instanceof List || varValue instanceof Object[]) {
            varValue = JSONObject.toJSONString(varValue);
        }

        return varValue != null ? varValue + "" : "";
    }

    /**
     * Removes every occurrence of both prefixes, e.g. VAR_TYPE_5.answer gives 5.answer, including
     * occurrences inside the var name.
     */
    public static String getPurePropertyName(String propertyName) {
        String purePropertyName = propertyName.replace("VAR_VALUE_", "")
                .replace("VAR_TYPE_", "");
        return purePropertyName;
    }

    public static Object getVarValue(Context context, String propertyName, Execution e, VarFieldType varFieldType) {
        return getVarValue(context, propertyName, e, varFieldType, -1);
    }

    /**
     * Resolves a key of form VAR_VALUE_<nodeId>.<var> against a normalised memory copy. Cases are
     * checked in order: chat history, session id, {{item}} (current array element), {{index}}
     * (current index), then a plain key. A dotted var not starting with system. is read as
     * <array>.<field> of the current element. parallelIndex -1 means the current index comes from
     * memory under <array>.{{index}}; any other value is the index itself.
     */
    public static Object getVarValue(Context context, String propertyName, Execution e, VarFieldType varFieldType, int parallelIndex) {
        Map<String, Object> outDataMap = getMemoryProperties(e);
        // Matched after prefix stripping, so both the VAR_VALUE_ and the VAR_TYPE_ key of node 0
        // hit these cases.
        if ("0.system.chat_history".equals(getPurePropertyName(propertyName))) {
            // 获取用户历史记录
            UserHistoryMessage[] userHistoryMessage = ChatHistoryService.getByChatSessionId(USER_HISTORY_COUNT, context.getChatSessionId());
            // Returns at most USER_HISTORY_COUNT messages as JSON. With no history, it falls back
            // to the user input (memory entry "VAR_VALUE_0.system.user_input"), or "" if that is absent.
            return userHistoryMessage.length > 0 ? JsonUtil.toJson(userHistoryMessage) : outDataMap.getOrDefault(getPropertyName(0, "system.user_input"), "") + "";
        } else if ("0.system.chat_sessionid".equals(getPurePropertyName(propertyName))) {
            return context.getChatSessionId();
        } else if (org.apache.commons.lang3.StringUtils.contains(propertyName, "{{item}}")) {
            // Example: VAR_VALUE_5.list.{{item}} gives node 5 and var list. The element is
            // list[index], where index is the number under VAR_VALUE_5.list.{{index}} (possibly
            // 2.0, hence the Double parse) unless a branch index is given. A missing or non-list
            // value leaves the list empty, so get throws IndexOutOfBoundsException.
            String outVarName = propertyName.replace("VAR_VALUE_", "").replace("VAR_TYPE_", "");
            outVarName = outVarName.replace(String.format(".%s", "{{item}}"), "");
            String[] split = outVarName.split("\\.", 2);
            int outNodeId = Integer.parseInt(split[0]);
            outVarName = split[1];

            Object value = outDataMap.get(getPropertyName(outNodeId, outVarName));
            List<Object> valueList = new ArrayList<>(1);
            if (value instanceof List) {
                valueList = (List<Object>) value;
            } else if (value instanceof Object[]) {
                Collections.addAll(valueList, (Object[]) value);
            }

            int loopIndex = parallelIndex;
            if (parallelIndex == -1) {
                String loopIndexVarName = String.format("%s.%s", outVarName, "{{index}}");
                loopIndex = (int) Double.parseDouble(outDataMap.get(getPropertyName(outNodeId, loopIndexVarName)).toString());
            }
            value = valueList.get(loopIndex);
            // INTEGER turns e.g. 4.0 into 4L; other types return the element unchanged.
            if (varFieldType == VarFieldType.INTEGER) {
                value = (long) Double.parseDouble(value.toString());
            }

            return value;
        } else if (org.apache.commons.lang3.StringUtils.contains(propertyName, "{{index}}")) {
            // Inside a parallel branch the branch index is the answer; otherwise it is the loop
            // index stored in memory.
            if (parallelIndex != -1) {
                return parallelIndex;
            } else {
                // 循环节点索引。
                return getVarLoopIndex(propertyName, outDataMap);
            }
        } else {
            // The exact key is read first. For a key like VAR_VALUE_5.items.name the value becomes
            // field name of items[index], e.g. index 1 over [{name:a},{name:b}] gives b. If the
            // array is missing or empty, value stays whatever is stored under VAR_VALUE_5.items.
            Object value = outDataMap.get(propertyName);
            String outVarName = propertyName.replace("VAR_VALUE_", "").replace("VAR_TYPE_", "");
            String[] split = outVarName.split("\\.", 2);
            int outNodeId = Integer.parseInt(split[0]);

            outVarName = split[1];
            if (!outVarName.startsWith("system.") && org.apache.commons.lang3.StringUtils.contains(outVarName, ".")) {
                // 取循环条目的值
                String[] loopVarArr = outVarName.split("\\.", 2);
                outVarName = loopVarArr[0];
                String itemKey = loopVarArr[1];

                value = outDataMap.get(getPropertyName(outNodeId, outVarName));
                int varLoopIndex = parallelIndex;
                if (parallelIndex == -1) {
                    String loopIndexVarName = String.format("%s.%s", outVarName, "{{index}}");
                    varLoopIndex = (int) Double.parseDouble(outDataMap.get(getPropertyName(outNodeId, loopIndexVarName)).toString());
                }

                List<Object> valueList = new ArrayList<>(1);
                if (value instanceof List) {
                    valueList = (List<Object>) value;
                } else if (value instanceof Object[]) {
                    Collections.addAll(valueList, (Object[]) value);
                }

                if (CollectionUtils.isNotEmpty(valueList)) {
                    JSONObject itemJo = JSONObject.parseObject(JSONObject.toJSONString(valueList.get(varLoopIndex)));
                    value = itemJo.get(itemKey);
                }
            }
            // INTEGER parses the value's text, so 2.0 becomes 2L and a null value throws. Array
            // types parse the text as JSON and give an empty list when ObjectUtils.isEmpty holds.
            // Any other type returns the raw value.
            if (varFieldType == VarFieldType.INTEGER) {
                return (long) Double.parseDouble(value.toString());
            } else if (varFieldType == VarFieldType.ARRAY_INTEGER) {
                return ObjectUtils.isEmpty(value) ? new ArrayList<>() : JSONObject.parseArray(value.toString(), Integer.class);
            } else if (varFieldType == VarFieldType.ARRAY_STRING) {
                return ObjectUtils.isEmpty(value) ? new ArrayList<>() : JSONObject.parseArray(value.toString(), String.class);
            } else if (varFieldType == VarFieldType.ARRAY_OBJECT) {
                return ObjectUtils.isEmpty(value) ? new ArrayList<>() : JSONObject.parseArray(value.toString(), JSONObject.class);
            } else {
                return value;
            }
        }
    }

    /**
     * Same conversion as the tail of getVarValue, but reads a flow variable by exact name with
     * e.get. Integer and String arrays are re-serialised to JSON before parsing, so stored lists
     * convert; ARRAY_OBJECT parses the value's toString, which must already be JSON text.
     */
    public static Object getFlowVarValue(String propertyName, Execution e, VarFieldType varFieldType) {
        Object value = e.get(propertyName);

        if (varFieldType == VarFieldType.INTEGER) {
            return (long) Double.parseDouble(value.toString());
        } else if (varFieldType == VarFieldType.ARRAY_INTEGER) {
            return ObjectUtils.isEmpty(value) ? new ArrayList<>() : JSONObject.parseArray(JSONObject.toJSONString(value), Integer.class);
        } else if (varFieldType == VarFieldType.ARRAY_STRING) {
            return ObjectUtils.isEmpty(value) ? new ArrayList<>() : JSONObject.parseArray(JSONObject.toJSONString(value), String.class);
        } else if (varFieldType == VarFieldType.ARRAY_OBJECT) {
            return ObjectUtils.isEmpty(value) ? new ArrayList<>() : JSONObject.parseArray(value.toString(), JSONObject.class);
        } else {
            return value;
        }
    }

    /**
     * Example: VAR_VALUE_5.list.{{index}} strips to 5.list, then reads memory key
     * VAR_VALUE_5.list.{{index}} and truncates it, so 2.0 gives 2. Rebuilding the key from its
     * parts also maps a VAR_TYPE_ key to its VAR_VALUE_ form. A missing key throws
     * NullPointerException.
     */
    private static int getVarLoopIndex(String propertyName, Map<String, Object> outDataMap) {
        String outVarName = propertyName.replace("VAR_VALUE_", "").replace("VAR_TYPE_", "");
        outVarName = outVarName.replace(String.format(".%s", "{{index}}"), "");
        String[] split = outVarName.split("\\.", 2);
        int outNodeId = Integer.parseInt(split[0]);
        outVarName = split[1];

        String loopIndexVarName = String.format("%s.%s", outVarName, "{{index}}");
        return (int) Double.parseDouble(outDataMap.get(getPropertyName(outNodeId, loopIndexVarName)).toString());
    }

    /**
     * Builds an action's string inputs from its inParamMap in mapping order, keyed by in-var name.
     * Each value is the chat history as JSON, the session id, or <outNodeId>.<outVarName> read
     * through getVarValue with the given branch index. A later mapping with the same in-var name
     * overwrites an earlier one. Unlike getVarValue, chat history here has no fallback to user
     * input.
     */
    public static Map<String, String> buildInputData(Context context, Action action, Execution e, int parallelIndex) {
        Map<String, String> data = new LinkedHashMap<>();
        if (action.getInParamMap() != null) {
            for (VarMapper varMapper : action.getInParamMap()) {
                if ("system.chat_history".equals(varMapper.getOutVarName())) {
                    // 获取用户历史记录
                    UserHistoryMessage[] userHistoryMessage = ChatHistoryService.getByChatSessionId(USER_HISTORY_COUNT, context.getChatSessionId());
                    data.put(varMapper.getInVarName(), JsonUtil.toJson(userHistoryMessage));
                } else if ("system.chat_sessionid".equals(varMapper.getOutVarName())) {
                    data.put(varMapper.getInVarName(), context.getChatSessionId());
                } else {
                    String outVarName = varMapper.getOutVarName();
                    // Example: out var user_input of node 0 is read from
                    // VAR_VALUE_0.system.user_input.
                    if ("user_input".equals(outVarName)) {
                        // 兼容性，允许不写 system.
                        outVarName = "system.user_input";
                    }
                    String varValue = getVarValue(context, getPropertyName(varMapper.getOutNodeId(), outVarName), e, parallelIndex);
                    data.put(varMapper.getInVarName(), varValue);
                }
            }
        } else {
            log.warn("action {} 没有配置输入参数的值映射关系。", action.getId());
        }

        // PAGE_ID and ROOT_PAGE_ID are put last, so they override in-params of the same names, and
        // they are added even when no mapping exists.
        if (action instanceof JavaPluginAction) {
            data.put("PAGE_ID", context.getBizPageId());
            data.put("ROOT_PAGE_ID", context.getRootPageId());
        }

        return data;
    }

    public static List<MsgNodeMessage.MessageElement> toMessages(Context context, List<Var> vars, List<VarMapper> mapperList, Action action, Execution e) {
        return toMessages(context, vars, mapperList, action, e, -1);
    }

    /**
     * Builds one message element per var in var order and writes each value to memory under the
     * action's own node, so later nodes can reference it. Input vars use their literal value;
     * others use the mapper whose in-var name equals the var name. A var with no mapper still
     * yields an element with a type but no value, and nothing is written for it.
     */
    public static List<MsgNodeMessage.MessageElement> toMessages(Context context, List<Var> vars, List<VarMapper> mapperList, Action action, Execution e, int parallelIndex) {
        List<MsgNodeMessage.MessageElement> elementList = new ArrayList<>();
        if (vars != null) {
            // Mappers keyed by in-var name; for duplicates the last one wins, and a null list
            // gives an empty map.
            Map<String, VarMapper> mapperMap = Optional.ofNullable(mapperList)
                    .map(map -> map.stream()
                            .collect(Collectors.toMap(VarMapper::getInVarName, Function.identity(), (key1, key2) -> key2)))
                    .orElseGet(HashMap::new);
            for (Var var : vars) {
                MsgNodeMessage.MessageElement messageElement = new MsgNodeMessage.MessageElement();
                elementList.add(messageElement);
                messageElement.setType(var.getType());

                if (var.isInput()) {
                    messageElement.setValue(var.getValue());
                    setNodeProperty(e, action.getId(), var.getName(), var.getValue());
                } else {
                    VarMapper varMapper = mapperMap.get(var.getName());
                    if (varMapper != null) {
                        if ("system.chat_history".equals(varMapper.getOutVarName())) {
                            // 获取用户历史记录
                            UserHistoryMessage[] userHistoryMessage = ChatHistoryService.getByChatSessionId(USER_HISTORY_COUNT, context.getChatSessionId());
                            messageElement.setValue(JsonUtil.toJson(userHistoryMessage));
                            setNodeProperty(e, action.getId(), var.getName(), JsonUtil.toJson(userHistoryMessage));
                        } else if ("system.chat_sessionid".equals(varMapper.getOutVarName())) {
                            messageElement.setValue(context.getChatSessionId());
                            setNodeProperty(e, action.getId(), var.getName(), context.getChatSessionId());
                        } else {
                            if (varMapper.getInVarName().equals(var.getName())) {
                                String outVarName = varMapper.getOutVarName();
                                Object varValue = getVarValue(context, getPropertyName(varMapper.getOutNodeId(), outVarName), e, parallelIndex);
                                // The value is fetched as a string, so memory receives the same
                                // text (JSON for lists, empty for null) as the message.
                                messageElement.setValue(varValue + "");
                                setNodeProperty(e, action.getId(), var.getName(), varValue);
                            }
                        }
                    }
                }
            }
        }
        return elementList;
    }

    /**
     * Central key format for node values in memory: node 5, var answer gives VAR_VALUE_5.answer.
     * getPropertyTypeName gives VAR_TYPE_5.answer, which holds the condition value type of that
     * var.
     */
    public static String getPropertyName(int nodeId, String varName) {
        return String.format("%s%s.%s", "VAR_VALUE_", nodeId, varName);
    }

    public static String getPropertyTypeName(int nodeId, String varName) {
        return String.format("%s%s.%s", "VAR_TYPE_", nodeId, varName);
    }

    /**
     * Copies the parent execution's normalised memory into this execution, overwriting keys of the
     * same name. Numeric values under keys containing loopIndex or .{{index}} are stored as int,
     * so a parent 3.0 or 3L becomes 3. The execution must have a parent.
     */
    public static void loadParentProperties(Execution e) {
        Execution parentExecution = e.getParent();


        Map<String, ?> properties = getMemoryProperties(parentExecution);
        if (!properties.isEmpty()) {
            DataArea memory = e.getMemory();
            for (Map.Entry<String, ?> entry : properties.entrySet()) {
                String key = entry.getKey();
                if (org.apache.commons.lang3.StringUtils.containsAny(key, "loopIndex", String.format(".%s", "{{index}}"))
                        && entry.getValue() instanceof Number) {
                    memory.setProperty(key, (int) Double.parseDouble(entry.getValue().toString()));
                } else {
                    memory.setProperty(key, entry.getValue());
                }

            }
        }
    }

    /**
     * Writes under VAR_VALUE_<nodeId>.<varName>, the key that getVarValue and getNodeProperty
     * read.
     */
    public static void setNodeProperty(Execution execution, int nodeId, String varName, Object varValue) {
        DataArea memory = execution.getMemory();
        memory.setProperty(getPropertyName(nodeId, varName), varValue);
    }

    /**
     * Prefixes each key with the node, e.g. {answer: x} for node 5 writes VAR_VALUE_5.answer. Null
     * or empty data writes nothing.
     */
    public static void setNodeProperties(Execution execution, int nodeId, Map<String, ?> data) {
        if (data != null && !data.isEmpty()) {
            DataArea memory = execution.getMemory();
            for (Map.Entry<String, ?> entry : data.entrySet()) {
                memory.setProperty(getPropertyName(nodeId, entry.getKey()), entry.getValue());
            }
        }
    }

    /**
     * Unlike setNodeProperties, keys are written unchanged, so data must already hold full
     * property keys such as those returned by getMemoryProperties.
     */
    public static void copyNodeProperties(Execution execution, Map<String, ?> data) {
        if (data != null && !data.isEmpty()) {
            DataArea memory = execution.getMemory();
            for (Map.Entry<String, ?> entry : data.entrySet()) {
                memory.setProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    public static Object getNodeProperty(Execution execution, int nodeId, String varName) {
        return execution.getMemory().getProperty(getPropertyName(nodeId, varName));
    }

    /**
     * The stored value is cast, so a non-String value throws ClassCastException; a missing value
     * gives the empty string.
     */
    public static String getNodePropertyStr(Execution execution, int nodeId, String varName) {
        Object value = execution.getMemory().getProperty(getPropertyName(nodeId, varName));
        return value != null ? (String) value : "";
    }

    /**
     * Decides how a condition compares a node var. {{index}} vars are DECIMAL. {{item}} vars take
     * the item type of the matching array var of a loop or parallel node (DECIMAL for integer
     * items, else TEXT). Other vars use the enum stored under VAR_TYPE_<nodeId>.<var>, read back
     * as its name and parsed with valueOf, or TEXT when none was stored.
     */
    public static Condition.ValueType getNodePropertyValueType(Context context, kd.ai.gai.core.engine.flow.Flow gaiFlow, Execution execution, int nodeId, String varName, int parallelIndex) {
        if (varName.contains("{{index}}")) {
            return Condition.ValueType.DECIMAL;
        } else if (varName.contains("{{item}}")) {
            Action action = gaiFlow.findActionById(nodeId);
            if (action.isLoopBlockNode()) {
                return getArrayItemValueType(varName, ((LoopAction) action).getVarList());
            } else if (action.isParallelBlockNode()) {
                return getArrayItemValueType(varName, ((ParallelAction) action).getVarList());
            } else {
                return Condition.ValueType.TEXT;
            }
        } else {
            String value = FlowUtils.getVarValue(context, getPropertyTypeName(nodeId, varName), execution, parallelIndex);
            return org.apache.commons.lang3.StringUtils.isNotEmpty(value) ? Condition.ValueType.valueOf(value) : Condition.ValueType.TEXT;
        }

    }

    /**
     * The array var name is the part of varName before the first dot, e.g. list.{{item}} looks up
     * list. An unknown var gives TEXT; a matched var must have an item field type.
     */
    private static Condition.ValueType getArrayItemValueType(String varName, List<Var> varList) {
        Map<String, Var> varMap = varList != null ? varList.stream()
                .collect(Collectors.toMap(Var::getName, Function.identity(), (key1, key2) -> key2))
                : Collections.emptyMap();

        Var var = varMap.get(varName.split("\\.", 2)[0]);
        if (var != null) {
            VarFieldType itemVarFieldType = var.getItemVarFieldType();
            if (itemVarFieldType.getType().equals(VarFieldType.INTEGER.getType())) {
                return Condition.ValueType.DECIMAL;
            }
        }
        return Condition.ValueType.TEXT;
    }


    /**
     * Stores DECIMAL for INTEGER fields and TEXT for every other type, as the enum itself, which
     * getNodePropertyValueType later reads back by name.
     */
    public static void setNodePropertyConditionVarType(Execution execution, int nodeId, String varName, String varType) {
        DataArea memory = execution.getMemory();
        Condition.ValueType conditionVarType = Condition.ValueType.TEXT;
        VarFieldType varFieldType = VarFieldType.parse(varType);
        if (varFieldType == VarFieldType.INTEGER) {
            conditionVarType = Condition.ValueType.DECIMAL;
        }
        memory.setProperty(getPropertyTypeName(nodeId, varName), conditionVarType);
    }

    /**
     * Restores the cached runtime of the flow, injects params into its last execution and signals
     * that execution to continue. When an async branch fails, throwSuppressedException rethrows
     * the first suppressed cause.
     */
    private static void signalFlow(String chatSessionId, long flowId, Object params) {
        FlowRuntime runtime = FlowCacheData.getRuntime(chatSessionId, flowId);
        if (runtime == null) {
            throw new KDBizException(Errors.flowInstanceNotExisted(flowId));
        }

        // The same execution id is used for inject and signal, so params reach exactly the
        // execution being signalled.
        String lastExecutionId = runtime.getLastExecution().getId();
        try {
            runtime.inject(lastExecutionId, params);
            runtime.signal(lastExecutionId);
        } catch (AsyncThreadsFailedException ex) {
            log.error("异步分支线程发生异常", ex);
            throwSuppressedException(ex);
        } finally {
            // Runs on success and on failure, so the cached runtime always reflects the state
            // reached. A closed runtime's "<flowId>_FLOW_RUNTIME_DOC" entry is removed.
            if (runtime.isClosed()) {
                FlowCacheData.clearCache(chatSessionId, String.format("%s_%s", flowId, "FLOW_RUNTIME_DOC"));
            } else {
                FlowCacheData.putRuntimeDoc(chatSessionId, flowId, runtime);
            }
        }
    }

    /**
     * Runs signalFlow inside FlowRuntimeLock.invokeWithLock for this session and flow, the same
     * lock that startFlow, resume and resumeFromDebug use.
     */
    public static void signal(String chatSessionId, long flowId, Object params) {
        FlowRuntimeLock.invokeWithLock(chatSessionId, flowId, () -> {
            signalFlow(chatSessionId, flowId, params);
        });
    }

    /**
     * Same restore, run and store cycle as signalFlow, but it calls resume without injecting any
     * data.
     */
    private static void resumeFlow(String chatSessionId, long flowId) {
        FlowRuntime runtime = FlowCacheData.getRuntime(chatSessionId, flowId);
        if (runtime == null) {
            throw new KDBizException(Errors.flowInstanceNotExisted(flowId));
        }

        try {
            runtime.resume();
        } catch (AsyncThreadsFailedException ex) {
            log.error("异步分支线程发生异常", ex);
            throwSuppressedException(ex);
        } finally {
            if (runtime.isClosed()) {
                FlowCacheData.clearCache(chatSessionId, String.format("%s_%s", flowId, "FLOW_RUNTIME_DOC"));
            } else {
                FlowCacheData.putRuntimeDoc(chatSessionId, flowId, runtime);
            }
        }
    }

    public static void resume(String chatSessionId, long flowId) {
        FlowRuntimeLock.invokeWithLock(chatSessionId, flowId, () -> {
            resumeFlow(chatSessionId, flowId);
        });
    }

    /**
     * The debug info is taken from params under VAR_VALUE_0.debug_info and written to node 0 of
     * the last execution. A missing entry writes null, and a non-String value throws
     * ClassCastException.
     */
    private static void resumeFlowFromDebug(String chatSessionId, long flowId, Map<String, Object> params) {
        FlowRuntime runtime = FlowCacheData.getRuntime(chatSessionId, flowId);
        if (runtime == null) {
            throw new KDBizException(Errors.flowInstanceNotExisted(flowId));
        }

        String debugInfo = (String) params.get(FlowUtils.getPropertyName(0, "debug_info"));
        setNodeProperty(runtime.getLastExecution(), 0, "debug_info", debugInfo);
        // resumeFlow restores the runtime from the cache again, so the changed one is put back first.
        FlowCacheData.putRuntimeDoc(chatSessionId, flowId, runtime);
        resumeFlow(chatSessionId, flowId);
    }

    /**
     * The lock covers both the store and the resume, because resumeFlowFromDebug calls resumeFlow
     * directly rather than resume.
     */
    public static void resumeFromDebug(String chatSessionId, long flowId, Map<String, Object> params) {
        FlowRuntimeLock.invokeWithLock(chatSessionId, flowId, () -> {
            resumeFlowFromDebug(chatSessionId, flowId, params);
        });
    }

    /**
     * Suspends the given runtime directly, without taking FlowRuntimeLock or updating
     * FlowCacheData.
     */
    public static void suspend(String chatSessionId, long flowId, FlowRuntime runtime) {
        runtime.suspend();
    }

    /**
     * Applies only to non-PROPERTY flows, with the mode resolved as in buildFlow. Every in-param
     * without a start input definition of the same name is added to the start node under group
     * system, as a public constant string parameter holding the in-param value. Duplicate names
     * among the start inputs make toMap throw IllegalStateException.
     */
    private static void addExtendParamDefinitions(kd.ai.gai.core.engine.flow.Flow gaiFlow, Map<String, String> inParams) {
        String flowParamMode = gaiFlow.getParamMode();
        ParamMode paramMode;
        if (StringUtils.isEmpty(flowParamMode)) {
            paramMode = ParamMode.PROPERTY;
        } else {
            paramMode = ParamMode.valueOf(flowParamMode);
        }
        if (paramMode == ParamMode.PROPERTY) {
            return;
        }
        Start start = gaiFlow.getStart();
        List<ParamDefinition> paramDefs = start.getInputParams();
        Map<String, ParamDefinition> paramDefMap = paramDefs.stream()
                .collect(Collectors.toMap(ParamDefinition::getName, Function.identity()));
        for (Map.Entry<String, String> entry : inParams.entrySet()) {
            String paramName = entry.getKey();
            if (paramDefMap.containsKey(paramName)) {
                continue;
            }
            BasicParamDefinition paramDefinition = ParamDefinitionBuilder.string(paramName)
                    .constant(entry.getValue())
                    .asBoth()
                    .makePublic()
                    .build();
            start.addParam("system", paramDefinition);
        }
    }

    /**
     * Clears the flowCancelled flag read by isStopped and reports an OK feedback event. It then
     * adds attachment ids and plain user input to the in-params, and only after that creates the
     * definition, passing addExtendParamDefinitions as the action to apply to it. Execution runs
     * under the lock for this session and flow.
     */
    public static Result startFlow(Context context, StartFlowMessage message) {
        FlowCacheData.clearCache(context.getChatSessionId(), "flowCancelled");
        // 反馈事件触发
        IUserFeedbackService.create().reportUserFeedback(new UserFeedbackEventParams(
                context.getSlideenv(),
                context.getChatTraceId(),
                context.getTraceId(),
                UserFeedbackTypeEnum.OK.getId(),
                KDDateUtils.now().getTime() //操作时间
        ));
        // A null in-param map is replaced by a new one and set back on the message, so executeFlow
        // serialises the added system entries with it.
        Map<String, String> inParams = message.getInParams() != null ? message.getInParams() : new HashMap<>();
        extractUserAttachments(inParams, message.getUserInput());
        message.setInParams(inParams);
        // system参数转换为参数列表
        Consumer<kd.ai.gai.core.engine.flow.Flow> beforeFlowCacheAction = flowDef -> addExtendParamDefinitions(flowDef, inParams);
        kd.ai.gai.core.engine.flow.Flow gaiFlow = FlowCacheData.createFlow(message.getChatSessionId(), message.getProcessId(), beforeFlowCacheAction);
        return FlowRuntimeLock.invokeWithLock(context.getChatSessionId(), gaiFlow.getId(), () -> {
            return executeFlow(context, message, gaiFlow);
        });
    }

    /**
     * Builds a new engine flow from the definition on each call, starts a trace, and runs a new
     * runtime in DEBUG profile with the whole message as JSON input. A runtime that is not closed
     * afterwards is cached for later signal or resume. The Result is OK and carries the trace id
     * from the app cache.
     */
    private static Result executeFlow(Context context, StartFlowMessage message, kd.ai.gai.core.engine.flow.Flow gaiFlow) {
        Object[] inArgs = new Object[]{JSONObject.toJSONString(message)};
        Flow flow = FlowUtils.buildFlow(context, gaiFlow);
        TraceUtil.startFlow(context, gaiFlow, message.getProcessId());

        // trace 需要上下文的 chatSessionId
        IAppCache appCache = EngineCache.getAppCache(context.getChatSessionId());
        // Read after TraceUtil.startFlow, from the app cache of this chat session.
        String traceId = (String) appCache.get(TraceUtil.flowTraceKey(gaiFlow.getId()), String.class);

        //打印flow可视化运行定义
        log.info("--------flow.dumpDiagram--------\n{}", flow.dumpDiagram());
        //创建运行时实例
        FlowRuntime runtime = flow.newInstance();
        runtime.setProfile(Profile.DEBUG);
        try {
            runtime.execute(inArgs);
        } catch (AsyncThreadsFailedException ex) {
            // The cache put comes after this try, so when a branch fails the runtime is not
            // stored, unlike in signalFlow and resumeFlow.
            log.error("异步分支线程发生异常", ex);
            throwSuppressedException(ex);
        }
        if (!runtime.isClosed()) {
            FlowCacheData.putRuntimeDoc(context.getChatSessionId(), gaiFlow.getId(), runtime);
        }
        Result result = new Result(Errors.OK);
        result.setTraceId(traceId);
        return result;
    }

    /**
     * Unwraps an async branch failure and never returns normally. With no suppressed causes the
     * original exception is rethrown. Otherwise only the first suppressed cause is thrown: as is
     * for either KDException type, wrapped in RuntimeException for anything else, e.g. a checked
     * exception. Further suppressed causes are not thrown.
     */
    private static void throwSuppressedException(AsyncThreadsFailedException ex) {
        Throwable[] throwables = ex.getSuppressed();
        if (throwables == null || throwables.length == 0) {
            throw ex;
        }
        Throwable throwable = throwables[0];
        if (throwable instanceof KDException) {
            throw (KDException) throwable;
        } else if (throwable instanceof kd.ai.gai.exception.KDException) {
            throw (kd.ai.gai.exception.KDException) throwable;
        } else {
            throw new RuntimeException(throwable);
        }
    }

    /**
     * Writes three system in-params, overwriting existing entries. Attachment primary keys and
     * file ids found in the user input are each joined with commas, giving the empty string when
     * there are none. The input with annotation tags removed is stored, with null becoming empty.
     */
    public static void extractUserAttachments(Map<String, String> inParams, String userInput) {
        String plainUserInput = AnnotationService.clearTags(userInput);
        List<String> fileIdList = AnnotationService.parseCosmicFile(userInput);
        List<Long> userAttachmentIdList = FileService.queryAttPkIdList(fileIdList);
        String userAttachmentIds = org.apache.commons.lang3.StringUtils.join(userAttachmentIdList, ",");
        String userGaiAttachmentIds = org.apache.commons.lang3.StringUtils.join(fileIdList, ",");
        inParams.put("system.user_attachments", userAttachmentIds);
        inParams.put("system.user_gai_attachments_id", userGaiAttachmentIds);
        inParams.put("system.user_input", org.apache.commons.lang3.StringUtils.defaultString(plainUserInput));
    }

    /**
     * Returns the start node's system.user_input as text, or the empty string when unset.
     */
    public static String getUserInput(Context context, kd.ai.gai.core.engine.flow.Flow flow, Execution e) {
        return getVarValue(context, getPropertyName(flow.getStart().getId(), "system.user_input"), e);
    }

    /**
     * 将代码中的 {{inVarName}} 占位符替换为单引号包裹并转义后的变量值。
     */
    public static String fillCode(String code, String inVarName, String varValue) {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again. Example: a'b\c becomes a\'b\\c and is inserted as 'a\'b\\c'. Every
        // occurrence of the placeholder is replaced; a null value is inserted as 'null'.
        varValue = org.apache.commons.lang3.StringUtils.replace(varValue, "\\", "\\\\");
        varValue = org.apache.commons.lang3.StringUtils.replace(varValue, "'", "\\'");
        String varTempate = String.format("{{%s}}", inVarName);
        return org.apache.commons.lang3.StringUtils.replace(code, varTempate, String.format("'%s'", varValue));
    }

    /**
     * An empty flow id is sent as 0; a non-numeric one throws NumberFormatException.
     */
    public static void stopChat(Context context, String taskId, String flowId) {
        StopStreamMessage stopStreamMessage = new StopStreamMessage();
        stopStreamMessage.setTaskId(taskId);
        stopStreamMessage.setFlowId(StringUtils.isEmpty(flowId) ? 0L : Long.parseLong(flowId));
        HandlerFactory.runHandler(context, stopStreamMessage);
    }

    /**
     * Reads the attribute set at the end of buildFlowWithNodeProperty; a flow without it is
     * treated as PROPERTY.
     */
    public static ParamMode getParamMode(Execution e) {
        Object value = e.getDefine().getFlow().getAttribute(FlowAttribute.PARAM_MODE.name());
        if (value == null) {
            return ParamMode.PROPERTY;
        } else {
            return (ParamMode) value;
        }
    }

    /**
     * True only when the cached flowCancelled text parses as true, ignoring case; a missing value
     * or any other text means not stopped. startFlow clears this value on each start.
     */
    public static boolean isStopped(String chatSessionId) {
        String cache = FlowCacheData.getCache(chatSessionId, "flowCancelled");
        log.info("isStopped:{}", cache);
        return Boolean.parseBoolean(cache);
    }

}
