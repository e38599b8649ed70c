/*
 * Declares a group of nodes that share its variables; addMember enrolls a node by id.
 */
package kd.ai.gai.flow.flow.core;

/** A group: its member nodes share the group's variables. */
public interface GroupBuilder extends VariableScopeBuilder {

    GroupBuilder addMember(String nodeId);
}
