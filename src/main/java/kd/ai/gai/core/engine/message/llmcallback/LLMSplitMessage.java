/*
 * Bean that carries one gateway packet to the handlers, with every field set and read as given and
 * nothing checked. The outcome is spread over status, errCode and errMsg, and the packet's
 * position over stream and streamSeqNO.
 */
package kd.ai.gai.core.engine.message.llmcallback;

import java.util.List;

import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.engine.ActionCallbackMessage;

/**
 * One packet of an asynchronous model answer as the model gateway delivers it: the raw result
 * lines of task id, its status ("success", "stopped"), error code and message, and its place in
 * the stream. MessageSplitHandler checks, de-masks and re-splits it.
 */
public class LLMSplitMessage extends ActionCallbackMessage {

    private static final long serialVersionUID = -1779431004893127440L;

    /**
     * Task id of the model call.
     */
    private long id;
    /**
     * Plain text such as "success" or "stopped", not an enum, so any other value passes through as
     * well.
     */
    private String status;
    /**
     * Raw answer lines in the format of the model provider.
     */
    private List<String> result;
    private String errCode;
    private String errMsg;
    private boolean stream;
    /**
     * A primitive, so an unset value reads as 0, which a reader cannot tell from a packet numbered
     * 0.
     */
    private int streamSeqNO;
    /**
     * Web search results the answer is based on.
     */
    private List<LLMSearchInfo> searchInfoList;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<String> getResult() {
        return result;
    }

    public void setResult(List<String> result) {
        this.result = result;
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

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public int getStreamSeqNO() {
        return streamSeqNO;
    }

    public void setStreamSeqNO(int streamSeqNO) {
        this.streamSeqNO = streamSeqNO;
    }

    public List<LLMSearchInfo> getSearchInfoList() {
        return searchInfoList;
    }

    public void setSearchInfoList(List<LLMSearchInfo> searchInfoList) {
        this.searchInfoList = searchInfoList;
    }
}
