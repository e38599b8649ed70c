// Stand-in of the host platform API (kd.bos): the standard OpenAPI response envelope (status, errorCode, message, data).
package kd.bos.openapi.common.result;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class OpenApiResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean status;
    private String errorCode;
    private String message;
    private Object data;

    public static OpenApiResultBuilder builder() {
        return new OpenApiResultBuilder();
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
