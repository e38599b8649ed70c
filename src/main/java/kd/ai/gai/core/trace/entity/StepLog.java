/*
 * Extends BaseLog with the detail of a single trace step: parent step, input and output text,
 * begin and finish times, latency, thought, conversation records, an error code and the time of
 * the first token. The class declares no constructor, so only the implicit no-argument one exists;
 * BaseLog's five-argument constructor cannot be used to build it. An instance is therefore created
 * empty and filled through its own setters and the inherited ones. Nothing in the class links the
 * timing fields to one another.
 */
package kd.ai.gai.core.trace.entity;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class StepLog extends BaseLog {
    /**
     * A Long so that a step without a parent can leave it null.
     */
    @ApiParam(value = "父步骤id", required = false,example = "0")
    private Long parentStepId;

    @ApiParam(value = "步骤输入", required = false,example = "xFzk")
    private String stepInput;
    @ApiParam(value = "步骤输出", required = false,example = "xFzk")
    private String stepOutput;
    @ApiParam(value = "步骤开始时间", required = false,example = "0")
    private Date stepBeginTime;
    @ApiParam(value = "步骤完成时间", required = false,example = "0")
    private Date stepFinishTime;
    /**
     * Set directly by callers, not computed from stepBeginTime and stepFinishTime. Keeping the
     * three values consistent is up to whoever fills the bean.
     */
    @ApiParam(value = "步骤耗费时间", required = false,example = "3.0")
    private BigDecimal latency;
    @ApiParam(value = "思考", required = false,example = "thought")
    private String thought;
    @ApiParam(value = "上下文", required = false,example = "conversation")
    private String conversationRecords;
    /**
     * errorCode and firstTokenTime have no ApiParam annotation, unlike the other step fields.
     */
    private String errorCode;

    /**
     * Stored independently of stepBeginTime and stepFinishTime; no ordering between the three
     * dates is enforced.
     */
    private Date firstTokenTime;

    public Date getFirstTokenTime() {
        return firstTokenTime;
    }

    public void setFirstTokenTime(Date firstTokenTime) {
        this.firstTokenTime = firstTokenTime;
    }


    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getThought() {
        return thought;
    }

    public void setThought(String thought) {
        this.thought = thought;
    }

    public String getConversationRecords() {
        return conversationRecords;
    }

    public void setConversationRecords(String conversationRecords) {
        this.conversationRecords = conversationRecords;
    }

    public Long getParentStepId() {
        return parentStepId;
    }

    public void setParentStepId(Long parentStepId) {
        this.parentStepId = parentStepId;
    }


    public String getStepInput() {
        return stepInput;
    }

    public void setStepInput(String stepInput) {
        this.stepInput = stepInput;
    }

    public String getStepOutput() {
        return stepOutput;
    }

    public void setStepOutput(String stepOutput) {
        this.stepOutput = stepOutput;
    }

    public Date getStepBeginTime() {
        return stepBeginTime;
    }

    public void setStepBeginTime(Date stepBeginTime) {
        this.stepBeginTime = stepBeginTime;
    }

    public Date getStepFinishTime() {
        return stepFinishTime;
    }

    public void setStepFinishTime(Date stepFinishTime) {
        this.stepFinishTime = stepFinishTime;
    }

    public BigDecimal getLatency() {
        return latency;
    }

    public void setLatency(BigDecimal latency) {
        this.latency = latency;
    }
    
}
