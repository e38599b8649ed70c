/*
 * Picks an INodeBuilderFactory for each action and runs a common build sequence around it.
 * buildNode compiles the action's parameter references and lets the factory create the node. It
 * tags the node and its direct children with the action id, then declares parent-scope variables,
 * then node-scope variables that don't clash with them. Finally it registers the listener for
 * every engine event. Failures are logged and rethrown as a node build error naming the action.
 */
package kd.ai.gai.core.flow.build;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.build.attribute.NodeAttribute;
import kd.ai.gai.core.flow.build.impl.BasicNodeBuilderFactory;
import kd.ai.gai.core.flow.build.impl.BatchProcessNodeBuilderFactory;
import kd.ai.gai.core.flow.build.impl.LoopNodeBuilderFactory;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.flow.flow.core.BlockBuilder;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.plugin.Listener;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class NodeBuilderFactory {
    private final static Log logger = LogFactory.getLog(NodeBuilderFactory.class);

    /**
     * Filled once in the static block with shared instances for Loop and Parallel; no shown code
     * writes to it afterwards.
     */
    private final static Map<ProcessNodeType, INodeBuilderFactory> mapNodeBuilderFC = new HashMap<>(2);

    static {
        mapNodeBuilderFC.put(ProcessNodeType.Loop, new LoopNodeBuilderFactory());
        mapNodeBuilderFC.put(ProcessNodeType.Parallel, new BatchProcessNodeBuilderFactory());
    }

    private static INodeBuilderFactory getNodeBuilderFactory(Action action) {
        ProcessNodeType nodeType = action.getNodeType();
        // A node type with no entry yields null, so the code falls through to the batch or basic
        // choice.
        INodeBuilderFactory factory = mapNodeBuilderFC.getOrDefault(nodeType, null);
        if (factory != null) {
            return factory;
        }

        // A BatchAction that is not a Loop or Parallel node uses a new batch factory only when
        // batching is enabled; every other action gets a new BasicNodeBuilderFactory.
        if (action instanceof BatchAction) {
            if (((BatchAction) action).isEnableBatch()) {
                return new BatchProcessNodeBuilderFactory();
            }
        }

        return new BasicNodeBuilderFactory();
    }


    public static NodeBuilder buildNode(BlockBuilder parent, Context context, Flow gaiFlow, Action action) {
        INodeBuilderFactory factory = getNodeBuilderFactory(action);
        return buildNode(factory, parent, context, gaiFlow, action);
    }


    public static NodeBuilder buildNode(INodeBuilderFactory factory, BlockBuilder parent, Context context, Flow gaiFlow, Action action) {
        try {
            // Runs before the factory builds the node, so the factory and the scope methods see
            // the compiled parameter references.
            action.compileParamReference(gaiFlow);

            NodeBuilder nodeBuilder = factory.buildNode(parent, context, gaiFlow, action);

            nodeBuilder.setAttribute(NodeAttribute.NODE_ID.name(), action.getId());
            nodeBuilder.setAttribute(NodeAttribute.REQUIRES_INIT_VARIABLES.name(), Boolean.TRUE);

            NodeBuilder[] children = nodeBuilder.children();
            // Only the direct children get the action's NODE_ID; deeper descendants are not tagged
            // here.
            for (NodeBuilder child : children) {
                child.setAttribute(NodeAttribute.NODE_ID.name(), action.getId());
            }


            // 在parent作用域创建变量并记录参数名
            List<ParamDefinition> parentScopeDefinitions = factory.getParentScopeDefinitions(action);
            Set<String> parentScopesParams = new HashSet<>(parentScopeDefinitions.size());
            parentScopeDefinitions.forEach(paramDefinition -> {
                VariableBuilderFactory.build(parent, action, paramDefinition);
                // The dedup key joins the name and the direction enum name, so "query" as INPUT
                // gives "queryINPUT" and does not clash with "query" as OUTPUT.
                parentScopesParams.add(paramDefinition.getName() + paramDefinition.getDirection().name());
            });


            // currentScope命名冲突检查, 如果与parentScope命名冲突, 则不创建variableBuilder
            List<ParamDefinition> currentScopeDefinitions = factory.getCurrentScopeDefinitions(action);
            currentScopeDefinitions.forEach(paramDefinition -> {
                if (parentScopesParams.contains(paramDefinition.getName() + paramDefinition.getDirection().name())) {
                    // Returning from the lambda skips only this definition; the current-scope
                    // variable is not created because the parent scope already has one with the
                    // same name and direction.
                    return;
                }
                VariableBuilderFactory.build(nodeBuilder, action, paramDefinition);
            });

            Listener listener = factory.getListener(context, gaiFlow, action);
            if (listener != null) {
                // REQUIRES_TRACE_LOG is set only when a listener exists, and the same listener
                // instance is registered for every Event value.
                nodeBuilder.setAttribute(NodeAttribute.REQUIRES_TRACE_LOG.name(), Boolean.TRUE);

                Event[] events = Event.values();
                for (Event event : events) {
                    nodeBuilder.listener(event, listener);
                }
            }

            return nodeBuilder;
        } catch (Exception ex) {
            logger.error("节点构建失败", ex);
            throw new KDBizException(ex, Errors.flowBuildNodeError(action.getName(), ex.getMessage()));
        }
    }


}
