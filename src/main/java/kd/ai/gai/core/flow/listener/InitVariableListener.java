/*
 * Runs on node executions and initialises variable values when the node carries the
 * REQUIRES_INIT_VARIABLES flag and a NODE_ID. Variables are initialised first in the parent node
 * and then in the current node. A variable qualifies only if it is flagged for init, tagged with
 * the same node id, not a flow input variable, and holds a ParamDefinition. The value itself is
 * set by the manager from ParamManagerFactory.
 */
package kd.ai.gai.core.flow.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.flow.build.attribute.NodeAttribute;
import kd.ai.gai.core.flow.build.attribute.VariableAttribute;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.execution.ParamManagerFactory;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.flow.core.plugin.Listener;

/**
 * 单独初始化变量信息的函数
 */
public class InitVariableListener implements Listener {

    @Override
    public void execute(Execution e) {
        if (e.getDefine() instanceof NodeImpl) {
            NodeImpl nodeImpl = (NodeImpl) e.getDefine();
            Object bRequireInitVars = nodeImpl.getAttribute(NodeAttribute.REQUIRES_INIT_VARIABLES.name());
            if (bRequireInitVars == null || !(Boolean) bRequireInitVars) {
                return;
            }

            Object curNodeId = nodeImpl.getAttribute(NodeAttribute.NODE_ID.name());
            if (curNodeId == null) {
                return;
            }

            // NODE_ID must hold an Integer for this cast to succeed.
            int currentNodeId = (int) curNodeId;

            // The parent goes first. For the root node the parent is null, and initNodeVariable
            // returns at once.
            initNodeVariable(e, currentNodeId, nodeImpl.getParent());

            initNodeVariable(e, currentNodeId, nodeImpl);
        }

    }

    private void initNodeVariable(Execution e, int currentNodeId, NodeImpl nodeImpl) {
        if (nodeImpl == null) {
            return;
        }

        Map<String, VariableImpl> mapVariables = new HashMap<>(nodeImpl.getVariables().size());
        Map<String, VariableImpl> mapInputVariables = new HashMap<>(1);
        // The root node uses the flow-level variables and skips the flow's input variables, since
        // those are supplied from outside. Other nodes use only their own variables and filter no
        // inputs.
        if (nodeImpl.getId().equals(nodeImpl.getFlow().getRoot().getId())) {
            mapVariables.putAll(nodeImpl.getFlow().getVariables());
            // Collectors.toMap throws if two input variables share a name.
            mapInputVariables = nodeImpl.getFlow().getInputVariables()
                    .stream().collect(Collectors.toMap(VariableImpl::getName, Function.identity()));
        } else {
            mapVariables.putAll(nodeImpl.getVariables());
        }

        for (VariableImpl variable : mapVariables.values()) {
            Object bRequireInit = variable.getAttribute(VariableAttribute.REQUIRES_INIT.name());
            if (bRequireInit == null || !(Boolean) bRequireInit) {
                continue;
            }
            // Every variable flagged for init must carry an integer NODE_ID, or unboxing fails.
            int varNodeId = (int) variable.getAttribute(VariableAttribute.NODE_ID.name());
            // Keeps only variables tagged for the executing node, so variables in the parent that
            // belong to other nodes are left alone.
            if (currentNodeId != varNodeId) {
                continue;
            }
            //过滤出输入变量
            if (mapInputVariables.containsKey(variable.getName())) {
                continue;
            }

            if (variable.getAttribute(VariableAttribute.PARAM_DEFINITION.name()) == null) {
                continue;
            }

            ParamDefinition paramDefinition = (ParamDefinition) variable.getAttribute(VariableAttribute.PARAM_DEFINITION.name());

            ParamManagerFactory.createParamManager().initParamValue(e, variable, paramDefinition);
        }

    }
}
