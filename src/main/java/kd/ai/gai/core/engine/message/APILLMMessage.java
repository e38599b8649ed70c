/*
 * A plain bean that the sender fills through setters and the handler reads through getters.
 * Nothing is checked or defaulted, so unset references stay null and unset numbers stay 0 or
 * false.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * OpenAPI prompt call: runs prompt promptId with the given variables; the answer comes back
 * through APICallbackMessage (APILLMHandler).
 */
public class APILLMMessage extends Message {

    /**
     * Fixed so that serialized instances stay readable across compatible edits of the class.
     */
    private static final long serialVersionUID = -1203954418757102316L;

    private String userInput;
    private long promptId;
    private boolean stream;
    /**
     * Prompt variables by name.
     */
    private Map<String, String> paramMap;
    private List<Long> repoIdList;
    /**
     * A primitive, so an unset value reads as 0 and cannot be told apart from an explicit 0.
     */
    private int useKnowledgeTopK;

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made through it show in the message.
     */
    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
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
}
