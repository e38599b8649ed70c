/*
 * Holds the user and system prompt text of a model step together with its input and output
 * variable lists. The class is a plain container.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * out: LLMAction的产物/输出/output。in: LLMAction的参数/入参/input。
 */
public class PromptTemplateContent {

    /**
     * Both prompts start non-null. The two-argument constructor and the setters do no check, so
     * they can replace either prompt with null.
     */
    private String userPrompt = "";
    private String sysPrompt = "";

    /**
     * The lists start empty and mutable, and the getters return the live lists, so adding to a
     * returned list changes this object.
     */
    private List<Var> inputVarList = new ArrayList<>();
    private List<Var> outputVarList = new ArrayList<>();


    public PromptTemplateContent() {
    }

    public PromptTemplateContent(String userPrompt, String sysPrompt) {
        this.userPrompt = userPrompt;
        this.sysPrompt = sysPrompt;
    }

    public String getUserPrompt() {
        return userPrompt;
    }

    public String getSysPrompt() {
        return sysPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    public void setSysPrompt(String sysPrompt) {
        this.sysPrompt = sysPrompt;
    }

    public List<Var> getInputVarList() {
        return inputVarList;
    }

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setInputVarList(List<Var> inputVarList) {
        this.inputVarList = inputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }
}
