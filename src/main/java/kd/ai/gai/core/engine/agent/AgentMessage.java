/*
 * Mutable carrier for one agent invocation: the agent definition, the user input, the flow and
 * node ids, and the run settings. AgentHandler fills in a missing runId and may force streaming,
 * and planners read the message to build prompts. The same object rides inside
 * AgentCallBackMessage, so the callback sees the values process used.
 */
package kd.ai.gai.core.engine.agent;

import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.engine.Message;

public class AgentMessage extends Message {

    /**
     * Null until AgentHandler.process assigns a generated id; a value set beforehand is kept and
     * is returned in the result data.
     */
    private String runId;

    /**
     * The message ids are boxed Long, so an unset id is null rather than 0.
     */
    private Long messageId;

    private Long assistantMessageId;

    private Agent agent;

    /**
     * Boxed Integer defaulting to 0; setRememberCount accepts null, so readers cannot assume
     * unboxing is safe.
     */
    private Integer rememberCount = 0;

    /**
     * Copied into the callback message along with nodeId, and used by flowError to address the
     * failing flow.
     */
    private long flowId;

    private int nodeId;
    //用户输入
    private String userInput;

    /**
     * Copied into the LLMMessage; process forces it to true when the agent is switched to Rag.
     */
    private boolean isStream;

    //是否作为工具调用
    private boolean asTool = false;

    private int retries;

    private long startTime;

    private boolean lastMessage;

    private String rawUserInput;

    public boolean isLastMessage() {
        return lastMessage;
    }

    public Integer getRememberCount() {
        return rememberCount;
    }

    public void setRememberCount(Integer rememberCount) {
        this.rememberCount = rememberCount;
    }

    public void setLastMessage(boolean lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getRawUserInput() {
        return rawUserInput;
    }

    public void setRawUserInput(String rawUserInput) {
        this.rawUserInput = rawUserInput;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getAssistantMessageId() {
        return assistantMessageId;
    }

    public void setAssistantMessageId(Long assistantMessageId) {
        this.assistantMessageId = assistantMessageId;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isAsTool() {
        return asTool;
    }

    public void setAsTool(boolean asTool) {
        this.asTool = asTool;
    }
}
