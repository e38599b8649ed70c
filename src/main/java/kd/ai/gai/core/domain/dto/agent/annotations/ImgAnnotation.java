/*
 * Extends BaseAnnotation with the same file fields as FileAnnotation; only the class tells an
 * image from another file.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

import lombok.Getter;
import lombok.Setter;

/**
 * An image attached to a message.
 */
@Getter
@Setter
public class ImgAnnotation extends BaseAnnotation {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String fileType;
    private Long fileSize;
    private String fileUrl;
    private String previewUrl;
}
