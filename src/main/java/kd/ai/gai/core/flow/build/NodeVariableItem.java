/*
 * Holds one variable to declare for a node: the owning node, name, display title, data type,
 * optional default value, direction and, optionally, the source ParamDefinition.
 * VariableBuilderFactory derives the variable id, name and display name from these fields.
 */
package kd.ai.gai.core.flow.build;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.flow.dt.DataType;

public class NodeVariableItem {
    private Node node;

    private String name;
    private String title;
    private DataType type;
    private Object defautValue;
    // 参数方向，供流程引擎使用
    private ParamDirection paramDirection;

    // 备份原始参数定义，非必需数据
    private ParamDefinition paramDefinition;

    /**
     * No default value and no ParamDefinition are set here, so both stay null unless a setter
     * fills them.
     */
    public NodeVariableItem(Node node, String name, String title, DataType type, ParamDirection paramDirection) {
        this.node = node;
        this.name = name;
        this.title = title;
        this.type = type;
        this.paramDirection = paramDirection;
    }

    public NodeVariableItem(Node node, String name, String title, DataType type, Object defautValue, ParamDirection paramDirection) {
        this.node = node;
        this.name = name;
        this.title = title;
        this.type = type;
        this.defautValue = defautValue;
        this.paramDirection = paramDirection;
    }

    /**
     * Built from a definition: the title repeats the name, the definition itself serves as the
     * DataType, and a default is taken only when the definition is constant.
     */
    public NodeVariableItem(Node node, ParamDefinition paramDefinition) {
        this.node = node;
        this.name = paramDefinition.getName();
        this.title = paramDefinition.getName();
        this.type = paramDefinition;
        if (paramDefinition.isConstant()) {
            this.defautValue = paramDefinition.getConstantValue();
        }
        this.paramDirection = paramDefinition.getDirection();
        this.paramDefinition = paramDefinition;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public Object getDefautValue() {
        return defautValue;
    }

    public void setDefautValue(Object defautValue) {
        this.defautValue = defautValue;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public ParamDefinition getParamDefinition() {
        return paramDefinition;
    }

    public void setParamDefinition(ParamDefinition paramDefinition) {
        this.paramDefinition = paramDefinition;
    }

    public ParamDirection getParamDirection() {
        return paramDirection;
    }

    public void setParamDirection(ParamDirection paramDirection) {
        this.paramDirection = paramDirection;
    }
}
