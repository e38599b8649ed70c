/*
 * Serializable triple of a prompt variable's key, display name and type, with Lombok accessors.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A variable of an agent prompt.
 */
@Getter
@Setter
public class VarParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private String name;
    private String type;
}
