/*
 * Wraps structured repository search results for a flow as a list of JSON strings, exposed through
 * the RepoSearchResult contract. setItems stores the list as given.
 */
package kd.ai.gai.core.repo.result;

import java.util.List;

/**
 * Result of a structured repository search in a flow: each item is one row (or one node tree) as
 * a JSON string.
 */
public class StructuredRepoResult extends RepoSearchResult<String> {
    private List<String> items;

    public StructuredRepoResult() {
        super();
    }

    @Override
    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }
}
