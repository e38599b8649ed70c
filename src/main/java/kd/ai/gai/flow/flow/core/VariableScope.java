/*
 * Exposes only an id, which identifies the scope handed to plug-in compile methods.
 */
package kd.ai.gai.flow.flow.core;

/**
 * Where a plug-in is compiled: the node (or the flow root) whose variables, and those of the
 * enclosing nodes, groups and flow, it can see at run time.
 */
public interface VariableScope {

    String getId();
}
