/*
 * Extends BaseAnnotation with the document's name, type, content, display order, a preview flag
 * and its ChunkData superscripts.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.vo.ChunkData;

import lombok.Getter;
import lombok.Setter;

/**
 * A knowledge document cited by a message, with the superscripts of the cited chunks.
 */
@Getter
@Setter
public class RepoDocAnnotation extends BaseAnnotation {
    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    private String content;
    private Integer order;
    private boolean previewByCosmic;
    /**
     * Starts as an empty list, so chunks can be added without a null check.
     */
    private List<ChunkData> superscript = new ArrayList<>();
}
