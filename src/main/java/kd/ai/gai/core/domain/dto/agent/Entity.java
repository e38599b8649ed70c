/*
 * Serializable description, with Lombok accessors, of one business entity for the model: its id,
 * name, full name and list of Field entries.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A business entity described to the model: its id, names and fields.
 */
@Getter
@Setter
public class Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String fullName;
    private List<Field> fields;
}
