/*
 * A plain data holder for one piece of model output, meant to be passed between the engine and its
 * callers. It carries a task id, an error code and message, a sequence number, whether the output
 * is streamed and whether it is the last piece, the answer text, the thinking text and document
 * reference data. Both full constructors leave sessionId unset, so it is filled only through
 * setSessionId.
 */
package kd.ai.gai.core.engine;

public class APILLMData {
    /**
     * Neither constructor assigns this field, so it stays null until setSessionId is called.
     */
    private String sessionId;
    /**
     * 任务id
     */
    private String taskId;
    /**
     * 错误代码
     */
    private String errCode;
    /**
     * 错误消息
     */
    private String errMsg;

    /**
     * 顺序号
     */
    private long seqNo;
    /**
     * 是否流式
     */
    private boolean isStream;

    /**
     * 是否结束
     */
    private boolean isEnd;
    /**
     * 文字消息
     */
    private String llmValue;
    /**
     * 思考内容
     */
    private String llmThink;
    /**
     * 文档来源信息
     */
    private String referenceInfos;

    public APILLMData() {
    }

    /**
     * Fills every field except llmThink and sessionId, which stay null; use the nine-argument form
     * when thinking text is present.
     */
    public APILLMData(String taskId, String errCode, String errMsg, long seqNo, boolean isStream, boolean isEnd, String llmValue, String referenceInfos) {
        this.taskId = taskId;
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.seqNo = seqNo;
        this.isStream = isStream;
        this.isEnd = isEnd;
        this.llmValue = llmValue;
        this.referenceInfos = referenceInfos;
    }

    /**
     * Takes the same arguments as the eight-argument form, with llmThink inserted just before
     * referenceInfos, so a caller that swaps the two strings stores them in the wrong fields.
     */
    public APILLMData(String taskId, String errCode, String errMsg, long seqNo, boolean isStream, boolean isEnd, String llmValue, String llmThink, String referenceInfos) {
        this.taskId = taskId;
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.seqNo = seqNo;
        this.isStream = isStream;
        this.isEnd = isEnd;
        this.llmValue = llmValue;
        this.llmThink = llmThink;
        this.referenceInfos = referenceInfos;
    }

    public String getReferenceInfos() {
        return referenceInfos;
    }

    public void setReferenceInfos(String referenceInfos) {
        this.referenceInfos = referenceInfos;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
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

    public long getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(long seqNo) {
        this.seqNo = seqNo;
    }

    public boolean isStream() {
        return isStream;
    }

    /**
     * Under JavaBeans naming, isStream and setStream expose a property called "stream", not
     * "isStream".
     */
    public void setStream(boolean stream) {
        isStream = stream;
    }

    public boolean isEnd() {
        return isEnd;
    }

    /**
     * Under JavaBeans naming, isEnd and setEnd form the property "end".
     */
    public void setEnd(boolean end) {
        isEnd = end;
    }

    public String getLlmValue() {
        return llmValue;
    }

    public void setLlmValue(String llmValue) {
        this.llmValue = llmValue;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getLlmThink() {
        return llmThink;
    }

    public void setLlmThink(String llmThink) {
        this.llmThink = llmThink;
    }
}
