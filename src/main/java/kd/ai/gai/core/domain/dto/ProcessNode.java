/*
 * Flattens a flow Node into a summary through the static parse methods. For an Action it also
 * copies the parameters of its output group. The class is not Serializable.
 */
package kd.ai.gai.core.domain.dto;

import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.flow.param.define.ParamDefinition;

import lombok.Getter;
import lombok.Setter;

/**
 * Summary of one node of a flow, as listed for the nodes before or inside a block; for an action
 * it also carries the output parameters that later nodes can refer to.
 */
@Getter
@Setter
public class ProcessNode {
    private int id;
    private String name;
    private String desc;
    private String type;
    private int blockNodeId;
    /**
     * Defaults to an empty list, so non-action nodes report no outputs instead of null. The list
     * is immutable, so callers must replace it rather than add to it.
     */
    private List<ParamDefinition> outputParams = Collections.emptyList();

    public static ProcessNode parse(Node node) {
        // Overloads are chosen at compile time, so an Action held as a Node would otherwise reach
        // this method. The instanceof check sends it on to parse(Action).
        if (node instanceof Action) {
            return parse((Action) node);
        }
        ProcessNode processNode = new ProcessNode();
        processNode.setId(node.getId());
        processNode.setName(node.getName());
        processNode.setDesc(node.getDesc());
        processNode.setType(node.getType());
        processNode.setBlockNodeId(node.getBlockNodeId());
        return processNode;
    }

    public static ProcessNode parse(Action action) {
        ProcessNode processNode = new ProcessNode();
        processNode.setId(action.getId());
        processNode.setName(action.getName());
        processNode.setDesc(action.getDesc());
        processNode.setType(action.getType());
        processNode.setBlockNodeId(action.getBlockNodeId());
        // Only the parameters of the action's output group are taken.
        processNode.setOutputParams(action.getParamByGroup(action.getOutputParamGroup()));
        return processNode;
    }
}
