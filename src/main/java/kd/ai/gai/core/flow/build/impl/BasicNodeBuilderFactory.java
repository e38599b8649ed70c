/*
 * Turns one ordinary flow action into a node under the given block. It picks the node id, asks
 * NodeApplicationFactory for the business implementation, and binds that implementation with or
 * without a parameter callback, depending on whether the enclosing block is a parallel block. The
 * two scope methods give the parameter definitions the node exposes to its parent block and the
 * ones it can see itself.
 */
package kd.ai.gai.core.flow.build.impl;

import java.util.List;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.biz.NodeApplicationFactory;
import kd.ai.gai.core.flow.biz.NodeCallBackFactory;
import kd.ai.gai.core.flow.build.INodeBuilderFactory;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.flow.flow.core.BlockBuilder;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/****
 * 处理普通节点创建逻辑
 */
public class BasicNodeBuilderFactory implements INodeBuilderFactory {

    private static final Log logger = LogFactory.getLog(BasicNodeBuilderFactory.class);

    /**
     * 创建普通生命周期节点
     * @param parent
     * @param context
     * @param gaiFlow
     * @param action
     * @return
     */
    @Override
    public NodeBuilder buildNode(BlockBuilder parent, Context context, Flow gaiFlow,  Action action) {
        // The try block only logs a failure and then rethrows the same exception, so callers still
        // receive the original error.
        try {
            String nodeId = String.valueOf(action.getId());
            // A batch action with batching switched on gets a suffixed id, e.g. action 7 becomes
            // "7.innerNode". This keeps it apart from the batch node that
            // BatchProcessNodeBuilderFactory builds under the plain id "7".
            if((action instanceof  BatchAction) && ((BatchAction) action).isEnableBatch()){
                nodeId = String.format("%s.%s", action.getId(), "innerNode");
            }
            NodeBuilder nodeBuilder = parent.node(nodeId, action.getName());
            //创建业务执行实现
            Application nodeApplication = NodeApplicationFactory.getNodeApplication(context, gaiFlow, action);
            // When the application is null, the method returns a bare node with no biz binding.
            if (nodeApplication == null){
                //主要是开始结束节点，不需要业务实现
                return nodeBuilder;
            }
            // This defaults to true, so nodes outside any block always get the callback. Only a
            // block inner node whose parent action is a parallel block turns it off.
            boolean isParentBlockSupportCallBack = true;
            if (action.isBlockInnerNode()){
                //处于区块节点内部时，检查区块父节点是否支持参数回调写入业务对象
                Action parentAction = gaiFlow.findActionById(action.getBlockNodeId());
                isParentBlockSupportCallBack = !parentAction.isParallelBlockNode();
            }
            //1. 绑定普通业务执行application
            if (isParentBlockSupportCallBack){
                //2.1  回指参数到输入对象
                nodeBuilder.biz(nodeApplication,  NodeCallBackFactory.getCallBack(context, gaiFlow, action));
            }else {
                //2.2  父节点为并行区块节点时，不回指参数到业务对象
                nodeBuilder.biz(nodeApplication);
            }
            return nodeBuilder;
        }catch(Exception ex){
            logger.error(ex);
            // Rethrowing the caught Exception compiles without a throws clause because the try
            // body throws no checked exceptions.
            throw ex;
        }
    }

    @Override
    public List<ParamDefinition> getParentScopeDefinitions(Action action) {
        //普通节点的父块节点可见的参数定义为输出参数定义
        return action.getOutputParams();
    }

    @Override
    public List<ParamDefinition> getCurrentScopeDefinitions(Action action) {
        // Batch actions read their inputs from the configured input parameter group rather than
        // from all of their input parameters.
        if (action instanceof BatchAction) {
            //根据输入参数配置组获取参数
            return action.getParamByGroup(action.getInputParamGroup());
        }else {
            //普通节点当前块中可见的是输入参数定义
            return action.getInputParams();
        }
    }
}
