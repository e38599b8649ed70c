/*
 * Serializable holder for an entity-query step's settings: a model identifier, user and system
 * prompts, a string-to-string variable map and the user input. No logic runs here; each field is
 * set through a constructor or setter and read back unchanged.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;
import java.util.Map;

/**
 * 实体查询节点
 */
public class QueryEntityConfig implements Serializable {
    /**
     * A fixed serialization id keeps instances written by Java serialization readable as long as
     * this value stays the same.
     */
    private static final long serialVersionUID = -6617920445948050166L;

    private String llm;

    private String userPrompt;
    private String sysPrompt;

    private Map<String, String> varMap;

    private String userInput;

    public QueryEntityConfig() {
    }

    /**
     * Leaves varMap and userInput null, so they must be set separately.
     */
    public QueryEntityConfig(String llm, String userPrompt, String sysPrompt) {
        this.llm = llm;
        this.userPrompt = userPrompt;
        this.sysPrompt = sysPrompt;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public String getUserPrompt() {
        return userPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    public Map<String, String> getVarMap() {
        return varMap;
    }

    public void setVarMap(Map<String, String> varMap) {
        this.varMap = varMap;
    }

    public String getSysPrompt() {
        return sysPrompt;
    }

    public void setSysPrompt(String sysPrompt) {
        this.sysPrompt = sysPrompt;
    }
}
