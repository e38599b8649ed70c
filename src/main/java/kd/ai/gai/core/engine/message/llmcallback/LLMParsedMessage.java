/*
 * Base state for a callback that carries a parsed model reply. Subclasses such as the action
 * callback read it when building flow output. It holds task and error identifiers, stream
 * bookkeeping (sequence number, stream and end flags), the current reply and reasoning text
 * alongside full accumulated versions, an optional structured key/value result, and lists of
 * search results, file ids and knowledge citations. There is no logic beyond accessors, so every
 * rule about which fields are filled and in what order belongs to the code that sets them.
 */
package kd.ai.gai.core.engine.message.llmcallback;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.ActionCallbackMessage;

public abstract  class LLMParsedMessage extends ActionCallbackMessage {

    private String taskId;
    private String errCode;
    private String errMsg;
    private int seqNo;
    /**
     * Its accessors are isStream and setStream, so under JavaBeans naming the property is
     * "stream", not "isStream". The same holds for isEnd and the property "end".
     */
    private boolean isStream;
    private boolean parseOutput;
    private boolean isEnd;
    private String llmValue;
    private String llmThink;
    private List<LLMSearchInfo> searchInfos;

    private String allMsg;

    private String allThink;

    /**
     * Structured result. LLMActionCallbackMessage.getFlowOutput returns this map whole when it is
     * non-empty and ignores llmValue, llmThink and citationInfos.
     */
    private Map<String, String> jsonValue;

    private List<Long> fileIdList;

    /**
     * Starts as true, so a message reports citations unless a caller turns this off.
     */
    private boolean referenceOutput = true;

    private List<KnowledgeCitationData> citationInfos;

    /**
     * runtimeDoc and memoryProperties are package-private, unlike the other fields, so classes in
     * this package can reach them without accessors.
     */
    Map<String, Object> runtimeDoc;

    String memoryProperties;

    public boolean isReferenceOutput() {
        return referenceOutput;
    }

    public void setReferenceOutput(boolean referenceOutput) {
        this.referenceOutput = referenceOutput;
    }

    public List<KnowledgeCitationData> getCitationInfos() {
        return citationInfos;
    }

    public void setCitationInfos(List<KnowledgeCitationData> citationInfos) {
        this.citationInfos = citationInfos;
    }

    public List<Long> getFileIdList() {
        return fileIdList;
    }

    public void setFileIdList(List<Long> fileIdList) {
        this.fileIdList = fileIdList;
    }

    public String getLlmValue() {
        return llmValue;
    }

    public void setLlmValue(String llmValue) {
        this.llmValue = llmValue;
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
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public boolean isParseOutput() {
        return parseOutput;
    }

    public void setParseOutput(boolean parseOutput) {
        this.parseOutput = parseOutput;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    public Map<String, String> getJsonValue() {
        return jsonValue;
    }

    public void setJsonValue(Map<String, String> jsonValue) {
        this.jsonValue = jsonValue;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getAllMsg() {
        return allMsg;
    }

    public void setAllMsg(String allMsg) {
        this.allMsg = allMsg;
    }

    public Map<String, Object> getRuntimeDoc() {
        return runtimeDoc;
    }

    public void setRuntimeDoc(Map<String, Object> runtimeDoc) {
        this.runtimeDoc = runtimeDoc;
    }

    public String getMemoryProperties() {
        return memoryProperties;
    }

    public void setMemoryProperties(String memoryProperties) {
        this.memoryProperties = memoryProperties;
    }

    public List<LLMSearchInfo> getSearchInfos() {
        return searchInfos;
    }

    public void setSearchInfos(List<LLMSearchInfo> searchInfos) {
        this.searchInfos = searchInfos;
    }

    public String getLlmThink() {
        return llmThink;
    }

    public void setLlmThink(String llmThink) {
        this.llmThink = llmThink;
    }

    public String getAllThink() {
        return allThink;
    }

    public void setAllThink(String allThink) {
        this.allThink = allThink;
    }
}
