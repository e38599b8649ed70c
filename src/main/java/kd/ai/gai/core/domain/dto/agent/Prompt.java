/*
 * Serializable reference, with Lombok accessors, to a prompt: its id, number, name, description
 * and the list of VarParam variables it takes.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A prompt bound to an agent (not the prompt definition domain.dto.Prompt).
 */
@Getter
@Setter
public class Prompt implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String description;
    private List<VarParam> varParams;
}
