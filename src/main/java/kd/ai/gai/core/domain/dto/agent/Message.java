/*
 * Holds one chat message record. It carries message, session, user, assistant, run and run-step
 * ids, a numeric type, content and thought text, a config tag, and an enable flag. It also carries
 * a creation time, skill id, type and source, a status, and two trace ids. Each field has one
 * hand-written getter and setter, and enable is the only field given a starting value.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

import kd.ai.gai.core.enuz.agent.EnableEnum;

public class Message {

    /**
     * All id fields are boxed Longs that stay null until set, so callers must check them before
     * unboxing.
     */
    private Long messageId;
    private Long sessionId;
    private Long userId;
    private Long assistantId;
    private Long runId;
    private Long runStepId;
    /**
     * Boxed, so getType() returns null on a new message, and unboxing that result throws
     * NullPointerException.
     */
    private Long type;
    //用户输入，或助手返回
    private String contentTag;
    private String thought;
    private String configTag;
    /**
     * EnableEnum.YES.getKeyStr() is evaluated once per new instance. setEnable can later replace
     * it with any string, null included.
     */
    private String enable = EnableEnum.YES.getKeyStr();
    /**
     * fastjson writes createTime with this pattern, with T between date and time, and
     * MicrosecondDateDeserializer reads it. Changing it changes the JSON that other code reads.
     */
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSS'000'", deserializeUsing = MicrosecondDateDeserializer.class)
    private Date createTime;
    private Long skillId;
    private String skillType;
    private String skillSrc;

    private String msgStatus;

    /**
     * traceId is a Long and chatTraceId below is a String. Each is set on its own, and neither
     * setter touches the other.
     */
    private Long traceId;

    private String chatTraceId;


    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public Long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(Long assistantId) {
        this.assistantId = assistantId;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public Long getRunStepId() {
        return runStepId;
    }

    public void setRunStepId(Long runStepId) {
        this.runStepId = runStepId;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public String getContentTag() {
        return contentTag;
    }

    public String getConfigTag() {
        return configTag;
    }

    public void setConfigTag(String configTag) {
        this.configTag = configTag;
    }

    public void setContentTag(String contentTag) {
        this.contentTag = contentTag;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it also changes this
     * message's createTime.
     */
    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Stores the given Date by reference. When fastjson writes it, the pattern above drops the
     * time zone and prints the milliseconds followed by three literal zeros.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getSkillId() {
        return skillId;
    }

    public void setSkillId(Long skillId) {
        this.skillId = skillId;
    }

    public String getSkillType() {
        return skillType;
    }

    public void setSkillType(String skillType) {
        this.skillType = skillType;
    }

    public String getSkillSrc() {
        return skillSrc;
    }

    public void setSkillSrc(String skillSrc) {
        this.skillSrc = skillSrc;
    }

    public String getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(String msgStatus) {
        this.msgStatus = msgStatus;
    }

    public String getThought() {
        return thought;
    }

    public void setThought(String thought) {
        this.thought = thought;
    }

    public Long getTraceId() {
        return traceId;
    }

    public void setTraceId(Long traceId) {
        this.traceId = traceId;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }
}
