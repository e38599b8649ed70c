/*
 * Contract for callback messages that hand a flow a map of named output values.
 */
package kd.ai.gai.core.engine.message.llmcallback;

import java.util.Map;

/**
 * 调用action 自定义算子 返回需要的结果
 */
public interface IFlowActionCallBackMessage {

    Map<String, ?> getFlowOutput();
}
