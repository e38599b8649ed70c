/*
 * Plain data holder for an action's basic settings: a numeric id, lists of input and output
 * variables, an LLM prompt text, a list of repository names and an icon path. It has only getters
 * and setters and sets no defaults, so unset lists and strings are null and the id is 0 until set.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

public class ActionBaseInfo {
    /** actionID */
    private int actionId;
    /** 输出项 */
    private List<Var> outputVarList;
    /** 输入项 */
    private List<Var> inputVarList;
    /** LLM的提示词 */
    private String llmPromptLLM;
    /** 使用多个repo */
    private List<String> repoName;

    private String iconPath;

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }

    public List<Var> getInputVarList() {
        return inputVarList;
    }

    public void setInputVarList(List<Var> inputVarList) {
        this.inputVarList = inputVarList;
    }

    public String getLlmPromptLLM() {
        return llmPromptLLM;
    }

    public void setLlmPromptLLM(String llmPromptLLM) {
        this.llmPromptLLM = llmPromptLLM;
    }

    public List<String> getRepoName() {
        return repoName;
    }

    public void setRepoName(List<String> repoName) {
        this.repoName = repoName;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }
}
