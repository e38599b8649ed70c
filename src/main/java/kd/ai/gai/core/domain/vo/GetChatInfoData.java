/*
 * Returns chat configuration: the model, the prompt template, the model style, an optional custom
 * style, and a configSus flag. The class has no no-argument constructor, so each instance starts
 * from one of the three constructors. They differ only in whether configSus and llmCustomStyle are
 * given.
 */
package kd.ai.gai.core.domain.vo;

public class GetChatInfoData {
    private String llm;
    private String promptTemplate;
    private String llmStyle;
    private String llmCustomStyle;
    /**
     * Starts as true, so the three-argument constructor always yields true unless setConfigSus
     * changes it later.
     */
    private boolean configSus = true;

    public GetChatInfoData(String llm, String promptTemplate, String llmStyle) {
        this.llm = llm;
        this.promptTemplate = promptTemplate;
        this.llmStyle = llmStyle;
    }

    public GetChatInfoData(String llm, String promptTemplate, String llmStyle, boolean configSus) {
        this.llm = llm;
        this.promptTemplate = promptTemplate;
        this.llmStyle = llmStyle;
        this.configSus = configSus;
    }

    /**
     * The only constructor that sets llmCustomStyle. With the other two it stays null until
     * setLlmCustomStyle is called.
     */
    public GetChatInfoData(String llm, String promptTemplate, String llmStyle, String llmCustomStyle, boolean configSus) {
        this.llm = llm;
        this.promptTemplate = promptTemplate;
        this.llmStyle = llmStyle;
        this.configSus = configSus;
        this.llmCustomStyle = llmCustomStyle;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public String getPromptTemplate() {
        return promptTemplate;
    }

    public void setPromptTemplate(String promptTemplate) {
        this.promptTemplate = promptTemplate;
    }

    public String getLlmStyle() {
        return llmStyle;
    }

    public void setLlmStyle(String llmStyle) {
        this.llmStyle = llmStyle;
    }

    public boolean isConfigSus() {
        return configSus;
    }

    public void setConfigSus(boolean configSus) {
        this.configSus = configSus;
    }

    public String getLlmCustomStyle() {
        return llmCustomStyle;
    }

    public void setLlmCustomStyle(String llmCustomStyle) {
        this.llmCustomStyle = llmCustomStyle;
    }
}
