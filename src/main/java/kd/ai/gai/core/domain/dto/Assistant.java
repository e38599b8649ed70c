/*
 * A serializable Lombok bean with no constructors, so its fields start at 0, false or null. enable
 * is kept as a String rather than a boolean, and allStaff defaults to false.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * An assistant record (gai_assistant). A promptId of 0 means no prompt is bound.
 */
@Getter
@Setter
public class Assistant implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private String type;
    private String enable;
    private String picture;
    private String introduce;
    private String openingSpeech;
    private String persona;
    private long promptId;
    private boolean allStaff;
}
