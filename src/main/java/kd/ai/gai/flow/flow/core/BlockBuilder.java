/*
 * Common interface for adding child nodes, whether at the flow's top level or inside a node.
 */
package kd.ai.gai.flow.flow.core;

/** Something nodes can be added to: the flow (top level) or a node (which becomes a block). */
public interface BlockBuilder extends VariableScopeBuilder {

    NodeBuilder node(String id, String name);
}
