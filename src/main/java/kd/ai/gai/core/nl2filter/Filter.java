/*
 * Lombok @Data supplies the accessors; conditions stays null until something sets it.
 */
package kd.ai.gai.core.nl2filter;

import java.util.List;

import lombok.Data;

/**
 * A query filter from natural language: conditions joined by "and".
 */
@Data
public class Filter {
    private List<FilterCondition> conditions;
}
