/*
 * Fluent interface for setting up one node while a flow is built: its work, listeners, attributes,
 * and how control enters and leaves it. The split and merge markers choose how outgoing
 * transitions are taken and how incoming paths are awaited. asyncBegin opens a branch or a batch
 * on a TaskExecutor, and a plain asyncBegin needs some later node on its path marked asyncEnd.
 * asStart and asEnd mark where a block begins and where a path stops. Every setter returns a
 * NodeBuilder, so calls chain.
 */
package kd.ai.gai.flow.flow.core;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.ai.gai.flow.flow.core.plugin.Listener;

/**
 * Builds a node. Child nodes (node(...)) make it a block: they run after its own work.
 */
public interface NodeBuilder extends BlockBuilder {

    /** The node's work. */
    NodeBuilder biz(Application application);

    /** The node's work; with a callback the node then waits for inject and signal. */
    NodeBuilder biz(Application application, Callback callback);

    /**
     * Registers a listener that runs at the given event of this node.
     */
    NodeBuilder listener(Event event, Listener listener);

    /**
     * Stores a free-form value that can be read back through Node.getAttribute.
     */
    NodeBuilder setAttribute(String name, Object value);

    /**
     * Builders of this node's child nodes.
     */
    NodeBuilder[] children();

    /**
     * The builder of the flow this node belongs to, for going back to flow-level declarations.
     */
    FlowBuilder getFlowBuilder();

    /**
     * The path starting at this node runs on the executor, with its own copies of the inVars and
     * its own memory, until a node marked asyncEnd; there the path returns to the caller's side
     * (the outVars copied back). The caller's side waits for its branches before it goes on.
     */
    NodeBuilder asyncBegin(TaskExecutor executor, String[] inVars, String[] outVars);

    /**
     * This node runs once per element of the list variable input.from, in branches on the
     * executor (at most limit at a time; 0 for no limit). Each branch holds the element in
     * input.to and copies of dependVarIds and of the outputs' item variables; when all are done,
     * each outputs[i].from list is set to the branches' outputs[i].to values, in element order.
     */
    NodeBuilder asyncBegin(TaskExecutor executor, VariableMapping input, String[] dependVarIds,
            VariableMapping[] outputs, int limit);

    /** Ends the async path begun upstream (a batch node ends its own branches). */
    NodeBuilder asyncEnd();

    /** Takes every outgoing transition whose condition (if any) holds. */
    NodeBuilder andSplit();

    /** Waits for all incoming paths (or for every path still able to arrive). */
    NodeBuilder andMerge();

    /** Takes every outgoing transition whose condition (if any) holds. */
    NodeBuilder multiChoice();

    /** Waits for the paths that are still able to arrive. */
    NodeBuilder smartMerge();

    /** Marks the node its block starts with. */
    NodeBuilder asStart();

    /** Marks a node after which its path ends. */
    NodeBuilder asEnd();
}
