/*
 * Carries the session, trace and step ids as plain longs, set either through the three-argument
 * constructor or through the setters. A result built with the no-argument constructor reports 0
 * for all three ids until they are set.
 */
package kd.ai.gai.core.trace.entity;

import java.io.Serializable;

/**
 * 保存步骤日志后实际使用的会话、轨迹与步骤 id
 */
public class StepLogResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private long sessionId;
    private long traceId;
    private long stepId;

    /**
     * Used for serialization and bean-style filling; every id starts at 0.
     */
    public StepLogResult() {
    }

    public StepLogResult(long sessionId, long traceId, long stepId) {
        this.sessionId = sessionId;
        this.traceId = traceId;
        this.stepId = stepId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getTraceId() {
        return traceId;
    }

    public void setTraceId(long traceId) {
        this.traceId = traceId;
    }

    public long getStepId() {
        return stepId;
    }

    public void setStepId(long stepId) {
        this.stepId = stepId;
    }
}
