/*
 * Only constants, with no fields; RecommendNodeApplicationImpl passes OUTPUT when it reads a repo
 * node's outputList.
 */
package kd.ai.gai.core.flow.param.dimension;

/**
 * 参数方向：节点的入参、出参，或既是入参又是出参
 */
public enum ParamDirection {
    INPUT,
    OUTPUT,
    BOTH
}
