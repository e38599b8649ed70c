/*
 * Carries the outcome of one handler run: an optional error code, a string data map, a callback
 * flag, a trace id and a status. The status starts as RUNNING and is changed only through
 * setStatus. The task id is stored inside the data map under TASK_ID rather than in a field of its
 * own.
 */
package kd.ai.gai.core.engine;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;

public class Result {

    public static final String TASK_ID = "task_id";
    private ErrorCode errorCode;

    private Map<String, String> data;

    private boolean isCallback;

    private String traceId;

    public Result(){

    }

    public enum Status{
        RUNNING, END
    }

    /**
     * Every new Result starts as RUNNING, whichever constructor is used.
     */
    private Status status = Status.RUNNING;

    public Result(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public Result(ErrorCode errorCode,boolean isCallback) {
        this.errorCode = errorCode;
        this.isCallback = isCallback;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public boolean isCallback() {
        return isCallback;
    }

    public void setCallback(boolean callback) {
        isCallback = callback;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setTaskId(String taskId) {
        // Creates the data map on first use. If a map was set earlier, the task id is added to
        // that same map.
        if(data == null){
            data = new HashMap<>();
        }
        data.put(TASK_ID,taskId);
    }

    public String getTaskId() {
        // Returns null both when there is no data map and when the map has no task_id entry.
        if(data == null){
            return null;
        }
        return data.get(TASK_ID);
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
