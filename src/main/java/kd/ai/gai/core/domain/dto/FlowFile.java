/*
 * The id, name and url strings of one attachment, all null until set.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * An attachment passed into a flow as a file parameter.
 */
@Getter
@Setter
public class FlowFile implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String url;
}
