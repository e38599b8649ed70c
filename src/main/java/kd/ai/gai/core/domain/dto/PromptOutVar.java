/*
 * A serializable bean whose jsonAnalysis flag defaults to false.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * An output variable of a prompt. var is also the key read from the model's JSON answer unless
 * jsonAnalysis is off.
 */
@Getter
@Setter
public class PromptOutVar implements Serializable {
    private static final long serialVersionUID = 1L;

    private String var;
    private String type;
    private String name;
    /**
     * The Lombok getter is suppressed so that the hand-written getJsonAnalysis, with a get-
     * prefix, is the only reader. Lombok still generates setJsonAnalysis.
     */
    @Getter(lombok.AccessLevel.NONE)
    private boolean jsonAnalysis;

    public boolean getJsonAnalysis() {
        return jsonAnalysis;
    }
}
