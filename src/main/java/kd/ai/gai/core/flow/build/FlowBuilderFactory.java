/*
 * Turns a configured GAI flow definition into an executable engine Flow. build declares one string
 * input variable and then adds nodes through NodeBuilderFactory: first the start node, then every
 * action not flagged as a block inner node, then the end node. Transitions are created after all
 * nodes exist, since they refer to nodes by their id strings. The transfers are reordered first by
 * resortTransfers, and an init-variable listener is then attached to every node builder under the
 * root. The finished Flow carries the source definition and the VARIABLE parameter mode as
 * attributes, and any exception inside the try block is logged and rethrown as a flow build error.
 */
package kd.ai.gai.core.flow.build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.flow.build.attribute.FlowAttribute;
import kd.ai.gai.core.flow.condition.GaiCondition;
import kd.ai.gai.core.flow.listener.InitVariableListener;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.FC;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowBuilder;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.TransitionBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FlowBuilderFactory {
    private final static Log logger = LogFactory.getLog(FlowBuilderFactory.class);

    public static Flow build(Context context, kd.ai.gai.core.engine.flow.Flow gaiFlow) {
        // This check sits outside the try block, so a missing flow surfaces as the
        // flow-not-existed error rather than being wrapped as a build error.
        if (gaiFlow == null) {
            logger.error("chatSessionId【{}】流程为空。 ", context.getChatSessionId());
            throw new KDBizException(Errors.flowNotExistedError(context.getChatSessionId()));
        }

        try {
            // The engine flow id is the definition's numeric id as a string, and its name is the
            // definition's name.
            FlowBuilder flowBuilder = FC.getFactory().newInstance(String.valueOf(gaiFlow.getId()), gaiFlow.getName());
            String startFlowMessage = "startFlowMessage";
            // The same literal serves as the variable id, name and first text argument; addInput
            // then registers it as the flow's input.
            flowBuilder.variable(startFlowMessage, startFlowMessage, "输入参数", FlowUtils.toDataType(VarFieldType.STRING.getType()));
            flowBuilder.addInput(startFlowMessage);

            // 开始节点
            NodeBuilderFactory.buildNode(flowBuilder, context, gaiFlow, gaiFlow.getStart());
            // 用户节点
            buildActions(flowBuilder, context, gaiFlow);
            // 结束节点
            NodeBuilderFactory.buildNode(flowBuilder, context, gaiFlow, gaiFlow.getEnd());
            // 连接
            buildTransfers(flowBuilder, context, gaiFlow);
            // 子节点初始化变量
            setInitNodeVariableListener(flowBuilder.getRootBuilder());

            // Attributes are set on the built Flow after end(), not on the builder.
            Flow flow = flowBuilder.end();
            // 设置流程配置
            flow.setAttribute(FlowAttribute.GAI_FLOW.name(), gaiFlow);
            // 设置参数模式
            flow.setAttribute(FlowAttribute.PARAM_MODE.name(), ParamMode.VARIABLE);

            return flow;
        } catch (Exception ex) {
            logger.error("流程解析构建发生异常", ex);
            // A KDBizException raised by NodeBuilderFactory for a single node is caught here too
            // and wrapped again with the flow build error.
            throw new KDBizException(ex, Errors.flowBuildError(ex.getMessage()));
        }
    }

    /**
     * Recursive depth-first walk that starts at the root builder, so the root and every nested
     * child at any depth each get their own InitVariableListener for ON_CREATED.
     */
    private static void setInitNodeVariableListener(NodeBuilder nodeBuilder) {
        nodeBuilder.listener(Event.ON_CREATED, new InitVariableListener());

        NodeBuilder[] nodeChildren = nodeBuilder.children();
        for (NodeBuilder nodeChild : nodeChildren) {
            setInitNodeVariableListener(nodeChild);
        }
    }

    /**
     * 添加所有不在子流程内部的动作节点
     */
    private static void buildActions(FlowBuilder flowBuilder, Context context, kd.ai.gai.core.engine.flow.Flow gaiFlow) {
        // 动作节点配置
        List<Action> gaiFlowActions = gaiFlow.getActions();
        // Actions inside a block are skipped here, so only top-level actions are added directly
        // under the flow builder.
        for (Action action : gaiFlowActions) {
            // 如果当前节点是子节点（循环内的节点），不再添加
            if (!action.isBlockInnerNode()) {
                NodeBuilderFactory.buildNode(flowBuilder, context, gaiFlow, action);
            }
        }
    }


    /**
     * 连接执行流程
     */
    private static void buildTransfers(FlowBuilder flowBuilder, Context context, kd.ai.gai.core.engine.flow.Flow gaiFlow) {
        // 连接关系配置
        List<Transfer> transfers = gaiFlow.getTransfers();
        // The action list is passed on only so resortTransfers can collect each action's outgoing
        // transfer ids.
        List<Action> actionList = gaiFlow.getActions();

        // 将有条件的连接放在最后
        List<Transfer> resortTransferList = resortTransfers(transfers, gaiFlow.getStart(), actionList, gaiFlow.getEnd());


        // 按排序后的连接关系创建转换
        for (Transfer transfer : resortTransferList) {
            int fromNodeId = transfer.getFromNodeId();
            int toNodeId = transfer.getToNodeId();

            // Every transition is NORMAL; its id is the transfer id and its name joins the two
            // node ids, for example from 3 to 7 gives "3_7".
            TransitionBuilder transition = flowBuilder.transition(String.valueOf(transfer.getId()),
                    String.format("%s_%s", fromNodeId, toNodeId), String.valueOf(fromNodeId), String.valueOf(toNodeId),
                    Transition.Type.NORMAL);

            Condition gaiCondition = transfer.getCondition();
            // A transfer with no condition, or with a condition that has no rows, stays an
            // unconditional transition.
            if (transition == null || gaiCondition == null || gaiCondition.getConditionRows() == null) {
                continue;
            }

            // The condition is evaluated through GaiCondition with the context, flow and transfer
            // captured at build time.
            transition.setCondition(new GaiCondition(context, gaiFlow, transfer, -1));
        }
    }

    /**
     * 将所有有条件的连接放在最后
     */
    private static List<Transfer> resortTransfers(List<Transfer> transfers, Start start, List<Action> actionList, End end) {
        // Output order: unconditional transfers in reverse of their collection order (start, then
        // actions in list order, then end), followed by conditional ones in collection order. The
        // map keeps the later transfer when two share an id.
        List<Transfer> resortTransferList = new ArrayList<>(10);
        // Key: transferId; Value: Transfer
        Map<Integer, Transfer> idTransferMap = transfers.stream()
                .collect(Collectors.toMap(Transfer::getId, Function.identity(), (key1, key2) -> key2));
        // Collects ids of transfers whose condition is null; a transfer with a non-null condition
        // goes to hasConditionTransferList, even if its condition has no rows.
        List<Integer> allTransferOutList = new ArrayList<>();
        List<Transfer> hasConditionTransferList = new ArrayList<>();

        // start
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

        // actions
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

        // end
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

        // 倒序排列无条件的连接
        Collections.reverse(allTransferOutList);
        // Example: start out [1], one action out [2 with condition, 3], end out none;
        // unconditional ids [1, 3] become [3, 1] and the result is [3, 1, 2].
        allTransferOutList.forEach(transferId -> {
            Transfer transfer = idTransferMap.get(transferId);
            // Ids with no matching transfer in the map are dropped from the result.
            if (transfer != null) {
                resortTransferList.add(transfer);
            }

        });

        // 有条件的连接补充到末尾
        if (!hasConditionTransferList.isEmpty()) {
            resortTransferList.addAll(hasConditionTransferList);
        }

        return resortTransferList;
    }
}
