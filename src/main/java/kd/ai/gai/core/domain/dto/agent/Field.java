/*
 * Serializable triple of a field's name, description and type, with Lombok-generated getters and
 * setters.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A field of an entity as described to the model (JSON keys name, desc, type).
 */
@Getter
@Setter
public class Field implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String desc;
    private String type;
}
