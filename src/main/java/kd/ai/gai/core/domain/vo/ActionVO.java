/*
 * Pairs a ResultActionType with an untyped payload. data is an Object, so its concrete class
 * depends on the type; ChatData and ContextData serve as the chat and chatBottom payloads.
 */
package kd.ai.gai.core.domain.vo;

import kd.ai.gai.core.enuz.ResultActionType;

/**
 * One action pushed to the front end: the action type and its payload.
 */
public class ActionVO {
    private ResultActionType type;
    private Object data;

    public ActionVO() {
    }

    public ResultActionType getType() {
        return type;
    }

    public void setType(ResultActionType type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
