/*
 * A plain serializable pair of a user turn and its assistant reply. The no-arg constructor lets a
 * deserializer build it empty and fill it through setters.
 */
package kd.ai.gai.core.domain.chat;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * One user/assistant exchange of a chat history. Gson writes it into prompt text, so the field
 * names are what the model reads.
 */
@Getter
@Setter
public class ChatHistoryMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String user;
    private String assistant;

    public ChatHistoryMessage() {
    }

    public ChatHistoryMessage(String user, String assistant) {
        this.user = user;
        this.assistant = assistant;
    }
}
