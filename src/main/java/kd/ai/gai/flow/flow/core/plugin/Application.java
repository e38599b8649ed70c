package kd.ai.gai.flow.flow.core.plugin;

import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;

/** The work of a node (NodeBuilder.biz). */
public interface Application {

    /** Called once when the flow is built, with the node as scope. */
    void compile(VariableScope scope);

    /** Runs the node; exceptions suspend the run and reach the caller of execute/signal/resume. */
    void invoke(Execution e);
}
