/*
 * A serializable bean for one chat entry, with optional think text kept apart from the content.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of a chat history. type 0 is the user, 1 the assistant, any other value the third
 * (system) slot. time is stamped at construction and orders the history.
 */
@Getter
@Setter
public class ChatItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private int type;
    private String content;
    private String think;
    /**
     * The initialiser runs for every constructor, including the no-arg one, and a deserializer
     * that sets time overwrites it. Items created in the same millisecond share a time, so time
     * alone does not order them.
     */
    private long time = System.currentTimeMillis();

    public ChatItem() {
    }

    public ChatItem(int type, String content) {
        this.type = type;
        this.content = content;
    }

    public ChatItem(int type, String content, String think) {
        this.type = type;
        this.content = content;
        this.think = think;
    }
}
