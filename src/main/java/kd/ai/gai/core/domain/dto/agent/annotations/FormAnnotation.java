/*
 * Extends BaseAnnotation with the form ids, the form name and a filters string, all plain Strings
 * set through Lombok.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

import lombok.Getter;
import lombok.Setter;

/**
 * A form (bill) to open from a message.
 */
@Getter
@Setter
public class FormAnnotation extends BaseAnnotation {
    private static final long serialVersionUID = 1L;

    private String formId;
    private String billFormId;
    private String formName;
    private String filters;
}
