/*
 * Extends BaseAnnotation with a link's display text and target, held as two String fields.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

import lombok.Getter;
import lombok.Setter;

/**
 * A link in a message (names kept lower-case: urlname, urlhref).
 */
@Getter
@Setter
public class UrlAnnotation extends BaseAnnotation {
    private static final long serialVersionUID = 1L;

    private String urlname;
    private String urlhref;
}
