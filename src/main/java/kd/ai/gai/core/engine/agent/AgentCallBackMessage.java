/*
 * Callback payload for an agent's LLM call. It extends the parsed LLM reply with the AgentMessage
 * that started the call, so the callback can choose the same planner again.
 */
package kd.ai.gai.core.engine.agent;

import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

public class AgentCallBackMessage extends LLMParsedMessage {
    private AgentMessage agentMessage;

    private long traceId;

    public AgentMessage getAgentMessage() {
        return agentMessage;
    }

    public void setAgentMessage(AgentMessage agentMessage) {
        this.agentMessage = agentMessage;
    }

    public long getTraceId() {
        return traceId;
    }

    public void setTraceId(long traceId) {
        this.traceId = traceId;
    }
}
