/*
 * Only constants, with no fields or methods; each value is identified by its name alone.
 */
package kd.ai.gai.core.flow.param.dimension;

/**
 * 参数值来源：常量、引用其它节点的参数，或运行时动态产生
 */
public enum ParamSource {
    CONSTANT,
    REFERENCE,
    DYNAMIC
}
