/*
 * Three strings with Lombok accessors, all null until set.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * An input variable of a prompt: key, type and display name.
 */
@Getter
@Setter
public class PromptInVar implements Serializable {
    private static final long serialVersionUID = 1L;

    private String var;
    private String type;
    private String name;
}
