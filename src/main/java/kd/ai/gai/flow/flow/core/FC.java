/*
 * Builds flows: the singleton factory hands out FlowBuilder implementations that write straight
 * into a new Flow. FlowBuilderImpl wraps the flow and a NodeBuilderImpl for its root node, so
 * top-level nodes and flow variables are added through that root. NodeBuilderImpl wraps one
 * NodeImpl and creates child builders for nested nodes. Transitions, groups, inputs and outputs
 * are recorded on the Flow without checks. end validates the inputs and seals the flow, which
 * checks transitions and compiles plug-ins.
 */
package kd.ai.gai.flow.flow.core;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.dt.DataType;
import kd.ai.gai.flow.flow.core.i.model.GroupImpl;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.ai.gai.flow.flow.core.plugin.Condition;
import kd.ai.gai.flow.flow.core.plugin.Listener;

/**
 * Entry to the flow engine: FC.getFactory().newInstance(id, name) starts a FlowBuilder.
 */
public final class FC {
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    private static final FC FACTORY = new FC();

    private FC() {
    }

    public static FC getFactory() {
        return FACTORY;
    }

    public FlowBuilder newInstance(String id, String name) {
        // Each call builds a separate Flow, whose root node takes the flow's id and name.
        return new FlowBuilderImpl(new Flow(id, name));
    }

    private static VariableBuilder declare(java.util.Map<String, VariableImpl> scope, String owner, String id,
            String name, String title, DataType type) {
        // owner is the node id, or "group:" plus the group id, matching the lookup in
        // Flow.variable.
        VariableImpl variable = new VariableImpl(owner, id, name, title, type);
        // Keyed by id, so a second declaration with the same id replaces the first in this scope.
        scope.put(id, variable);
        // The returned builder keeps editing the same VariableImpl, so an init value or attributes
        // set after declaration still apply.
        return new VariableBuilder() {
            @Override
            public VariableBuilder setInitValue(Object value) {
                variable.setInitValue(value);
                return this;
            }

            @Override
            public VariableBuilder setAttribute(String attr, Object value) {
                variable.setAttribute(attr, value);
                return this;
            }
        };
    }

    private static final class FlowBuilderImpl implements FlowBuilder {
        private final Flow flow;
        private final NodeBuilderImpl root;

        FlowBuilderImpl(Flow flow) {
            this.flow = flow;
            // The root builder is where top-level nodes and flow variables go; getRootBuilder
            // exposes it.
            this.root = new NodeBuilderImpl(this, flow.getRoot());
        }

        @Override
        public NodeBuilder node(String id, String name) {
            // Adds a top-level node, a child of the flow's root.
            return root.node(id, name);
        }

        @Override
        public VariableBuilder variable(String id, String name, String title, DataType type) {
            return root.variable(id, name, title, type);
        }

        @Override
        public TransitionBuilder transition(String id, String name, String fromNodeId, String toNodeId,
                Transition.Type type) {
            // Recorded without checks; seal, run from end, rejects a transition whose nodes do not
            // exist.
            Transition transition = flow.addTransition(id, name, fromNodeId, toNodeId, type);
            return new TransitionBuilder() {
                @Override
                public TransitionBuilder setCondition(Condition condition) {
                    transition.setCondition(condition);
                    return this;
                }
            };
        }

        @Override
        public FlowBuilder addInput(String varName) {
            // Order matters, because getInputVariables lists these variables in the order of the
            // FlowRuntime.execute arguments. Names are only checked at end.
            flow.inputs().add(varName);
            return this;
        }

        @Override
        public FlowBuilder addOutput(String varName) {
            // Outputs are recorded as given; nothing here checks them.
            flow.outputs().add(varName);
            return this;
        }

        @Override
        public GroupBuilder group(String id, String name) {
            // A repeated group id replaces the earlier group.
            GroupImpl group = flow.addGroup(id, name);
            return new GroupBuilder() {
                @Override
                public GroupBuilder addMember(String nodeId) {
                    // Member ids are checked only at seal, where ids that name no node are
                    // skipped.
                    group.getMembers().add(nodeId);
                    return this;
                }

                @Override
                public VariableBuilder variable(String vid, String vname, String title, DataType type) {
                    // Group variables get the owner "group:<id>", the form Flow.variable resolves.
                    return declare(group.getVariables(), "group:" + id, vid, vname, title, type);
                }
            };
        }

        @Override
        public NodeBuilder getRootBuilder() {
            return root;
        }

        @Override
        public Flow end() {
            // Each input must name a variable found by root.findVariable; otherwise this throws
            // before the flow is sealed.
            for (String name : flow.inputs()) {
                if (flow.getRoot().findVariable(name) == null) {
                    throw new IllegalStateException("input " + name + " is not a flow variable");
                }
            }
            // seal can still throw IllegalStateException for a transition naming an unknown node.
            flow.seal();
            return flow;
        }
    }

    private static final class NodeBuilderImpl implements NodeBuilder {
        private final FlowBuilderImpl flowBuilder;
        private final NodeImpl node;

        NodeBuilderImpl(FlowBuilderImpl flowBuilder, NodeImpl node) {
            this.flowBuilder = flowBuilder;
            this.node = node;
        }

        @Override
        public NodeBuilder node(String id, String name) {
            // Adds the node under this builder's node and returns a builder for it. An id already
            // used anywhere in the flow throws IllegalArgumentException.
            return new NodeBuilderImpl(flowBuilder, flowBuilder.flow.addNode(node, id, name));
        }

        @Override
        public VariableBuilder variable(String id, String name, String title, DataType type) {
            return declare(node.getVariables(), node.getId(), id, name, title, type);
        }

        @Override
        public NodeBuilder biz(Application application) {
            // No callback: Flow.dumpDiagram marks only nodes that have a callback as waiting.
            return biz(application, null);
        }

        @Override
        public NodeBuilder biz(Application application, Callback callback) {
            node.setBiz(application, callback);
            return this;
        }

        @Override
        public NodeBuilder listener(Event event, Listener listener) {
            node.addListener(event, listener);
            return this;
        }

        @Override
        public NodeBuilder setAttribute(String name, Object value) {
            node.setAttribute(name, value);
            return this;
        }

        @Override
        public NodeBuilder[] children() {
            // Wraps the node's current children in fresh builders; children added later are not
            // included.
            return node.getChildren().stream().map(c -> new NodeBuilderImpl(flowBuilder, c)).toArray(NodeBuilder[]::new);
        }

        @Override
        public FlowBuilder getFlowBuilder() {
            return flowBuilder;
        }

        @Override
        public NodeBuilder asyncBegin(TaskExecutor executor, String[] inVars, String[] outVars) {
            // The plain form passes the in and out variable names and leaves the mapping,
            // dependency and limit fields empty (null and 0).
            node.setAsync(new NodeImpl.Async(executor, inVars, outVars, null, null, null, 0));
            return this;
        }

        @Override
        public NodeBuilder asyncBegin(TaskExecutor executor, VariableMapping input, String[] dependVarIds,
                VariableMapping[] outputs, int limit) {
            // A batch block without an input mapping is refused here, when the flow is built,
            // rather than when it runs.
            if (input == null) {
                throw new IllegalArgumentException("a batch async block needs its input mapping");
            }
            node.setAsync(new NodeImpl.Async(executor, null, null, input, dependVarIds, outputs, limit));
            return this;
        }

        @Override
        public NodeBuilder asyncEnd() {
            // Marks this node as closing an async block.
            node.setAsyncEnd(true);
            return this;
        }

        @Override
        public NodeBuilder andSplit() {
            // andSplit and multiChoice both set the node's single split mode, so the later call
            // decides. andMerge and smartMerge do the same for the join mode.
            node.setSplit(NodeImpl.Split.ALL);
            return this;
        }

        @Override
        public NodeBuilder andMerge() {
            node.setJoin(NodeImpl.Join.ALL);
            return this;
        }

        @Override
        public NodeBuilder multiChoice() {
            node.setSplit(NodeImpl.Split.ALL_TRUE);
            return this;
        }

        @Override
        public NodeBuilder smartMerge() {
            node.setJoin(NodeImpl.Join.ACTIVE);
            return this;
        }

        @Override
        public NodeBuilder asStart() {
            // A start marker takes precedence over the no-incoming-transition rule in Flow.entry.
            node.setStart(true);
            return this;
        }

        @Override
        public NodeBuilder asEnd() {
            node.setEnd(true);
            return this;
        }
    }
}
