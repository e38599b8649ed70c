/*
 * Carries one step of an agent run as a mutable bean that fastjson reads and writes. Id fields tie
 * the step to its run and message. String fields hold its type, status, error details and skill
 * type, and Date fields hold its lifecycle and audit timestamps. Each field has its own getter and
 * setter, and no method checks or relates the values, so any field can be null and any combination
 * can be stored.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class RunStep {
    private Long runStepId;
    private Long runId;
    private Long messageId;
    /**
     * The full Message object is kept beside messageId, but the setters are independent, so
     * nothing makes message.getId-style data and messageId agree.
     */
    private Message message;
    private String type;
    private String stepStatus;
    /**
     * The details and error message are kept as tag strings; the class does not parse them.
     */
    private String stepDetailsTag;
    private String stepErrorMsgTag;
    /**
     * The error code is a String rather than a number, so codes such as leading-zero or
     * alphanumeric values survive unchanged.
     */
    private String stepErrorCode;

    private String agentSkillType;

    /**
     * fastjson writes these dates with this pattern. Date keeps only milliseconds, so the six
     * fraction digits end in "000": 45 ms is written as ".045000". MicrosecondDateDeserializer reads
     * six digits back as microseconds.
     */
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSS'000'", deserializeUsing = MicrosecondDateDeserializer.class)
    private Date stepExpiredAt;
    /**
     * The remaining date fields carry the same format and deserializer, so every timestamp in a
     * step round-trips through the same six-digit fraction text.
     */
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSS'000'", deserializeUsing = MicrosecondDateDeserializer.class)
    private Date stepStartedAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSS'000'", deserializeUsing = MicrosecondDateDeserializer.class)
    private Date stepCancelledAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSS'000'", deserializeUsing = MicrosecondDateDeserializer.class)
    private Date stepFailedAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSS'000'", deserializeUsing = MicrosecondDateDeserializer.class)
    private Date stepCompletedAt;
    /**
     * The token counts are boxed Integer, so a count that was never reported stays null instead of
     * reading as 0.
     */
    private Integer stepPromptTokens;
    private Integer stepCompletionTokens;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSS'000'", deserializeUsing = MicrosecondDateDeserializer.class)
    private Date stepCreateTime;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSS'000'", deserializeUsing = MicrosecondDateDeserializer.class)
    private Date stepModifyTime;

    /**
     * Unlike the Date fields, time has no JSONField format, so whatever text is stored here is
     * written out as is.
     */
    private String time;

    public String getAgentSkillType() {
        return agentSkillType;
    }

    public void setAgentSkillType(String agentSkillType) {
        this.agentSkillType = agentSkillType;
    }

    public Long getRunStepId() {
        return runStepId;
    }

    public void setRunStepId(Long runStepId) {
        this.runStepId = runStepId;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStepStatus() {
        return stepStatus;
    }

    public void setStepStatus(String stepStatus) {
        this.stepStatus = stepStatus;
    }

    public String getStepDetailsTag() {
        return stepDetailsTag;
    }

    public void setStepDetailsTag(String stepDetailsTag) {
        this.stepDetailsTag = stepDetailsTag;
    }

    public String getStepErrorMsgTag() {
        return stepErrorMsgTag;
    }

    public void setStepErrorMsgTag(String stepErrorMsgTag) {
        this.stepErrorMsgTag = stepErrorMsgTag;
    }

    public String getStepErrorCode() {
        return stepErrorCode;
    }

    public void setStepErrorCode(String stepErrorCode) {
        this.stepErrorCode = stepErrorCode;
    }

    public Date getStepExpiredAt() {
        return stepExpiredAt;
    }

    public void setStepExpiredAt(Date stepExpiredAt) {
        this.stepExpiredAt = stepExpiredAt;
    }

    public Date getStepStartedAt() {
        return stepStartedAt;
    }

    public void setStepStartedAt(Date stepStartedAt) {
        this.stepStartedAt = stepStartedAt;
    }

    public Date getStepCancelledAt() {
        return stepCancelledAt;
    }

    public void setStepCancelledAt(Date stepCancelledAt) {
        this.stepCancelledAt = stepCancelledAt;
    }

    public Date getStepFailedAt() {
        return stepFailedAt;
    }

    public void setStepFailedAt(Date stepFailedAt) {
        this.stepFailedAt = stepFailedAt;
    }

    public Date getStepCompletedAt() {
        return stepCompletedAt;
    }

    public void setStepCompletedAt(Date stepCompletedAt) {
        this.stepCompletedAt = stepCompletedAt;
    }

    public Integer getStepPromptTokens() {
        return stepPromptTokens;
    }

    public void setStepPromptTokens(Integer stepPromptTokens) {
        this.stepPromptTokens = stepPromptTokens;
    }

    public Integer getStepCompletionTokens() {
        return stepCompletionTokens;
    }

    public void setStepCompletionTokens(Integer stepCompletionTokens) {
        this.stepCompletionTokens = stepCompletionTokens;
    }

    public Date getStepCreateTime() {
        return stepCreateTime;
    }

    public void setStepCreateTime(Date stepCreateTime) {
        this.stepCreateTime = stepCreateTime;
    }

    public Date getStepModifyTime() {
        return stepModifyTime;
    }

    public void setStepModifyTime(Date stepModifyTime) {
        this.stepModifyTime = stepModifyTime;
    }

    /**
     * This returns the stored reference itself, so changes a caller makes to the Message show up
     * in this step.
     */
    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
