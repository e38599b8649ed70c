/*
 * Serializable base of every message annotation. Through Lombok accessors it gives each subclass
 * an id and the gaitag string.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * An annotation attached to a chat message; gaitag names the kind of annotation.
 */
@Getter
@Setter
public class BaseAnnotation implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String gaitag;
}
