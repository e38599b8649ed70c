/*
 * Lombok generates the getters, setters, equals, hashCode and toString, plus an empty constructor
 * and one taking id and score in that order.
 */
package kd.ai.gai.core.service.vdb;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One vector search hit: the chunk id and the store's score for it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VDBResult {
    private long id;
    private float score;
}
