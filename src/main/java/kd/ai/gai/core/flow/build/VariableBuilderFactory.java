/*
 * Declares engine variables for node parameters and builds their identifiers. build wraps a
 * definition in a NodeVariableItem and declares the variable in the given scope using a derived
 * id, a name equal to that id, and a "node.title" display name. It then sets the initial value
 * when a default exists and tags the variable with the node id, REQUIRES_INIT and the source
 * definition. The remaining static helpers format array item names and choose a parameter
 * direction relative to a current action.
 */
package kd.ai.gai.core.flow.build;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.flow.build.attribute.VariableAttribute;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.flow.flow.core.VariableBuilder;
import kd.ai.gai.flow.flow.core.VariableScopeBuilder;

public class VariableBuilderFactory {
    public static final String SEPERATOR = "_";
    public static final String NAME_SEPERATOR = ".";

    public static final String VARIABLE_PREFIX = "v";
    public static final String INPUT_SUFFIX = "in";
    public static final String OUTPUT_SUFFIX = "out";
    public static final String ARRAY_ITEM_SUFFIX = "[index]";
    public static final String ARRAY_ITEM_DISPLAY_SUFFIX = "item (in %s)";


    public static VariableBuilder build(VariableScopeBuilder scope, Node node, ParamDefinition paramDefinition) {
        NodeVariableItem nodeVariableItem = new NodeVariableItem(node, paramDefinition);

        return build(scope, nodeVariableItem);
    }


    public static VariableBuilder build(VariableScopeBuilder scope, NodeVariableItem nodeVariableItem) {
        String varId = getVariableId(nodeVariableItem);
        String varName = getVariableName(nodeVariableItem);
        String varDisplayName = getVariableDisplayName(nodeVariableItem);

        VariableBuilder variableBuilder = scope.variable(varId, varName, varDisplayName, nodeVariableItem.getType());

        // A null default leaves the variable without an init value.
        if (nodeVariableItem.getDefautValue() != null) {
            variableBuilder.setInitValue(nodeVariableItem.getDefautValue());
        }

        variableBuilder.setAttribute(VariableAttribute.NODE_ID.name(), nodeVariableItem.getNode().getId());
        variableBuilder.setAttribute(VariableAttribute.REQUIRES_INIT.name(), Boolean.TRUE);
        variableBuilder.setAttribute(VariableAttribute.PARAM_DEFINITION.name(), nodeVariableItem.getParamDefinition());

        return variableBuilder;
    }


    public static String getVariableId(int nodeId, String paramName, ParamDirection paramDirection) {
        // Example: node 12, parameter "query", INPUT gives "v12_in_query"; OUTPUT or BOTH gives
        // "v12_out_query"; any other direction gives "v12__query".
        return VARIABLE_PREFIX + nodeId + "_" + getParamDirectionSuffix(paramDirection) + "_" + paramName;
    }

    public static String getVariableId(NodeVariableItem nodeVariableItem) {
        return getVariableId(nodeVariableItem.getNode().getId(), nodeVariableItem.getName(), nodeVariableItem.getParamDirection());
    }

    private static String getParamDirectionSuffix(ParamDirection paramDirection) {
        // A null direction makes this switch throw NullPointerException.
        switch (paramDirection) {
            case INPUT:
                return INPUT_SUFFIX;
            case OUTPUT:
            case BOTH:
                return OUTPUT_SUFFIX;
            default:
                return "";
        }
    }


    public static String getVariableDisplayName(NodeVariableItem nodeVariableItem) {
        // Example: node name "Search" with title "query" gives "Search.query".
        return nodeVariableItem.getNode().getName() + NAME_SEPERATOR + nodeVariableItem.getTitle();
    }

    public static String getVariableName(NodeVariableItem nodeVariableItem) {
        // The variable name is the same string as the variable id.
        return getVariableId(nodeVariableItem);
    }

    // 构造数组Item参数名
    public static String getArrayItemParamName(ArrayParamDefinition arrayParamDefinition) {
        // Example: array parameter "items" gives "items[index]".
        return String.format("%s%s", arrayParamDefinition.getName(), ARRAY_ITEM_SUFFIX);
    }

    // 构造数组Item对象展示名称
    public static String getArrayItemParamDisplayName(ArrayParamDefinition arrayParamDefinition) {
        // Example: array parameter "items" gives "item (in items)".
        return String.format(ARRAY_ITEM_DISPLAY_SUFFIX, arrayParamDefinition.getName());
    }

    // 构造索引参数
    public static String getArrayItemIndexParamName() {
        // Always returns the literal "{{index}}".
        return String.format("%s", "{{index}}");
    }


    /**
     * A null action yields OUTPUT. INPUT is returned when the target id equals the action's own id
     * or its block node id. Example: action 5 with block node id 2 gives INPUT for target 2 or 5
     * and OUTPUT for target 7.
     */
    public static ParamDirection getDirection(Action curAction, int targetParamActionId) {
        if (curAction == null) {
            return ParamDirection.OUTPUT;
        }

        if (targetParamActionId == curAction.getBlockNodeId() || targetParamActionId == curAction.getId()) {
            return ParamDirection.INPUT;
        } else {
            return ParamDirection.OUTPUT;
        }
    }


}
