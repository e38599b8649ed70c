/*
 * Marker node type for script steps; it adds no fields to Action.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 脚本节点 (ExecutionNodeType.SCRIPT)
 */
public class ScriptAction extends Action {

    private static final long serialVersionUID = 1873407529118063412L;
}
