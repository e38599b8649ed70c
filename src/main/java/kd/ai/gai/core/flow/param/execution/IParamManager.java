/*
 * Contract for keeping node parameter values inside an Execution. A value is addressed in one of
 * three ways: by a node and its parameter definition, by node id, name and direction, or by a
 * reference path. Initialisation fills a flow Variable from a definition, and findVariable returns
 * the Variable itself rather than its value.
 */
package kd.ai.gai.core.flow.param.execution;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.Variable;

public interface IParamManager {
    void initParamValue(Execution e, Variable variable, ParamDefinition paramDefinition);

    /**
     * Two ways to address the same kind of value: raw node id, name and direction, or a node
     * paired with its parameter definition.
     */
    void setParamValue(Execution e, int nodeId, String paramName, ParamDirection paramDirection, Object value);
    void setParamValue(Execution e, Node node, ParamDefinition paramDefinition, Object value);

    Object getParamValue(Execution e, Node node, ParamDefinition paramDefinition);
    Object getParamValue(Execution e, int nodeId, String paramName, ParamDirection paramDirection);

    /**
     * Path-based access lets one node reach another node's output, including a property path
     * inside that output.
     */
    void setParamValueByPath(Execution e, NodeParamPath nodeParamPath, Object value);

    Object getParamValueByPath(Execution e, NodeParamPath nodeParamPath);

    Variable findVariable(Execution e, Node node, ParamDefinition paramDefinition);
}
