/*
 * Carries the arguments of one prompt call. These are the prompt number to run, whether the reply
 * streams, the user input, knowledge-base ids, named variable values, a top-K count for knowledge
 * lookup, and a session id. Accessors are hand-written except for sessionId, which Lombok
 * supplies.
 */
package kd.ai.gai.core.domain.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class PromptParams {
    private String promptNumber;
    private boolean stream;
    private String input;
    /**
     * Package-private rather than private, so classes in this package can read and write it
     * directly as well as through the accessors.
     */
    List<Long> repoIds;
    private Map<String,String> varParams;
    /**
     * Stays 0 unless setUseKnowledgeTopK is called, because neither constructor assigns it.
     */
    private int useKnowledgeTopK;
    @Setter
    @Getter
    private String sessionId;

    public PromptParams() {
    }

    /**
     * Assigns five fields and leaves useKnowledgeTopK at 0 and sessionId null. The list and map
     * are stored by reference, so later changes the caller makes to them show through here.
     */
    public PromptParams(String promptNumber, boolean stream, String input, List<Long> repoIds, Map<String, String> varParams) {
        this.promptNumber = promptNumber;
        this.stream = stream;
        this.input = input;
        this.repoIds = repoIds;
        this.varParams = varParams;
    }

    public List<Long> getRepoIds() {
        return repoIds;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
    }

    public String getPromptNumber() {
        return promptNumber;
    }

    public void setPromptNumber(String promptNumber) {
        this.promptNumber = promptNumber;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public Map<String, String> getVarParams() {
        return varParams;
    }

    public void setVarParams(Map<String, String> varParams) {
        this.varParams = varParams;
    }

    public int getUseKnowledgeTopK() {
        return useKnowledgeTopK;
    }

    public void setUseKnowledgeTopK(int useKnowledgeTopK) {
        this.useKnowledgeTopK = useKnowledgeTopK;
    }
}
