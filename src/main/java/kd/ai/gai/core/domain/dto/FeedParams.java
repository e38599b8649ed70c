/*
 * Holds the body of an open API feedback request about a chat: who gave it, which assistant,
 * session, trace, message, process and agent it concerns, a like value and a typed feedback text.
 * The @ApiParam annotations mark every field required, but that is documentation only; this class
 * performs no checks. Primitive fields read 0 when the request omits them, while String fields
 * read null.
 */
package kd.ai.gai.core.domain.dto;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FeedParams {
    @ApiParam(value = "phone", example = "17299999999", required = true)
    private String phone;
    @ApiParam(value = "userName", example = "李明", required = true)
    private String userName;
    /**
     * A primitive long, so an absent assistant id binds as 0 rather than null.
     */
    @ApiParam(value = "assistantId", example = "20001", required = true)
    private long assistantId;
    @ApiParam(value = "chatSessionId", example = "4db5298160c544b7b7e9474298a7bfac", required = true)
    private String chatSessionId;//必需
    @ApiParam(value = "monitorTraceId", example = "160c544b7b7", required = true)
    private String monitorTraceId;
    @ApiParam(value = "messageId", example = "4db5298160c544b7b7e9474298a7bfac", required = true)
    private String messageId;
    @ApiParam(value = "feedbacksource", example = "苍穹APP", required = true)
    private String feedbackSource;
    /**
     * Also a primitive long that defaults to 0 when absent; agentId below has an example of the
     * same form but is kept as a String.
     */
    @ApiParam(value = "processId", example = "2035154476326733824", required = true)
    private long processId;
    @ApiParam(value = "agentId", example = "2035154476326733824", required = true)
    private String agentId;
    @ApiParam(value = "message", example = "这个内容的答案是对的。", required = true)
    private String message;
    /**
     * An int whose documented example is 1; an unset value reads 0, and no range is enforced here.
     */
    @ApiParam(value = "like", example = "1", required = true)
    private int like;
    /**
     * Typed as a free String, so values other than the two documented ones are stored without
     * complaint.
     */
    @ApiParam(value = "feedType", example = "suggestion/ask", required = true)
    private String feedType;//反馈类型：suggestion:建议,ask:提问
    @ApiParam(value = "feedContent", example = "回复内容不是事实", required = true)
    private String feedContent;


    /**
     * None of the accessors below trims, validates or converts; for example, like stays whatever
     * integer the caller set.
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(long assistantId) {
        this.assistantId = assistantId;
    }

    public String getFeedbackSource() {
        return feedbackSource;
    }

    public void setFeedbackSource(String feedbackSource) {
        this.feedbackSource = feedbackSource;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFeedType() {
        return feedType;
    }

    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    public String getFeedContent() {
        return feedContent;
    }

    public void setFeedContent(String feedContent) {
        this.feedContent = feedContent;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getMonitorTraceId() {
        return monitorTraceId;
    }

    public void setMonitorTraceId(String monitorTraceId) {
        this.monitorTraceId = monitorTraceId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public int getLike() {
        return like;
    }

    public void setLike(int like) {
        this.like = like;
    }
}
