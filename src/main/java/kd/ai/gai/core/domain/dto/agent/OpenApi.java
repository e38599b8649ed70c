/*
 * Serializable reference, with Lombok accessors, holding the id, number, name and description of
 * one OpenAPI.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * An OpenAPI bound to an agent.
 */
@Getter
@Setter
public class OpenApi implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String description;
}
