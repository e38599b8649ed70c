/*
 * Describes an LLM node call inside a flow. It carries the flow and node ids, the user input, a
 * prompt id or inline prompt template content, string parameters, knowledge repository ids, a
 * model identifier and delivery flags. All members are plain fields with unchecked accessors.
 * isSync is set to false explicitly, and the other booleans are false by Java default, so every
 * flag is off until a setter turns it on.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.flow.PromptTemplateContent;

public class LLMActionMessage extends Message {
    private long flowId;
    private int nodeId;
    private String userInput;
    private long promptId;
    private boolean isStream;
    private Map<String, String> params;

    /**
     * This flag is only stored and returned; nothing in this class acts on it.
     */
    private boolean mergeLastMessageCard;

    private List<Long> repoIdList;

    private boolean isSync = false;

    /**
     * Model identifier kept as a string, null unless setLlm is called.
     */
    private String llm;
    /**
     * 提示词内容
     */
    private PromptTemplateContent promptTemplateContent;

    /**
     * Getters return stored references directly, so the params map and the repository id list stay
     * shared with whoever set them.
     */
    public String getUserInput() {
        return userInput;

    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public boolean isMergeLastMessageCard() {
        return mergeLastMessageCard;
    }

    public void setMergeLastMessageCard(boolean mergeLastMessageCard) {
        this.mergeLastMessageCard = mergeLastMessageCard;
    }

    public List<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(List<Long> repoIdList) {
        this.repoIdList = repoIdList;
    }

    public boolean isSync() {
        return isSync;
    }

    public void setSync(boolean sync) {
        isSync = sync;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public PromptTemplateContent getPromptTemplateContent() {
        return promptTemplateContent;
    }

    public void setPromptTemplateContent(PromptTemplateContent promptTemplateContent) {
        this.promptTemplateContent = promptTemplateContent;
    }
}
