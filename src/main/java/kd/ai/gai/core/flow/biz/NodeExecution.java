/*
 * Holds the context, flow and action that every biz-layer node execution works with, and names the
 * keys under which node executions store values on an Execution.
 */
package kd.ai.gai.core.flow.biz;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;

/**
 * biz层父类节点
 * @param <T> Action节点类
 */
public abstract class NodeExecution<T extends Action> {
    protected Context context;
    protected Flow gaiFlow;
    protected T action;

    public NodeExecution(Context context, Flow gaiFlow, T action) {
        this.context = context;
        this.gaiFlow = gaiFlow;
        this.action = action;
    }

    /**
     * NODE_LOG holds a node's trace log; CURRENT_PARENT_LOG holds the log that descendant
     * executions attach to.
     */
    public static class Properties{
        public static final String NODE_LOG = "NODE_LOG";
        public static final String CURRENT_PARENT_LOG = "CURRENT_PARENT_LOG";

        public static final String IS_EXECUTING_CONDITION = "EXECUTING_CONDITION";
        public static final String EXECUTING_CONDITION_TONODE_ID = "EXECUTING_CONDITION_TONODE_ID";
    }

}
