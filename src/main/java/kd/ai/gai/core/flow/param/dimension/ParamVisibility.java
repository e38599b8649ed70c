/*
 * Only constants, with no fields or methods; each value is identified by its name alone.
 */
package kd.ai.gai.core.flow.param.dimension;

/**
 * 参数可见性：PUBLIC 可被其它节点引用，PRIVATE 仅节点自身使用
 */
public enum ParamVisibility {
    PUBLIC,
    PRIVATE
}
