/*
 * Serializable carrier, with Lombok getters and setters, of a chat session's ids, owner,
 * assistant, title, client type, last user message and timestamps. Every field is a String except
 * clientType, which is a long.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A chat session as shown to the client; ids are Strings.
 */
@Getter
@Setter
public class ChatSessionDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String sessionId;
    private String userId;
    private String opUserName;
    private String assistantId;
    private String title;
    private long clientType;
    private String lastUserMessage;
    private String lastMessageTime;
    private String createTime;
    private String modifyTime;
}
