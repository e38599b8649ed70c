package kd.ai.gai.core.flow.build.attribute;

/**
 * 记录流程节点附加属性
 */
public enum NodeAttribute {
    /**
     * 节点流程定义id
     */
    NODE_ID,
    /**
     * 是否需要初始化变量
     */
    REQUIRES_INIT_VARIABLES,
    /**
     * 是否需要记录过程日志
     */
    REQUIRES_TRACE_LOG,



}
