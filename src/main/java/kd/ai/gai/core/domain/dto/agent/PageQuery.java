/*
 * Serializable query holder with Lombok getters and setters for each field.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Query of a keyset-paged list: search key, page size (none means all), last id of the previous
 * page, allowed ids.
 */
@Getter
@Setter
public class PageQuery implements Serializable {
    private static final long serialVersionUID = 1L;

    private String searchKey;
    private Integer pageSize;
    /**
     * lasId is a boxed Long, so the first page can leave it null.
     */
    private Long lasId;
    private List<Long> idList;
}
