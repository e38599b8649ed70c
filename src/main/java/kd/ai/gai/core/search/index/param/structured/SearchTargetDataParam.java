/*
 * Holds the inputs of a targeted search: a repository schema code (a string rather than a numeric
 * id), the query text, a result count, a similarity value and the retrieval mode as a SearchType.
 * It is filled either by the five-argument constructor or by setters after the no-argument
 * constructor. It is Serializable, and the searchType value is serialized along with it.
 */
package kd.ai.gai.core.search.index.param.structured;

import java.io.Serializable;

import kd.ai.gai.core.enuz.repo.SearchType;

public class SearchTargetDataParam implements Serializable {

    /**
     * Fixed serialization version; altering it breaks deserialization of instances written before
     * the change.
     */
    private static final long serialVersionUID = 7693507585121251447L;

	/**
	 * 仓库schema编码
	 */
    private String repoSchemaNumber;

    /**
     * 用户检索文本
     */
    private String query;
    
    /**
     * 召回的个数
     */
    private int topK;

    /**
     * 相似度
     */
    private float similarity;

    /**
     * 检索方式
     */
    private SearchType searchType;

    public SearchTargetDataParam() {

    }

    public SearchTargetDataParam(String repoSchemaNumber, String query, int topK, float similarity, SearchType searchType) {
        this.repoSchemaNumber = repoSchemaNumber;
        this.query = query;
        this.topK = topK;
        this.similarity = similarity;
        this.searchType = searchType;
    }

    public String getRepoSchemaNumber() {
        return repoSchemaNumber;
    }

    public void setRepoSchemaNumber(String repoSchemaNumber) {
        this.repoSchemaNumber = repoSchemaNumber;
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

    public float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(float similarity) {
        this.similarity = similarity;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public void setSearchType(SearchType searchType) {
        this.searchType = searchType;
    }

    /**
     * Produces text such as {repoSchemaNumber:'abc', query:'q', topK:5, similarity:0.5,
     * searchType:...}. Only the two string fields are quoted, and searchType is printed through
     * its own toString.
     */
    @Override
    public String toString() {
        return "{" +
                "repoSchemaNumber:'" + repoSchemaNumber + '\'' +
                ", query:'" + query + '\'' +
                ", topK:" + topK +
                ", similarity:" + similarity +
                ", searchType:" + searchType +
                '}';
    }
}
