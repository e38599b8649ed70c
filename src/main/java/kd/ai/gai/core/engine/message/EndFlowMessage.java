/*
 * Bean for ending one flow instance. error and errorCode are separate fields that nothing here
 * ties together, so an error flag may come with a null code.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;
import kd.bos.exception.ErrorCode;

/**
 * Ends flow instance flowId, normally or with an error (EndFlowHandler).
 */
public class EndFlowMessage extends Message {

    private static final long serialVersionUID = -5043395185063410791L;

    private long flowId;
    /**
     * false unless set, so a message built without it ends the flow as a normal finish.
     */
    private boolean error;
    private ErrorCode errorCode;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
