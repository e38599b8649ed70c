/*
 * Serializable pair of a String id and the question text, with Lombok-generated getters and
 * setters.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A suggested opening question of an agent.
 */
@Getter
@Setter
public class Question implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String value;
}
