/*
 * Event hook plug-in; per node and event, listeners run in the order they were registered.
 */
package kd.ai.gai.flow.flow.core.plugin;

import kd.ai.gai.flow.flow.core.Execution;

/** Runs at an Event of a node (NodeBuilder.listener); e.current().getLabel() tells which. */
public interface Listener {

    void execute(Execution e);
}
