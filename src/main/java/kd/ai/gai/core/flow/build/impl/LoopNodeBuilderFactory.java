/*
 * Builds a loop node whose inner flow has a start node, a set-variable node, the loop body block
 * and an end node. The transitions let the set-variable node either enter the body or finish,
 * depending on the loop break flag variable. buildNode first rejects a loop that has neither an
 * array parameter to iterate nor a BreakLoop child. It then binds LoopNodeApplicationImpl, creates
 * the loopIndex and loopBreakFlag variables and builds the body. The public static helpers derive
 * each inner node id from the loop action id alone.
 */
package kd.ai.gai.core.flow.build.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.biz.application.LoopNodeApplicationImpl;
import kd.ai.gai.core.flow.build.INodeBuilderFactory;
import kd.ai.gai.core.flow.build.NodeBuilderFactory;
import kd.ai.gai.core.flow.build.NodeVariableItem;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.BlockBuilder;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.plugin.Listener;
import kd.ai.gai.flow.flow.core.plugin.ext.ScriptCondition;
import kd.bos.exception.KDBizException;

/**
 * 创建循环区块节点默认实现，框架为以下结构
 *  start --> setVar --> block  --> setVar
 *            If flag == true --> to End
 *              else          --> to block
 *
 * 注意： 循环区块要求使用者需要添加停止循环的指令动作或循环遍历数组参数
 *
 */
public class LoopNodeBuilderFactory implements INodeBuilderFactory {

    /**循环索引变量,代表可循环对象的索引*/
    public static final String PARAM_LOOP_INDEX = "loopIndex";
    /**循环停止标识变量,true停止循环，false继续循环*/
    public static final String PARAM_LOOP_BREAK_FLAG = "loopBreakFlag";


    /**
     * The set-variable node listens on ON_READY to prepare the next pass, and the body block
     * listens on ON_CHILDREN_FINISHED.
     */
    public static Event EVENT_SET_NEXT_LOOP_VARIABLES = Event.ON_READY;
    public static Event EVENT_SET_OUTPUT_VARIABLES = Event.ON_CHILDREN_FINISHED;

    @Override
    public NodeBuilder buildNode(BlockBuilder parent, Context context, Flow gaiFlow,  Action action) {
        LoopAction loopAction = (LoopAction)action;
        List<Action> gaiFlowActions = gaiFlow.getActions();
        //当前节点下的所有子节点构建为一个区块
        List<Action> loopChildNodes = gaiFlowActions.stream().filter(ac -> ac.getBlockNodeId() == action.getId()).collect(Collectors.toList());
        // Verification runs before any node is added, so a rejected loop adds nothing to the
        // parent block.
        verifyLoop(loopAction, loopChildNodes);
        NodeBuilder loopNodeBuilder = parent.node(String.valueOf(action.getId()), action.getName());
        // The loop node is bound to its application before its variables and inner nodes are
        // created.
        loopNodeBuilder.biz(new LoopNodeApplicationImpl(context, gaiFlow, loopAction));
        //设置循环节点输入参数
        buildLoopVariables(loopNodeBuilder, loopAction);
        //创建循环区块子节点
        buildLoopBlockNodes(loopNodeBuilder, context, gaiFlow, loopAction, loopChildNodes);
        return loopNodeBuilder;
    }

    @Override
    public List<ParamDefinition> getParentScopeDefinitions(Action action) {
        return action.getOutputParams();
    }

    @Override
    public List<ParamDefinition> getCurrentScopeDefinitions(Action action) {
        return action.getInputParams();
    }

    @Override
    public Listener getListener(Context context, Flow gaiFlow, Action action) {
        // Each call creates a new LoopNodeApplicationImpl for the action.
        return  new LoopNodeApplicationImpl(context, gaiFlow, (LoopAction) action);
    }

    /**
     * 创建循环区块子节点,框架为以下结构
     *
     *  start --> setvar --> loopblock --> setvar
     *            If flag == true --> to End
     *              else          --> to loopblock
     * @param loopNodeBuilder
     * @param loopAction
     */
    private void buildLoopBlockNodes(NodeBuilder loopNodeBuilder, Context context, Flow gaiFlow, LoopAction loopAction, List<Action> loopChildNodes) {
        String nodeId = String.valueOf(loopAction.getId());
        String nodeName = loopAction.getName();
        // 创建循环开始节点
        String startNodeId = getLoopStartNodeId(loopAction.getId());
        // For loop action 5, the inner ids are "5.node.start", "5.node.setvar", "5.node.block" and
        // "5.node.end".
        loopNodeBuilder.node(startNodeId, String.format("%s.开始",nodeName));
        // 创建循环设置变量节点
        String setVarNodeId = getLoopSetVarNodeId(loopAction.getId());
        NodeBuilder setVarNode = loopNodeBuilder.node(setVarNodeId, String.format("%s.设置变量",nodeName));
        // This listener is what runs each time control reaches the set-variable node, on the first
        // entry and after every pass through the body.
        setVarNode.listener(EVENT_SET_NEXT_LOOP_VARIABLES, new LoopNodeApplicationImpl(context, gaiFlow, loopAction));
        // 创建循环区块节点
        String loopBlockNodeId = getLoopBlockNodeId(loopAction.getId());
        NodeBuilder loopBlockNode = loopNodeBuilder.node(loopBlockNodeId, String.format("%s.循环体",nodeName));
        loopBlockNode.listener(EVENT_SET_OUTPUT_VARIABLES, new LoopNodeApplicationImpl(context, gaiFlow, loopAction));
        // 创建循环区块子节点流程
        loopChildNodes.forEach( nodeAction -> {NodeBuilderFactory.buildNode(loopBlockNode, context, gaiFlow, nodeAction);});
        // 创建循环结束节点
        String endNodeId = getLoopEndNodeId(loopAction.getId());
        loopNodeBuilder.node(endNodeId,String.format("%s.结束",nodeName));
        //连接循环节点流程，开始 -> 设置变量 ->  循环体 ->  设置变量 ->  结束
        //1 开始 -> 设置变量
        String startTransitionId = String.format("%s.transition.start", nodeId);
        // Transition ids follow the same pattern as the node ids, e.g. "5.transition.start", and
        // each id also serves as the transition's name.
        loopNodeBuilder.getFlowBuilder()
                .transition(startTransitionId, startTransitionId, startNodeId, setVarNodeId, Transition.Type.NORMAL);
        // 2 设置变量 -> 循环区块入口,条件为获取循环跳出标识变量且值为false
        String conditionTransitionId = String.format("%s.transition.condition", nodeId);
        // Both condition scripts use the id of the input variable loopBreakFlag. The body
        // transition tests its negation and the end transition tests it directly, so exactly one
        // of them holds for a boolean value.
        String loopBreakFlagVarId = VariableBuilderFactory.getVariableId(loopAction.getId(), PARAM_LOOP_BREAK_FLAG, ParamDirection.INPUT);
        loopNodeBuilder.getFlowBuilder()
                .transition(conditionTransitionId, conditionTransitionId, setVarNodeId, loopBlockNodeId, Transition.Type.NORMAL)
                .setCondition(new ScriptCondition(String.format("!%s", loopBreakFlagVarId)));
        // 3 设置变量 -> 循环结束节点,条件为获取循环跳出标识变量且值为true
        String endTransitionId = String.format("%s.transition.end", nodeId);

        loopNodeBuilder.getFlowBuilder()
                .transition(endTransitionId, endTransitionId, setVarNodeId, endNodeId, Transition.Type.NORMAL)
                .setCondition(new ScriptCondition(String.format("%s", loopBreakFlagVarId)));
        //4 循环体 -> 设置变量
        String loopTransitionId = String.format("%s.transition.loop", nodeId);
        // The body always returns to the set-variable node, so the end transition is the only way
        // out of the loop.
        loopNodeBuilder.getFlowBuilder()
                .transition(loopTransitionId, loopTransitionId, loopBlockNodeId, setVarNodeId, Transition.Type.NORMAL);
    }

    /**
     * 构建循环节点所需变量
     * @param loopNodeBuilder
     * @param loopAction
     */
    private void buildLoopVariables(NodeBuilder loopNodeBuilder, LoopAction loopAction) {
        //创建循环索引变量 名称：循环索引 类型：整型 描述  类型：输入参数（从哪来，方向），值， 用在变量设置节点里
        NodeVariableItem loopIndexVarItem = new NodeVariableItem(loopAction, PARAM_LOOP_INDEX, "循环索引", DataTypes.INTEGER, Integer.valueOf(-1), ParamDirection.INPUT);
        // loopIndex starts at -1 and loopBreakFlag starts at false, so the loop enters the body
        // unless the flag is true when the conditions are evaluated.
        VariableBuilderFactory.build(loopNodeBuilder, loopIndexVarItem);
        //创建循环是否跳出变量 名称：跳出循环标志 类型：布尔  描述  类型：输入参数（从哪来，方向），值  用在变量设置节点里
        NodeVariableItem loopBreakVarItem = new NodeVariableItem(loopAction, PARAM_LOOP_BREAK_FLAG, "跳出循环标志", DataTypes.BOOLEAN, Boolean.valueOf(false), ParamDirection.INPUT);
        VariableBuilderFactory.build(loopNodeBuilder, loopBreakVarItem);
        // 校验循环遍历数组参数必须为数组类型
        List<ParamDefinition> arrParamDefs = loopAction.getParamByGroup("LOOP_ARR_GROUP");
        // A null group skips this check. Otherwise every LOOP_ARR_GROUP definition must be an
        // ArrayParamDefinition, and the first one that is not throws KDBizException.
        if (arrParamDefs != null){
            arrParamDefs.forEach( paramDefinition -> {
                if (paramDefinition instanceof ArrayParamDefinition){
                    ArrayParamDefinition definition = (ArrayParamDefinition) paramDefinition;
                    // Returning from inside the lambda only moves on to the next definition.
                    return;
                }
                throw new KDBizException("循环数组参数只支持数组类型");
            });

        }
    }

    /**
     * 校验循环区块是否有结束指令
     *   1. 存在数组类型元素作为循环遍历对象
     *   2. 循环体中存在结束循环指令语句
     * @param loopChildNodes
     */
    private void verifyLoop(LoopAction action, List<Action> loopChildNodes) {
        //1 检查是否有退出循环的节点
        List<Integer> breakLoopNodeIdList = loopChildNodes.stream()
                .filter(childAction -> childAction.getNodeType() == ProcessNodeType.BreakLoop)
                .map(Node::getId)
                .collect(Collectors.toList());
        List<ParamDefinition> loopArrParamDefs = action.getParamByGroup("LOOP_ARR_GROUP");

        // The check fails only when the LOOP_ARR_GROUP group is null or empty and no direct child
        // has node type BreakLoop. Having either one is enough to pass.
        if ((loopArrParamDefs == null || loopArrParamDefs.isEmpty()) && breakLoopNodeIdList.isEmpty()){
            //2 既无数组遍历对象也无退出循环节点时，循环无法结束
            throw new KDBizException(Errors.flowLoopNoBreakLoop(action.getName()));
        }
    }

    public static String getLoopSetVarNodeId(int loopActionId){
        // For example, 5 gives "5.node.setvar"; the other helpers below differ only in their
        // suffix.
        return String.format("%s.node.setvar", loopActionId);
    }

    public static String getLoopBlockNodeId(int loopActionId){
        return String.format("%s.node.block", loopActionId);
    }

    public static String getLoopStartNodeId(int loopActionId){
        return String.format("%s.node.start", loopActionId);
    }

    public static String getLoopEndNodeId(int loopActionId){
        return String.format("%s.node.end", loopActionId);
    }

}
