/*
 * A mutable bag of settings for one filtered Elasticsearch search: target index, filter list,
 * fields to return, result cap, sort field, order and index type. Only the sort, order and index
 * type fields have defaults, so callers must set the index, filters, return fields and topK
 * themselves.
 */
package kd.ai.gai.core.service.es;

import java.util.Arrays;
import java.util.List;

import kd.ai.gai.core.enuz.es.ESIndexType;

import org.elasticsearch.search.sort.SortOrder;

//带过滤器的查询参数
public class ESQueryParam {

    private String indexName;//索引名称

    private List<ESFilterEntity> filters;//过滤条件列表

    private String[] returnFields;//返回字段

    private int topK;//最大检索数

    /**
     * By default results are sorted on the relevance score, with the highest first given the DESC
     * order below.
     */
    private String sort = "_score";

    private SortOrder order = SortOrder.DESC;

    /**
     * Stored as the string form of ESIndexType.DOC rather than the enum itself, so setIndexType
     * accepts any string.
     */
    private String indexType = ESIndexType.DOC.toString();

    /**
     * Leaves indexName, filters and returnFields null and topK at 0, which callers must fill in
     * before use.
     */
    public ESQueryParam() {
    }

    /**
     * Sets only the four core values; sort, order and indexType keep their field defaults.
     */
    public ESQueryParam(String indexName, List<ESFilterEntity> filters, String[] returnFields, int topK) {
        this.indexName = indexName;
        this.filters = filters;
        this.returnFields = returnFields;
        this.topK = topK;
    }

    public String getIndexType() {
        return indexType;
    }

    public void setIndexType(String indexType) {
        this.indexType = indexType;
    }

    public SortOrder getOrder() {
        return order;
    }

    public void setOrder(SortOrder order) {
        this.order = order;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    public List<ESFilterEntity> getFilters() {
        return filters;
    }

    public void setFilters(List<ESFilterEntity> filters) {
        this.filters = filters;
    }

    public String[] getReturnFields() {
        return returnFields;
    }

    public void setReturnFields(String[] returnFields) {
        this.returnFields = returnFields;
    }

    @Override
    public String toString() {
        // The index name is printed under the label "collectionName", and the return fields are
        // expanded with Arrays.toString.
        return "ESQueryParam{" +
                "collectionName='" + indexName + '\'' +
                ", filters=" + filters +
                ", returnFields=" + Arrays.toString(returnFields) +
                ", topK=" + topK +
                ", sort='" + sort + '\'' +
                ", order=" + order +
                ", indexType='" + indexType + '\'' +
                '}';
    }
}
