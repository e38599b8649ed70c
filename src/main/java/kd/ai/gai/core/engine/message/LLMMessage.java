/*
 * Request object for calling an external LLM. It names the prompt by id or carries a Prompt
 * object. It also holds string parameters, prior user history, the current user input, knowledge
 * repository ids with a top-K recall limit, sync and stream flags, and an LLMParsedMessage to use
 * as the callback. The class only stores these values: it neither reconciles promptId with prompt
 * nor checks any flag or limit.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

/**
 * LLM调用消息，根据paramMap和promptId调用外部LLM,可发起同步或异步调用
 */
public class LLMMessage extends Message {
    private long promptId;
    private Prompt prompt;
    /**
     * Unlike the other fields, this one is protected, so subclasses can read and set the sync flag
     * directly.
     */
    protected boolean sync;
    private boolean isStream;
    private Map<String, String> paramMap;

    private List<UserHistoryMessage> history;

    private String userInput;

    /**
     * The callback is stored as an LLMParsedMessage, which is the type JsonUtil serializes through
     * its dedicated adapter.
     */
    private LLMParsedMessage callbackMessage;

    /**
     * 传入用于知识召回的知识库id
     */
    private List<Long> repoIdList;
    /**
     * 召回的最大匹配个数
     */
    private int useKnowledgeTopK;

    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public Prompt getPrompt() {
        return prompt;
    }

    public void setPrompt(Prompt prompt) {
        this.prompt = prompt;
    }

    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public LLMParsedMessage getCallbackMessage() {
        return callbackMessage;
    }

    public void setCallbackMessage(LLMParsedMessage callbackMessage) {
        this.callbackMessage = callbackMessage;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public List<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(List<Long> repoIdList) {
        this.repoIdList = repoIdList;
    }

    public int getUseKnowledgeTopK() {
        return useKnowledgeTopK;
    }

    public void setUseKnowledgeTopK(int useKnowledgeTopK) {
        this.useKnowledgeTopK = useKnowledgeTopK;
    }

    public List<UserHistoryMessage> getHistory() {
        return history;
    }

    public void setHistory(List<UserHistoryMessage> history) {
        this.history = history;
    }
}
