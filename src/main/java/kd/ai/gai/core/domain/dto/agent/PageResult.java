/*
 * Generic serializable page holder with hand-written accessors. hasMore defaults to false and list
 * defaults to null until set.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a list and whether more follows.
 */
public class PageResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean hasMore;
    /**
     * list is neither copied on set nor on get, so changes made by the caller show through.
     */
    private List<T> list;

    public boolean getHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
