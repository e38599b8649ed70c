/*
 * Records one node's trace: input and output parameters, single named inputs, outputs and
 * metadata, the end result, and child logs created per node id and type.
 */
package kd.ai.gai.core.flow.biz;

import java.util.Map;

import kd.ai.gai.core.engine.Result;

public interface IFlowNodeLog{
    void logInputParams(final Map<String, Object> params);
    void logOutputParams(final Map<String, Object> params);
    void logInput(final String name, final Object value);
    void logOutput(final String name, final Object value);
    void logMetaData(final String name, final Object value);
    void logEnd(Result result);

    IFlowNodeLog createChildLog(String nodeId, String nodeType);
}
