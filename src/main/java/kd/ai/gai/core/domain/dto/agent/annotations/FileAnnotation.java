/*
 * Extends BaseAnnotation with a file's number, name, type and size, and the URLs to fetch and
 * preview it.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

import lombok.Getter;
import lombok.Setter;

/**
 * A file attached to a message.
 */
@Getter
@Setter
public class FileAnnotation extends BaseAnnotation {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String fileType;
    private Long fileSize;
    private String fileUrl;
    private String previewUrl;
}
