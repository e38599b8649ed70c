/*
 * Declares the fluent interface for assembling a flow. Top-level nodes come through the inherited
 * BlockBuilder methods, and transitions link nodes by id at any nesting level. addInput and
 * addOutput bind run arguments and results to flow variables in call order, so the order of
 * addInput calls fixes which execute argument feeds which variable. end seals the whole definition
 * into a Flow.
 */
package kd.ai.gai.flow.flow.core;

/**
 * Builds a flow. Nodes added here are the top-level nodes; the first one without incoming
 * transitions (or the one marked asStart) is where a run starts.
 */
public interface FlowBuilder extends BlockBuilder {

    /**
     * Adds a transition between two nodes (given by id, at any level). After a node completes,
     * the first of its transitions whose condition holds is taken, else the first one without a
     * condition (andSplit and multiChoice nodes take every transition that applies).
     */
    TransitionBuilder transition(String id, String name, String fromNodeId, String toNodeId, Transition.Type type);

    /** Binds the next argument of FlowRuntime.execute to this flow variable. */
    FlowBuilder addInput(String varName);

    /** Adds this flow variable to FlowRuntime.getOutput. */
    FlowBuilder addOutput(String varName);

    GroupBuilder group(String id, String name);

    /** The root block holding the top-level nodes. */
    NodeBuilder getRootBuilder();

    /** Finishes the flow: checks the transitions and compiles the plug-ins. */
    Flow end();
}
