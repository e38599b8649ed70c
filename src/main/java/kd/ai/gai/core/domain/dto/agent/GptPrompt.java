/*
 * Serializable carrier, with Lombok accessors, of a prompt id, the user input and a map of
 * variable values keyed by String.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A prompt call: which prompt, the user input and the prompt variables.
 */
@Getter
@Setter
public class GptPrompt implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long promptId;
    private String input;
    private Map<String, String> varParams;
}
