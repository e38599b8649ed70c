/*
 * Wraps a service reply in one generic envelope carrying a request id, a success flag, an error
 * code, a message and a payload. The static factories are the usual entry point: success variants
 * set status true with code "0", error variants set status false with code "-1" unless a code is
 * passed, and each fills the request id from the current request context's trace id.
 */
package kd.ai.gai.core.search.dto;

import kd.bos.context.RequestContext;

/**
 * 返回对象类，根据业务使用
 *
 */
public class ResponseDTO<T> {

    /**
     * The code and message pairs fixed here are the defaults the factories use when no code or
     * message is given; success(msg, t) and successMsg keep code "0" but replace the message.
     */
    private static final String SUCCESS_CODE = "0";
    private static final String SUCCESS_MSG = "success";
    private static final String ERROR_CODE = "-1";
    private static final String ERROR_MSG = "error";

    /**
     * 请求id
     */
    private String requestId;
    /**
     * 是否成功
     */
    private Boolean status;
    /**
     * 错误码
     */
    private String errCode;
    /**
     * 错误信息
     */
    private String errMsg;
    /**
     * 返回值
     */
    private T data;

    public static <T> ResponseDTO<T> success() {
        return new ResponseDTO<>(true, SUCCESS_CODE, SUCCESS_MSG, null);
    }
    public static <T> ResponseDTO<T> success(T t) {
        return new ResponseDTO<>(true, SUCCESS_CODE, SUCCESS_MSG, t);
    }

    public static <T> ResponseDTO<T> success(String msg, T t) {
        return new ResponseDTO<>(true, SUCCESS_CODE, msg, t);
    }

    public static <T> ResponseDTO<T> successMsg(String msg) {
        return new ResponseDTO<>(true, SUCCESS_CODE, msg, null);
    }

    public static <T> ResponseDTO<T> error() {
        return new ResponseDTO<>(false, ERROR_CODE, ERROR_MSG, null);
    }


    public static <T> ResponseDTO<T> error(String msg) {
        return new ResponseDTO<>(false, ERROR_CODE, msg, null);
    }

    public static <T> ResponseDTO<T> error(String code, String msg) {
        return new ResponseDTO<>(false, code, msg, null);
    }

    public static <T> ResponseDTO<T> error(String code, String msg, T t) {
        return new ResponseDTO<>(false, code, msg, t);
    }

    public static <T> ResponseDTO<T> errorData(String msg, T t) {
        return new ResponseDTO<>(false, ERROR_CODE, msg, t);
    }

    /**
     * Leaves every field null, including status, so getStatus returns null rather than false until
     * a setter is called.
     */
    public ResponseDTO() {
    }

    /**
     * Status is set to true whatever code is passed, so a failed reply needs the four-argument
     * constructor or an error factory.
     */
    public ResponseDTO(String errCode, String errMsg, T data) {
        this.requestId = RequestContext.get().getTraceId();
        this.status = true;
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.data = data;
    }

    public ResponseDTO(Boolean status, String errCode, String errMsg, T data) {
        // The request id comes from the trace id of RequestContext.get(); the five-argument
        // constructor below takes the id from the caller instead.
        this.requestId = RequestContext.get().getTraceId();
        this.status = status;
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.data = data;
    }

    public ResponseDTO(String requestId, Boolean status, String errCode, String errMsg, T data) {
        this.requestId = requestId;
        this.status = status;
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.data = data;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ResponseDTO{" +
                "requestId='" + requestId + '\'' +
                ", status=" + status +
                ", errCode='" + errCode + '\'' +
                ", errMsg='" + errMsg + '\'' +
                ", data=" + data +
                '}';
    }


}
