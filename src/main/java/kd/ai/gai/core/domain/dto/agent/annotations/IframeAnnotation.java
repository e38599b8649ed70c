/*
 * Extends BaseAnnotation with the single url of the page to embed.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

import lombok.Getter;
import lombok.Setter;

/**
 * A page embedded in a message.
 */
@Getter
@Setter
public class IframeAnnotation extends BaseAnnotation {
    private static final long serialVersionUID = 1L;

    private String url;
}
