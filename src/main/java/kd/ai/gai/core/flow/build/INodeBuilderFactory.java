/*
 * Strategy for building one engine node from an action. buildNode creates the node under the
 * parent block, and the two scope methods supply parameter definitions to declare in the parent
 * scope and in the node's own scope. getListener defaults to the node application returned by
 * NodeApplicationFactory.
 */
package kd.ai.gai.core.flow.build;

import java.util.List;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.biz.NodeApplicationFactory;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.flow.flow.core.BlockBuilder;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.plugin.Listener;

public interface INodeBuilderFactory {

    NodeBuilder buildNode(BlockBuilder parent, Context context, Flow gaiFlow, Action action);

    List<ParamDefinition> getParentScopeDefinitions(Action action);

    List<ParamDefinition> getCurrentScopeDefinitions(Action action);

    default Listener getListener(Context context, Flow gaiFlow, Action action) {
        return NodeApplicationFactory.getNodeApplication(context, gaiFlow, action);
    }
}
