/*
 * Serializable reference, with Lombok accessors, to a process: its id, number, name, description
 * and the flow text in fflow.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A process bound to an agent (not domain.dto.Process); fflow is its flow JSON.
 */
@Getter
@Setter
public class Process implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String description;
    private String fflow;
}
