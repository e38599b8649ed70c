/*
 * Holds one past exchange as a user and bot string pair for the Ali request history. Both strings
 * carry @MaskingField, like the other message texts in this package.
 */
package kd.ai.gai.core.domain.llm.base;

import kd.ai.gai.core.trust.annotation.MaskingField;

/**
 * One earlier round of the Ali request history: the user text and the bot reply.
 */
public class AliHistory {
    @MaskingField
    private String user;
    @MaskingField
    private String bot;

    public AliHistory() {
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getBot() {
        return bot;
    }

    public void setBot(String bot) {
        this.bot = bot;
    }
}
