/*
 * Guard plug-in for transitions: it is compiled once against its source node and returns a yes or
 * no answer at run time.
 */
package kd.ai.gai.flow.flow.core.plugin;

import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;

/** Guard of a transition, tested on the execution of the node the transition leaves. */
public interface Condition {

    /**
     * True lets the transition be taken; false leaves it out.
     */
    boolean test(Execution e);

    /** Called once when the flow is built, with the source node as scope. */
    void compile(VariableScope scope);
}
