/*
 * A mutable bean that holds the identifiers and context shared by trace log records: session and
 * chat session, trace, user, cloud and app ids, the step type, the model, the GPT process and node
 * ids, tags, metadata, a token count and a creation time. Values arrive either through the
 * five-argument constructor or through individual setters. Nothing is computed or validated, so
 * every field stays null until something assigns it. StepLog extends this class with per-step
 * detail. The ApiModel and ApiParam annotations describe the fields for the openapi layer and are
 * not checked here.
 */
package kd.ai.gai.core.trace.entity;

import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BaseLog {
    /**
     * A String with no ApiParam annotation, kept apart from the Long sessionId below; neither
     * value is derived from the other.
     */
    private String chatSessionId;
    @ApiParam(value = "session会话id",required = false, example = "0")
    private Long sessionId;
    @ApiParam(value = "追踪ID",required = false, example = "0")
    private Long traceId;
    @ApiParam(value = "用户ID",required = false, example = "1726852733228639232")
    private Long userId;
    @ApiParam(value = "业务云ID", required = false, example = "ai")
    private String cloudId;
    @ApiParam(value = "业务应用", required = false, example = "gai")
    private String appId;
    /**
     * The only field the annotation marks as required. That flag documents the API, but this class
     * still accepts null and never checks it.
     */
    @ApiParam(value = "步骤类型,如vector-retrieval，embedding，generation等", required = true, example = "embedding")
    private String stepType;
    @ApiParam(value = "模型名", required = false, example = "KINGDEE_FINANCE_GPT")
    private String modelName;
    @ApiParam(value = "GPT任务id", required = false, example = "0")
    private Long gptProcessId;
    @ApiParam(value = "GPT任务的流程节点id", required = false, example = "0")
    private Long gptProcessNodeId;
    @ApiParam(value = "标签", required = false, example = "")
    private String tags;
    @ApiParam(value = "元数据", required = false, example = "")
    private String metadata;
    /**
     * An Integer rather than an int, so a count that was never set reads back as null, not 0.
     */
    @ApiParam(value = "token数",required = false, example = "0")
    private Integer totalToken;
    //创建时间
    private Date createTime;

    /**
     * Like promptId, assistantId and agentId, this field has no ApiParam annotation, so it carries
     * no API description.
     */
    private String monitorTraceId;

    private Long promptId;

    private Long assistantId;
    private Long agentId;

    public Long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(Long assistantId) {
        this.assistantId = assistantId;
    }

    public Long getAgentId() {
        return agentId;
    }

    public void setAgentId(Long agentId) {
        this.agentId = agentId;
    }

    public Long getPromptId() {
        return promptId;
    }

    public void setPromptId(Long promptId) {
        this.promptId = promptId;
    }

    public String getMonitorTraceId() {
        return monitorTraceId;
    }

    public void setMonitorTraceId(String monitorTraceId) {
        this.monitorTraceId = monitorTraceId;
    }

    /**
     * Leaves every field null; callers fill the bean through the setters.
     */
    public BaseLog() {
    }


    /**
     * Sets only these five identity fields. stepType, modelName, createTime and the rest stay null
     * until their setters are called.
     */
    public BaseLog(Long sessionId, Long traceId, Long userId, String cloudId, String appId) {
        this.sessionId = sessionId;
        this.traceId = traceId;
        this.userId = userId;
        this.cloudId = cloudId;
        this.appId = appId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public Long getTraceId() {
        return traceId;
    }

    public void setTraceId(Long traceId) {
        this.traceId = traceId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getStepType() {
        return stepType;
    }

    public void setStepType(String stepType) {
        this.stepType = stepType;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public Long getGptProcessId() {
        return gptProcessId;
    }

    public void setGptProcessId(Long gptProcessId) {
        this.gptProcessId = gptProcessId;
    }

    public Long getGptProcessNodeId() {
        return gptProcessNodeId;
    }

    public void setGptProcessNodeId(Long gptProcessNodeId) {
        this.gptProcessNodeId = gptProcessNodeId;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public Integer getTotalToken() {
        return totalToken;
    }

    public void setTotalToken(Integer totalToken) {
        this.totalToken = totalToken;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
    
}
