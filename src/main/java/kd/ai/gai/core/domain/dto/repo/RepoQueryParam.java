/*
 * Bundles the inputs of one repository search into a serializable bean, which is filled either
 * through the three-argument constructor or through the empty constructor followed by setters.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;
import java.util.List;

/**
 * A full-text query over some repositories.
 */
public class RepoQueryParam implements Serializable {
    /**
     * This is a fixed version id, so serialized instances stay readable as long as the field set
     * is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The list is stored as passed, not copied, so later changes the caller makes to it show
     * through here.
     */
    private List<Long> repoIds;
    private String query;
    /**
     * topK is a primitive int, so an unset topK reads as 0, never null.
     */
    private int topK;

    public RepoQueryParam() {
    }

    public RepoQueryParam(List<Long> repoIds, String query, int topK) {
        this.repoIds = repoIds;
        this.query = query;
        this.topK = topK;
    }

    public List<Long> getRepoIds() {
        return repoIds;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }
}
