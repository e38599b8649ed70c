/*
 * Serializable request holder with Lombok getters and setters for the text, repository ids and hit
 * count.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A knowledge retrieval request: the text, the repositories and how many hits.
 */
@Getter
@Setter
public class Retrieval implements Serializable {
    private static final long serialVersionUID = 1L;

    private String text;
    private List<Long> repoIdList;
    /**
     * top is a primitive int, so an unset count reads as 0.
     */
    private int top;
}
