/*
 * Implements IParamManager by storing each node parameter as a variable of the Execution, under an
 * id that VariableBuilderFactory builds from node, parameter name and direction. Path-based reads
 * and writes first find the action being executed. That action comes from the flow's GAI_FLOW
 * attribute and the definition's NODE_ID attribute, or from the condition's target node while a
 * condition runs. VariableBuilderFactory uses it to pick the direction. Reads by path then walk
 * into the stored root value with ParamValueHelper.
 */
package kd.ai.gai.core.flow.param.execution;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.flow.build.NodeVariableItem;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.build.attribute.FlowAttribute;
import kd.ai.gai.core.flow.build.attribute.NodeAttribute;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.helper.ParamValueHelper;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.Variable;

public class VariableManager implements IParamManager{
    @Override
    public void initParamValue(Execution e, Variable variable, ParamDefinition paramDefinition) {
        // Without a definition the variable simply receives its own initial value.
        if (paramDefinition == null) {
            e.set(variable.getName(), variable.getInitValue());
            return;
        }

        // Stays null when the definition is neither constant nor reference, so such a variable is
        // set to null rather than to its initial value.
        Object value = null;
        // Constant is checked before reference, so it wins if both flags hold; a reference is read
        // now, so it takes whatever the referenced node has stored at this moment.
        if (paramDefinition.isConstant()) {
            // 处理常量类型参数
            value = paramDefinition.getConstantValue();
        } else if (paramDefinition.isReference()) {
            // 处理引用类型参数
            value = getParamValueByPath(e, paramDefinition.getReferencePath());
        }

        e.set(variable.getName(), value);
    }

    @Override
    public void setParamValue(Execution e, int nodeId, String paramName, ParamDirection paramDirection, Object value) {
        e.set(VariableBuilderFactory.getVariableId(nodeId, paramName, paramDirection), value);
    }
    @Override
    public void setParamValue(Execution e, Node node, ParamDefinition paramDefinition, Object value) {
        NodeVariableItem nodeVariableItem = new NodeVariableItem(node, paramDefinition);
        e.set(VariableBuilderFactory.getVariableId(nodeVariableItem), value);
    }

    @Override
    public Object getParamValue(Execution e, Node node, ParamDefinition paramDefinition) {
        NodeVariableItem nodeVariableItem = new NodeVariableItem(node, paramDefinition);
        return e.get(VariableBuilderFactory.getVariableId(nodeVariableItem));
    }
    @Override
    public Object getParamValue(Execution e, int nodeId, String paramName, ParamDirection paramDirection) {
        return e.get(VariableBuilderFactory.getVariableId(nodeId, paramName, paramDirection));
    }

    @Override
    public void setParamValueByPath(Execution e, NodeParamPath nodeParamPath, Object value) {
        // Null when the flow carries no GAI_FLOW attribute; that null is passed to getDirection
        // unchanged.
        Action curExecuteAction = getCurrentExecuteAction(e);

        ParamDirection paramDirection = VariableBuilderFactory.getDirection(curExecuteAction, nodeParamPath.getNodeIdAtInt());
        // The node id string is parsed with Integer.parseInt, so a non-numeric id throws
        // NumberFormatException.
        e.set(VariableBuilderFactory.getVariableId(Integer.parseInt(nodeParamPath.getNodeId()), nodeParamPath.getOutputParamName(),paramDirection), value);
    }

    @Override
    public Object getParamValueByPath(Execution e, NodeParamPath nodeParamPath) {
        String refNodeId = nodeParamPath.getNodeId();
        String refParamName = nodeParamPath.getOutputParamName();
        Action curExecuteAction = getCurrentExecuteAction(e);

        ParamDirection paramDirection = VariableBuilderFactory.getDirection(curExecuteAction, nodeParamPath.getNodeIdAtInt());
        // Only the root value of the referenced parameter is stored, under the id built from node,
        // output name and direction.
        Object refRootValue = e.get(VariableBuilderFactory.getVariableId(
                Integer.parseInt(refNodeId), refParamName,paramDirection));
        // The property path is applied to that root, for example .a[0]; an empty path returns the
        // root unchanged and a null root gives null.
        return ParamValueHelper.resolveValue(refRootValue, nodeParamPath);
    }

    @Override
    public Variable findVariable(Execution e, Node node, ParamDefinition paramDefinition) {
        NodeVariableItem nodeVariableItem = new NodeVariableItem(node, paramDefinition);
        String variableId = VariableBuilderFactory.getVariableId(nodeVariableItem);
        // Uses the same id as the definition-based get and set, but returns the Variable object
        // rather than its value.
        return e.find(variableId);
    }

    private Flow getFlow(Execution e){
        // The GAI Flow model is held as an attribute of the engine flow; if it is absent, the null
        // result makes path resolution run without a current action.
        Object oGaiFlow = e.getDefine().getFlow().getAttribute(FlowAttribute.GAI_FLOW.name());
        if (oGaiFlow != null){
            return (Flow) oGaiFlow;
        }
        return null;
    }

    // 获取引用数据执行时所在的配置action
    private Action getCurrentExecuteAction(Execution e){
        Flow gaiFlow = getFlow(e);
        if (gaiFlow == null){
            return null;
        }
        // NODE_ID is unboxed with an int cast, so it must be present and an Integer; a missing
        // attribute throws NullPointerException.
        int currentActionId = (int) e.getDefine().getAttribute(NodeAttribute.NODE_ID.name());
        Object isExecutingCondition = e.getProperty("EXECUTING_CONDITION");
        // EXECUTING_CONDITION must hold a Boolean when set; while it is true, references resolve
        // against the node the condition points to, read from EXECUTING_CONDITION_TONODE_ID.
        if (isExecutingCondition != null && (boolean) isExecutingCondition){
            // 如果是正在执行条件节点，则取条件指向的节点
            currentActionId = (int) e.getProperty("EXECUTING_CONDITION_TONODE_ID");
        }

        return gaiFlow.findActionById(currentActionId);
    }
}
