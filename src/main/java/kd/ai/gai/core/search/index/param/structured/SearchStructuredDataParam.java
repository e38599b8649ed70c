/*
 * Holds the inputs of a structured-data search: the repository schema id, the query text, how many
 * hits to recall, a similarity value and whether reranking is on. Callers fill it either through
 * the five-argument constructor or through the no-argument constructor plus setters. It is
 * Serializable, so it can be written to and read from bytes.
 */
package kd.ai.gai.core.search.index.param.structured;

import java.io.Serializable;

public class SearchStructuredDataParam implements Serializable {

    /**
     * Fixed serialization version; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = -3969710793553320454L;

    /**
     * 仓库schemaId
     */
    private Long repoSchemaId;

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
     * 是否开启知识重排
     */
    private boolean enableReranker;

    public SearchStructuredDataParam() {

    }

    /**
     * The first argument is named repoId, but it is stored as repoSchemaId.
     */
    public SearchStructuredDataParam(Long repoId, String query, int topK, float similarity, boolean enableReranker) {
        this.repoSchemaId = repoId;
        this.query = query;
        this.topK = topK;
        this.similarity = similarity;
        this.enableReranker = enableReranker;
    }

    public Long getRepoSchemaId() {
        return repoSchemaId;
    }

    public void setRepoSchemaId(Long repoSchemaId) {
        this.repoSchemaId = repoSchemaId;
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

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public boolean isEnableReranker() {
        return enableReranker;
    }

    public void setEnableReranker(boolean enableReranker) {
        this.enableReranker = enableReranker;
    }

    /**
     * Builds brace-wrapped key:value text with only the query quoted, e.g. {repoSchemaId:1,
     * query:'abc', topK:5, similarity:0.5, enableReranker:true}; a null query prints as 'null'.
     */
    @Override
    public String toString() {
        return "{" + "repoSchemaId:" + repoSchemaId + ", query:'" + query + '\'' + ", topK:" + topK + ", similarity:"
                + similarity + ", enableReranker:" + enableReranker + '}';
    }
}
