/*
 * Marker node type for microservice steps; it adds no fields to Action.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 微服务节点 (ExecutionNodeType.MSERVICE)
 */
public class MserviceAction extends Action {

    private static final long serialVersionUID = -4310279536915608374L;
}
