// Stand-in of the product's vector database library kd.ai.vdb (outside this code): a paged, filtered query without a vector.
package kd.ai.vdb;

public class QueryParameters {
    private final String collectionName;
    private final int offset;
    private final int limit;
    private final String[] selectFields;
    private Filter filter;

    public QueryParameters(String collectionName, int offset, int limit, String[] selectFields) {
        this.collectionName = collectionName;
        this.offset = offset;
        this.limit = limit;
        this.selectFields = selectFields;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public String[] getSelectFields() {
        return selectFields;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }
}
