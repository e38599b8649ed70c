/*
 * Input for a retrieval search: the text in input is looked up across the repositories in repoIds,
 * returning up to topK hits above a similarity threshold. It also takes an optional search mode
 * and a reranker switch.
 */
package kd.ai.gai.core.domain.mservice;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class GaiRagSearchParams implements Serializable {
    private static final long serialVersionUID = -3349834245747421943L;
    @ApiParam(value = "知识库ID集合", required = true)
    private List<Long> repoIds;
    /**
     * The bounds 1 to 100 are only declared. Neither the constructor nor setTopK checks them, so
     * they hold only where a Bean Validation validator is run on the object.
     */
    @Min(1)
    @Max(100)
    @ApiParam(value = "检索返回top数", required = true, example = "5")
    private int topK;

    /**
     * The range 0 to 1 is likewise enforced only by a validator; when no value is supplied it
     * stays 0.
     */
    @Min(0)
    @Max(1)
    @ApiParam(value = "相似度阈值", required = false, example = "0.5")
    private float similarity;

    @ApiParam(value = "待检索内容", required = true)
    private String input;

    @ApiParam(value = "检索模式", required = false, example = "vector")
    private String searchType;

    @ApiParam(value = "是否开启Rerank模型重排序", required = false, example = "false")
    private boolean enableReranker;

    /**
     * Leaves topK at 0, below the declared minimum of 1, so a validated object needs setTopK
     * first; enableReranker starts false.
     */
    public GaiRagSearchParams() {
    }

    /**
     * Arguments go in the order repoIds, topK, similarity, input, searchType, enableReranker, and
     * they are stored without checks.
     */
    public GaiRagSearchParams(@ApiParam(value = "知识库ID集合", required = true) List<Long> repoIds, @Min(1) @Max(100) @ApiParam(value = "检索返回top数", required = true, example = "5") int topK, @Min(0) @Max(1) @ApiParam(value = "相似度阈值", required = false, example = "0.5") float similarity, @ApiParam(value = "待检索内容", required = true) String input, @ApiParam(value = "检索模式", required = false, example = "vector") String searchType, @ApiParam(value = "是否开启Rerank模型重排序", required = false, example = "false") boolean enableReranker) {
        this.repoIds = repoIds;
        this.topK = topK;
        this.similarity = similarity;
        this.input = input;
        this.searchType = searchType;
        this.enableReranker = enableReranker;
    }

    public List<Long> getRepoIds() {
        return repoIds;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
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

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public boolean isEnableReranker() {
        return enableReranker;
    }

    public void setEnableReranker(boolean enableReranker) {
        this.enableReranker = enableReranker;
    }

    /**
     * Prints every field, including the full input text. For example, an ArrayList holding 1 and
     * 2, topK 5 and similarity 0.5 give GaiRagSearchParams{repoIds=[1, 2], topK=5, similarity=0.5,
     * ...}.
     */
    @Override
    public String toString() {
        return "GaiRagSearchParams{" +
                "repoIds=" + repoIds +
                ", topK=" + topK +
                ", similarity=" + similarity +
                ", input='" + input + '\'' +
                ", searchType='" + searchType + '\'' +
                ", enableReranker=" + enableReranker +
                '}';
    }
}
