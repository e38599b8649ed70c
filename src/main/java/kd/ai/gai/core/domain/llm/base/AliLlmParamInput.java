/*
 * Holds input for a model call: a debug flag, earlier conversation turns as AliHistory entries, a
 * list of chat messages and a prompt string. The setters store the given list references as they
 * are, and only history and prompt carry @MaskingField.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

import kd.ai.gai.core.trust.annotation.MaskingField;

/**
 * 阿里的入参
 */
public class AliLlmParamInput {
    private boolean debug;
    @MaskingField
    private List<AliHistory> history;
    private List<MessageItem4AzureBaiduTencentXf> messages;
    @MaskingField
    private String prompt;

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public List<AliHistory> getHistory() {
        return history;
    }

    public void setHistory(List<AliHistory> history) {
        this.history = history;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public List<MessageItem4AzureBaiduTencentXf> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> messages) {
        this.messages = messages;
    }
}
