/*
 * Builds a parallel batch node: an outer node bound to BatchProcessNodeApplicationImpl, the batch
 * variables on that node, and an inner block that runs asynchronously over the batch indexes.
 * buildNode needs its steps in this order. prepareRefrenceVariables fills otherDependVariableIds,
 * buildBatchProcessVariables adds to that set and sets inputVarMapping and outputVarMappings, and
 * buildBatchProcessBlockNodes then passes all three to asyncBegin. These fields are per-build
 * state held on the factory instance, so two builds on one instance overwrite each other's values.
 * The children are either the actions inside the parallel block or the batch action itself.
 */
package kd.ai.gai.core.flow.build.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.flow.biz.application.BatchProcessNodeApplicationImpl;
import kd.ai.gai.core.flow.build.INodeBuilderFactory;
import kd.ai.gai.core.flow.build.NodeBuilderFactory;
import kd.ai.gai.core.flow.build.NodeVariableItem;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.connector.server.GaiFlowTaskExecutor;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.BlockBuilder;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.VariableMapping;
import kd.ai.gai.flow.flow.core.plugin.Listener;

/**
 * 用于创建 并行批处理节点，按定义运行子节点或仅运行独立自节点
 *
 */
public class BatchProcessNodeBuilderFactory implements INodeBuilderFactory {

    /**
     * The block node registers listeners on ON_READY to set per-branch variables and on
     * ON_COMPLETED to write outputs back. These fields are public and not final, so reassigning
     * them changes which events later builds register on.
     */
    public static Event EVENT_SET_VARIABLES = Event.ON_READY;
    public static Event EVENT_SET_OUTPUT = Event.ON_COMPLETED;

    /**批处理索引数组变量名*/
    public static final String PARAM_BATCH_INDEX_ARRAY = "BatchIndexArray";
    /**批处理索引变量名*/
    public static final String PARAM_BATCH_INDEX = "BatchIndex";

    /**
     * Maps the BatchIndexArray variable to the BatchIndex variable and is handed to asyncBegin as
     * the distribution mapping.
     */
    private VariableMapping inputVarMapping;
    /**
     * Ids of variables the block's branches read from outside the block. A set is used so a
     * variable referenced several times is listed once.
     */
    private Set<String> otherDependVariableIds;
    /**
     * One mapping for each array-typed batch output, from the whole output variable to its
     * per-element item variable.
     */
    private List<VariableMapping>  outputVarMappings;

    /**
     * 创建批处理节点及子区块节点实现核心功能
     * @param parent
     * @param context
     * @param gaiFlow
     * @param action
     * @return
     */
    @Override
    public NodeBuilder buildNode(BlockBuilder parent, Context context, Flow gaiFlow,  Action action) {
        // The outer node uses the plain id, e.g. "7", while its inner block becomes "7.block".
        String nodeId = String.valueOf(action.getId());
        String nodeName = action.getName();
        // This cast throws ClassCastException for any action that is not a BatchAction.
        BatchAction batchProcessAction = (BatchAction)action;
        //1. 获取批处理子节点定义
        List<Action> gaiFlowActions = gaiFlow.getActions();
        List<Action> batchProcessChildNodes;
        // In parallel-block mode, the children are the actions whose integer block node id equals
        // this action's id.
        if (action.isParallelBlockNode()) {
            //自定义模式子节点定义为该并行节点的子节点集合
            batchProcessChildNodes = gaiFlowActions.stream().filter(ac -> ac.getBlockNodeId() == action.getId()).collect(Collectors.toList());
        }else {
            //单批处理节点定义为子节点
            batchProcessChildNodes = new ArrayList<>(1);
            // Otherwise the batch action is its own only child.
            batchProcessChildNodes.add(action);
        }
        //2. 创建批处理节点构建对象，绑定处理控制实现
        NodeBuilder batchProcessNodeBuilder = parent.node(nodeId, nodeName);
        // The control implementation is bound before the variables and the block are built on this
        // node.
        batchProcessNodeBuilder.biz(new BatchProcessNodeApplicationImpl(context, gaiFlow, batchProcessAction));
        //3. 解析子并行块引用节点元素定义
        prepareRefrenceVariables(batchProcessChildNodes, batchProcessAction, gaiFlow);
        //4. 创建并行批处理节点变量
        buildBatchProcessVariables(batchProcessNodeBuilder, batchProcessAction);
        //5. 创建并行批处理区块节点
        buildBatchProcessBlockNodes(batchProcessNodeBuilder, context, gaiFlow, batchProcessAction, batchProcessChildNodes);
        return batchProcessNodeBuilder;

    }

    @Override
    public List<ParamDefinition> getParentScopeDefinitions(Action action) {
        //批处理节点的父块节点可见参数定义为整体输出参数定义
        BatchAction batchAction = (BatchAction)action;
        // The parent block sees only the batch-level outputs, not the per-branch outputs.
        return batchAction.getBatchOutputParams();
    }

    @Override
    public List<ParamDefinition> getCurrentScopeDefinitions(Action action) {
        //批处理节点当前块中可引用的参数定义为： 整体输入参数定义+内部参数定义
        BatchAction batchAction = (BatchAction)action;
        List<ParamDefinition> intputParamDefList = batchAction.getBatchInputParams();
        List<ParamDefinition> innerParamDefList = batchAction.getParamByGroup("BATCH_INNER_GROUP");
        // The list is sized exactly for both lists, with inputs first and inner definitions after,
        // e.g. 2 inputs and 1 BATCH_INNER_GROUP definition give a list of 3 in that order.
        List<ParamDefinition> currentScopeDefinitions = new ArrayList<>(intputParamDefList.size() + innerParamDefList.size());
        currentScopeDefinitions.addAll(intputParamDefList);
        currentScopeDefinitions.addAll(innerParamDefList);
        return currentScopeDefinitions;
    }

    /**
     * 不需要创建节点也需要添加变量监听者
     * @param context
     * @param gaiFlow
     * @param action
     * @return
     */
    @Override
    public Listener getListener(Context context, Flow gaiFlow, Action action) {
        // Each call creates a new application instance for the action.
        return new BatchProcessNodeApplicationImpl(context, gaiFlow, (BatchAction) action);
    }

    /**
     * 解析收集批处理中的引用其它节点或上一级节点的参数变量
     * @param childActions 子节点定义
     * @param batchProcessAction
     * @param gaiFlow
     */
    private void prepareRefrenceVariables(List<Action> childActions, BatchAction batchProcessAction, Flow gaiFlow) {
        //收集其它已创建的流程变量，收集引用节点， 可能包含父节点对象
        //初始化集合，初始大小为子节点数
        otherDependVariableIds = new HashSet<>(childActions.size());
        // For each child, this loop collects references from its parameters and from the
        // conditions on its outgoing transfers.
        for (Action action : childActions) {
            //查找对外可见输出参数定义，IN,OUT,INOUT方向
            List<ParamDefinition> inputParamDefList = action.getParamByDirection(ParamDirection.INPUT, ParamDirection.BOTH, ParamDirection.OUTPUT);
            for (ParamDefinition paramDef : inputParamDefList) {
                //添加参数中引用变量集合
                addDependVariable(action, paramDef);
            }
            //查找流转中引用变量关系
            addTransferRefrenceVariables(action, gaiFlow);
        }
        //查找对外可见输出参数定义，IN,OUT,INOUT方向
        List<ParamDefinition> inputParamDefList = batchProcessAction.getParamByDirection(ParamDirection.INPUT, ParamDirection.BOTH, ParamDirection.OUTPUT);
        // The batch action's own parameters are scanned last, adding any references they hold.
        for (ParamDefinition paramDef : inputParamDefList) {
            //添加该级节点里可见的节点输出参数变量元素
            addDependVariable(batchProcessAction, paramDef);
        }
    }

    /**
     * 补充汇总子节点流转引用变量
     * @param action
     * @param gaiFlow
     */
    private void addTransferRefrenceVariables(Action action, Flow gaiFlow) {
        //查找当前节点的流转定义
        List<Integer> outTransferList = action.getTransferOutList();
        // Every outgoing transfer id is looked up in the flow, and only transfers that carry a
        // condition add variables.
        for (Integer transferId : outTransferList) {
            Transfer transfer = gaiFlow.findTransferById(transferId);
            //流转定义包含条件脚本变量
            if (transfer.getCondition() != null){
                kd.ai.gai.core.engine.flow.Condition condition = transfer.getCondition();
                List<kd.ai.gai.core.engine.flow.Condition.Row> conditionRows = condition.getConditionRows();
                for (kd.ai.gai.core.engine.flow.Condition.Row row : conditionRows) {
                    //添加左侧变量
                    int leftRefNodeId = row.getLeftParamPath().getNodeIdAtInt();
                    otherDependVariableIds.add(VariableBuilderFactory.getVariableId(leftRefNodeId, row.getLeftParamPath().getOutputParamName(), VariableBuilderFactory.getDirection(action, leftRefNodeId)));
                    //右侧值是参数时添加变量
                    if (row.getValueType() == Condition.ValueType.PARAM){
                        int rightRefNodeId = row.getRightParamPath().getNodeIdAtInt();
                        otherDependVariableIds.add(VariableBuilderFactory.getVariableId(rightRefNodeId, row.getRightParamPath().getOutputParamName(), VariableBuilderFactory.getDirection(action, rightRefNodeId)));
                    }
                }

            }
        }

    }


    /**
     *  添加其它引用变量
     * @param targetAction
     * @param targetParamDef
     */
    private void addDependVariable(Action targetAction, ParamDefinition targetParamDef) {
        // Only reference parameters add an id. The id is built from the referenced node id, the
        // referenced output name and a direction worked out relative to targetAction.
        if (targetParamDef.isReference()){
            //引用元素节点位置有两种： 当前批处理父节点中 或子节点， 因此无法直接拼借出引用节点参数定义
            int refNodeId = Integer.parseInt(targetParamDef.getReferencePath().getNodeId());
            otherDependVariableIds.add(VariableBuilderFactory.getVariableId(
                    Integer.parseInt(targetParamDef.getReferencePath().getNodeId()),
                    targetParamDef.getReferencePath().getOutputParamName(), VariableBuilderFactory.getDirection(targetAction, refNodeId)));
        }
    }

    /**
     * 预创建批处理变量
     * @param batchProcessNodeBuilder
     * @param parallelAction
     */
    private void buildBatchProcessVariables(NodeBuilder batchProcessNodeBuilder, BatchAction parallelAction) {
        //创建父variable BatchIndexArray 名称：批处理索引数组 类型：整型数组 描述 入参（从哪来，方向）
        NodeVariableItem batchIndexArrayVarItem = new NodeVariableItem(parallelAction, PARAM_BATCH_INDEX_ARRAY, "批处理索引数组", DataTypes.listType(DataTypes.INTEGER), ParamDirection.INPUT);
        // BatchIndexArray is an integer list created with no initial value, while BatchIndex
        // starts at -1 before any index is assigned from the array.
        VariableBuilderFactory.build(batchProcessNodeBuilder, batchIndexArrayVarItem);
        //创建子 variable BatchIndex 名称：批处理索引  入参（从哪来，方向）
        NodeVariableItem batchIndexVarItem = new NodeVariableItem(parallelAction, PARAM_BATCH_INDEX,"批处理索引", DataTypes.INTEGER, Integer.valueOf(-1), ParamDirection.INPUT);
        VariableBuilderFactory.build(batchProcessNodeBuilder, batchIndexVarItem);
        //设置批处理分配变量映射设置
        inputVarMapping = new VariableMapping(VariableBuilderFactory.getVariableId(batchIndexArrayVarItem), VariableBuilderFactory.getVariableId(batchIndexVarItem));
        // 添加其它引用变量（当前处理节点中可见的参数变量 ）
        List<ParamDefinition> inputParamDefList = parallelAction.getBatchInputParams();
        // The set is null only if this method runs before prepareRefrenceVariables; buildNode
        // calls that method first, so here the batch inputs are normally added to a filled set.
        if (this.otherDependVariableIds == null){
            this.otherDependVariableIds = new HashSet<>(inputParamDefList.size());
        }
        // Each batch input of the batch action itself is added, keyed by the action id, the
        // parameter name and the parameter's own direction.
        inputParamDefList.forEach(paramDefinition -> {
            //当前行动可见的输入参数
            otherDependVariableIds.add(VariableBuilderFactory.getVariableId(parallelAction.getId(), paramDefinition.getName(), paramDefinition.getDirection()));
        });

        // 创建批处理输出变量映射关系
        List<ParamDefinition> outputParamDefList = parallelAction.getBatchOutputParams();
        // Outputs that are not arrays get no item variable and no mapping, so this list can be
        // shorter than the outputs, e.g. 3 outputs of which 2 are arrays give 2 mappings.
        this.outputVarMappings = new ArrayList<>(outputParamDefList.size());
        outputParamDefList.forEach(paramDefinition -> {
            //输出类型为数组，创建一个数组中元素变量做回写，
            if (paramDefinition instanceof ArrayParamDefinition) {
                ArrayParamDefinition arrayParamDefinition = (ArrayParamDefinition) paramDefinition;
                // The item variable uses the getArrayItemParamName result as both its name and its
                // label, and takes the array's element type.
                NodeVariableItem arrayItemVarItem = new NodeVariableItem(parallelAction, VariableBuilderFactory.getArrayItemParamName(arrayParamDefinition), VariableBuilderFactory.getArrayItemParamName(arrayParamDefinition), arrayParamDefinition.getElementType(), paramDefinition.getDirection());
                VariableBuilderFactory.build(batchProcessNodeBuilder, arrayItemVarItem);
                //批处理子节点输出参数映射到父数组变量元素上
                outputVarMappings.add(new VariableMapping(VariableBuilderFactory.getVariableId(parallelAction.getId(), paramDefinition.getName(), paramDefinition.getDirection()), VariableBuilderFactory.getVariableId(arrayItemVarItem)));
            }

        });
    }

    /**
     * 创建并行批处理子区块
     * @param batchProcessNodeBuilder
     * @param context
     * @param gaiFlow
     * @param batchAction
     * @param batchChildNodes
     */
    private void buildBatchProcessBlockNodes(NodeBuilder batchProcessNodeBuilder, Context context, Flow gaiFlow, BatchAction batchAction, List<Action> batchChildNodes) {
        String nodeName = batchAction.getName();
        String parallelBlockNodeId = getBacthProcessBlockNodeId(batchAction.getId());
        String parallelBlockNodeName = String.format("%s.批处理块", nodeName);
        // For action 7 named "X", the block is "7.block" with the name "X.批处理块", created as a
        // child of the batch node.
        NodeBuilder parallelBlockNode = batchProcessNodeBuilder.node(parallelBlockNodeId, parallelBlockNodeName);
        // 批处理子节点流程创建逻辑
        if (batchAction instanceof ParallelAction) {
            // 创建并行批处理子节点流程
            batchChildNodes.forEach(action -> {
                NodeBuilderFactory.buildNode(parallelBlockNode, context, gaiFlow, action);
            });
        }else {
            //创建单节点并行批处理流程
            NodeBuilderFactory.buildNode(new BasicNodeBuilderFactory(), parallelBlockNode, context, gaiFlow, batchAction);
        }
        // 开启异步并行处理
        parallelBlockNode.asyncBegin(GaiFlowTaskExecutor.INSTANCE.get(), inputVarMapping, otherDependVariableIds.toArray(new String[0]), outputVarMappings.toArray(new VariableMapping[0]), batchAction.getParallelLimit());
        parallelBlockNode.listener(EVENT_SET_VARIABLES, new BatchProcessNodeApplicationImpl(context, gaiFlow, batchAction));
        parallelBlockNode.listener(EVENT_SET_OUTPUT, new BatchProcessNodeApplicationImpl(context, gaiFlow, batchAction));
        parallelBlockNode.asyncEnd();
    }

    /**
     * 批处理子区块节点名
     * @param nodeId
     * @return
     */
    public static String getBacthProcessBlockNodeId(int nodeId){
        // For example, id 7 gives "7.block".
        return String.format("%s.block", nodeId);
    }
}
