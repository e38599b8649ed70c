/*
 * Serializable holder, through Lombok getters and setters, of a user's id, display name and
 * picture value.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The user shown beside chat messages.
 */
@Getter
@Setter
public class ChatUser implements Serializable {
    private static final long serialVersionUID = 1L;

    private String userId;
    private String userName;
    private String picture;
}
