/*
 * A serializable bean linking a user and an assistant to two session ids. The four-argument
 * constructor fills every field, and the no-arg one leaves them for setters.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Header row of a stored chat history: who chatted with which assistant in which session.
 */
@Getter
@Setter
public class ChatInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The ids are primitive longs, so an unset id reads as 0 rather than null.
     */
    private long userId;
    private long assistantId;
    /** Global (login) session id. */
    private String sessionId;
    private String chatSessionId;

    public ChatInfo() {
    }

    public ChatInfo(long userId, long assistantId, String sessionId, String chatSessionId) {
        this.userId = userId;
        this.assistantId = assistantId;
        this.sessionId = sessionId;
        this.chatSessionId = chatSessionId;
    }
}
