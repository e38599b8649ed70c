/*
 * Three file facts with Lombok accessors. size is boxed, so it stays null until set.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * File facts cached (as JSON) for the preview of a cited file.
 */
@Getter
@Setter
public class FilePreviewParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fileName;
    private String fileType;
    private Long size;
}
