/*
 * Names the two flow-level attributes: the parameter position mode and the gai flow definition.
 */
package kd.ai.gai.core.flow.build.attribute;

public enum FlowAttribute {
    /**
     * 参数位置模式
     */
    PARAM_MODE,
    /**
     * gai流程定义
     */
    GAI_FLOW,
}
