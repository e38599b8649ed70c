/*
 * Serializable base message holding only the chat session id; subclasses add their payloads and
 * are dispatched by their class.
 */
package kd.ai.gai.core.engine;

import java.io.Serializable;

/**
 * Base of every message the engine dispatches through HandlerFactory. It carries the chat
 * session the message belongs to; each message type adds its own payload.
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 4526081390743367312L;

    /**
     * Null until set. MserviceLLMHandler looks up its session context by this id.
     */
    private String chatSessionId;

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }
}
