/*
 * Collects the inputs for assembling a model prompt in one mutable bean. These are the system
 * prompt template and its variable map, earlier history, retrieved chunks, the new user input, and
 * the model style and custom parameter JSON. Everything is set through setters after the empty
 * constructor, with no checks.
 */
package kd.ai.gai.core.domain.llm;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LlmStyle;

/**
 * Input of LlmService.buildPrompt.
 */
public class PromptBuildParam {
    private String user;
    /**
     * stream is a primitive and defaults to false.
     */
    private boolean stream;
    /**
     * reference is a Boolean and starts null, so readers must tell an unset reference apart from
     * false.
     */
    private Boolean reference;
    /**
     * In the LlmParam subclasses in this package, a non-empty custom JSON takes precedence over
     * the style.
     */
    private LlmStyle llmStyle;
    private String systemPromptTemplate;
    /**
     * The map and both lists are stored as given, not copied, so a caller's later changes show
     * through.
     */
    private Map<String, String> variableMap;
    private List<UserHistoryMessage> history;
    private List<Chunk> chunkList;
    private String userInput;
    private String customParamJson;

    public PromptBuildParam() {
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public Boolean getReference() {
        return reference;
    }

    public void setReference(Boolean reference) {
        this.reference = reference;
    }

    public LlmStyle getLlmStyle() {
        return llmStyle;
    }

    public void setLlmStyle(LlmStyle llmStyle) {
        this.llmStyle = llmStyle;
    }

    public String getSystemPromptTemplate() {
        return systemPromptTemplate;
    }

    public void setSystemPromptTemplate(String systemPromptTemplate) {
        this.systemPromptTemplate = systemPromptTemplate;
    }

    public Map<String, String> getVariableMap() {
        return variableMap;
    }

    public void setVariableMap(Map<String, String> variableMap) {
        this.variableMap = variableMap;
    }

    public List<UserHistoryMessage> getHistory() {
        return history;
    }

    public void setHistory(List<UserHistoryMessage> history) {
        this.history = history;
    }

    public List<Chunk> getChunkList() {
        return chunkList;
    }

    public void setChunkList(List<Chunk> chunkList) {
        this.chunkList = chunkList;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getCustomParamJson() {
        return customParamJson;
    }

    public void setCustomParamJson(String customParamJson) {
        this.customParamJson = customParamJson;
    }
}
