/*
 * Adds the event id to the step result, so one save reports all four ids. The four-argument
 * constructor passes the first three to StepLogResult.
 */
package kd.ai.gai.core.trace.entity;

/**
 * 保存事件日志后实际使用的会话、轨迹、步骤与事件 id
 */
public class EventLogResult extends StepLogResult {
    private static final long serialVersionUID = 1L;

    private long eventId;

    public EventLogResult() {
    }

    public EventLogResult(long sessionId, long traceId, long stepId, long eventId) {
        super(sessionId, traceId, stepId);
        this.eventId = eventId;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }
}
