package kd.ai.gai.core.flow.build.attribute;

/**
 * 记录执行过程附加节点变量属性
 *
 */
public enum VariableAttribute {
    /**
     * 定义来源的流程节点Id
     */
    NODE_ID,
    /**
     * 变量对应的参数定义
     */
    PARAM_DEFINITION,
    /**
     * 是否需要初始化
     */
    REQUIRES_INIT,



}
