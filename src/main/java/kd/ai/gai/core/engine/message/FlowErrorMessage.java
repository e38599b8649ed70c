/*
 * Bean for reporting a failed flow: the flow id, the ErrorCode and an optional replacement text.
 * Every field keeps what its setter received, and none is required by this class.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;
import kd.bos.exception.ErrorCode;

/**
 * Reports a failed flow: the error is pushed to the user and the flow ends (FlowErrorHandler).
 */
public class FlowErrorMessage extends Message {

    private static final long serialVersionUID = 1672088154093271526L;

    /**
     * A primitive, so an unset id reads as 0.
     */
    private long flowId;
    private ErrorCode errorCode;
    /**
     * Text sent to the user instead of the error, used with Errors.FAKE_OK.
     */
    private String msg;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
