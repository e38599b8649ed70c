// Stand-in of the host platform API (kd.bos): builds success/failure OpenApiResult envelopes.
package kd.bos.openapi.common.result;

import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiResultBuilder {

    public OpenApiResult success(Object data) {
        OpenApiResult result = new OpenApiResult();
        result.setStatus(true);
        result.setErrorCode(ApiErrorCode.OK.getStatusCode());
        result.setMessage("");
        result.setData(data);
        return result;
    }

    public OpenApiResult fail(String message, String errorCode) {
        OpenApiResult result = new OpenApiResult();
        result.setStatus(false);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }
}
