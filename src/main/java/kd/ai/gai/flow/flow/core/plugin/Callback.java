/*
 * Second plug-in of a waiting node: it is compiled against the node's scope, then receives the
 * injected data before a signal releases the node.
 */
package kd.ai.gai.flow.flow.core.plugin;

import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;

/**
 * Makes a node wait after its Application ran, until FlowRuntime.inject hands it data and
 * FlowRuntime.signal lets it go on.
 */
public interface Callback {

    /**
     * Called at build time with the node as scope, just like Application.compile.
     */
    void compile(VariableScope scope);

    /** Takes the injected data; false marks the node as failed, which ends its path. */
    boolean inject(Execution e, Object params);
}
