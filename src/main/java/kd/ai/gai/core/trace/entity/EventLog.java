/*
 * Carries one trace event as an open-API model. It holds the step it belongs to, the event name,
 * its input and output text and its time, on top of the fields inherited from BaseLog. The class
 * is plain accessors, so the rules about saving it, such as a new step for an empty stepId, live
 * in the code that stores it.
 */
package kd.ai.gai.core.trace.entity;

import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 步骤下的一个事件（gai_log 的 subentryentity 行）。stepId 为空或 0 时保存会新建步骤。
 */
@ApiModel
public class EventLog extends BaseLog {
    /**
     * A Long rather than a long, so a request can leave the step out and get the new-step
     * behaviour.
     */
    @ApiParam(value = "步骤id", required = false, example = "0")
    private Long stepId;
    @ApiParam(value = "事件名称", required = false, example = "tool_call")
    private String eventName;
    @ApiParam(value = "事件输入", required = false, example = "xFzk")
    private String eventInput;
    @ApiParam(value = "事件输出", required = false, example = "xFzk")
    private String eventOutput;
    /**
     * A java.util.Date, so it can stay null when a request leaves it out.
     */
    @ApiParam(value = "事件时间", required = false, example = "0")
    private Date eventTime;

    public Long getStepId() {
        return stepId;
    }

    public void setStepId(Long stepId) {
        this.stepId = stepId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventInput() {
        return eventInput;
    }

    public void setEventInput(String eventInput) {
        this.eventInput = eventInput;
    }

    public String getEventOutput() {
        return eventOutput;
    }

    public void setEventOutput(String eventOutput) {
        this.eventOutput = eventOutput;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }
}
