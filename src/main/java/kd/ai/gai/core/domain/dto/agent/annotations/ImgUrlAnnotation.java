/*
 * Extends BaseAnnotation with only the image url and no file facts.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

import lombok.Getter;
import lombok.Setter;

/**
 * An image shown from a URL.
 */
@Getter
@Setter
public class ImgUrlAnnotation extends BaseAnnotation {
    private static final long serialVersionUID = 1L;

    private String url;
}
