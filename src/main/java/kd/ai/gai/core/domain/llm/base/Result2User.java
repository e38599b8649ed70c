/*
 * Gathers what is returned to the user for one request: a code with an error message, the task id,
 * the answer and think text, search results and reference chunks. It also holds a trust-layer
 * context, the model parameters as a string, and a set of long time marks around retrieval, safety
 * checks, the prompt and model inference. The class only stores values and computes nothing. A
 * stage duration such as endChunk minus beforeChunk is left to the reader, and any mark that was
 * never set reads 0.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.domain.llm.LLMSearchInfo;

/**
 * 回复给用户的内容及构件
 */
public class Result2User {
    /**
     * 返回编码
     */
    private String code;
    /**
     * 错误信息
     */
    private String errMsg;
    /**
     * 任务节点，主要指定流式输出的内容
     */
    private String taskId;
    /**
     * 正文内容
     */
    private String content;
    /**
     * 思考内容
     */
    private String think;
    /**
     * 搜索内容
     */
    private List<LLMSearchInfo> searchInfoList;
    /**
     * Context from the trust layer for this request; it stays null until setTrustLayerContext is
     * called.
     */
    private TrustLayerContext trustLayerContext;
    /**
     * 模型参数
     */
    private String llmParamString;
    /**
     * 参考文档，chunk
     */
    private List<Chunk> chunkList;
    /**
     * 记录 向量检索前
     */
    private long beforeChunk;
    /**
     * 记录 向量检索后
     */
    private long endChunk;
    /**
     * 记录 安全检测前
     */
    private long startTrust;
    /**
     * 记录 安全检测后
     */
    private long endTrust;
    /**
     * 记录大模型推理前
     */
    private long startLlm;
    /**
     * 提示词运行前
     */
    private long startPrompt;
    /**
     * 提示词运行后
     */
    private long endPrompt;

    /**
     * Leaves every field at its default: null for the references and 0 for the time marks.
     */
    public Result2User() {
    }

    /**
     * Leaves think, searchInfoList and the other fields unset, so think reads null.
     */
    public Result2User(String code, String errMsg, String taskId, String content) {
        this.code = code;
        this.errMsg = errMsg;
        this.taskId = taskId;
        this.content = content;
    }

    /**
     * Takes think before content. Both are Strings, so swapping the two arguments still compiles
     * and silently stores the reasoning as the answer.
     */
    public Result2User(String code, String errMsg, String taskId, String think, String content) {
        this.code = code;
        this.errMsg = errMsg;
        this.taskId = taskId;
        this.think = think;
        this.content = content;
    }

    public long getStartPrompt() {
        return startPrompt;
    }

    /**
     * Each time mark is a plain long with no check. Setting an end mark lower than its start, or
     * never setting the start, gives a negative or meaningless difference.
     */
    public void setStartPrompt(long startPrompt) {
        this.startPrompt = startPrompt;
    }

    public long getEndPrompt() {
        return endPrompt;
    }

    public void setEndPrompt(long endPrompt) {
        this.endPrompt = endPrompt;
    }

    public long getStartLlm() {
        return startLlm;
    }

    public void setStartLlm(long startLlm) {
        this.startLlm = startLlm;
    }

    public long getStartTrust() {
        return startTrust;
    }

    public void setStartTrust(long startTrust) {
        this.startTrust = startTrust;
    }

    public long getEndTrust() {
        return endTrust;
    }

    public void setEndTrust(long endTrust) {
        this.endTrust = endTrust;
    }

    public long getBeforeChunk() {
        return beforeChunk;
    }

    public void setBeforeChunk(long beforeChunk) {
        this.beforeChunk = beforeChunk;
    }

    public long getEndChunk() {
        return endChunk;
    }

    public void setEndChunk(long endChunk) {
        this.endChunk = endChunk;
    }

    /**
     * The list reference is stored and returned as is, so changes a caller makes to it show up
     * here.
     */
    public List<Chunk> getChunkList() {
        return chunkList;
    }

    public void setChunkList(List<Chunk> chunkList) {
        this.chunkList = chunkList;
    }

    public String getLlmParamString() {
        return llmParamString;
    }

    public void setLlmParamString(String llmParamString) {
        this.llmParamString = llmParamString;
    }

    public TrustLayerContext getTrustLayerContext() {
        return trustLayerContext;
    }

    public void setTrustLayerContext(TrustLayerContext trustLayerContext) {
        this.trustLayerContext = trustLayerContext;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getThink() {
        return think;
    }

    public void setThink(String think) {
        this.think = think;
    }

    public List<LLMSearchInfo> getSearchInfoList() {
        return searchInfoList;
    }

    public void setSearchInfoList(List<LLMSearchInfo> searchInfoList) {
        this.searchInfoList = searchInfoList;
    }


}
