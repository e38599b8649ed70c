/*
 * Describes a knowledge-base retrieval request for a flow node. It names the calling flow and
 * node, the repository type, the query text, the repository, structure, universal and meta id
 * lists, and dynamic repository info as a fastjson JSONArray. It also holds the recall settings:
 * topK, similarity, request type and optional re-ranking with its model. The no-arg constructor
 * keeps the field defaults of topK 3, similarity 0.5 and reRank false. The full constructor
 * overwrites every field except universalDyRepoInfo, which only its setter can change.
 */
package kd.ai.gai.core.engine.message;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import kd.ai.gai.core.engine.Message;

/**
 * <p>
 *     知识库查询消息
 * </p>
 */
public class RepoMessage extends Message {

    /**
     * Pins the serialization version id for this class.
     */
    private static final long serialVersionUID = -7358838025147769752L;

    private long flowId;
    private int nodeId;
    private String repoType;
    private String query;
    private List<Long> repoIdList;
    /**
     * Boxed Long, so an absent structure id is null rather than 0, unlike the primitive flowId.
     */
    private Long structureId;
    private List<String> universalIdList;
    private List<String> metaIdList;
    /**
     * 私有化知识接入的动态知识库信息
     */
    private JSONArray universalDyRepoInfo;
    /**
     * The default of 3 applies only to instances from the no-arg constructor. The full constructor
     * and setTopK store whatever value they receive, including 0 or a negative number, without
     * checks.
     */
    private int topK = 3;
    /**
     * Likewise 0.5 is only the no-arg default; a value passed to the constructor or setSimilarity
     * is stored unchecked, whatever its range.
     */
    private float similarity = 0.5f;
    private String requestType;

    /**
     * ReRank排序，默认不开启
     */
    private boolean reRank;
    /**
     * 排序模型
     */
    private String rerankModelNumber;


    public RepoMessage() {

    }

    /**
     * The thirteen arguments map one to one onto fields, covering every field except
     * universalDyRepoInfo. For example, new RepoMessage(1L, 2, type, q, ids, null, null, null, 5,
     * 0.7f, rt, true, model) yields topK 5, similarity 0.7 and reRank true, while
     * universalDyRepoInfo stays null.
     */
    public RepoMessage(long flowId, int nodeId, String repoType, String query, List<Long> repoIdList, Long structureId, List<String> universalIdList, List<String> metaIdList, int topK, float similarity, String requestType, boolean reRank, String rerankModelNumber) {
        this.flowId = flowId;
        this.nodeId = nodeId;
        this.repoType = repoType;
        this.query = query;
        this.repoIdList = repoIdList;
        this.structureId = structureId;
        this.universalIdList = universalIdList;
        this.metaIdList = metaIdList;
        this.topK = topK;
        this.similarity = similarity;
        this.requestType = requestType;
        this.reRank = reRank;
        this.rerankModelNumber = rerankModelNumber;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getRepoType() {
        return repoType;
    }

    public void setRepoType(String repoType) {
        this.repoType = repoType;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public List<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(List<Long> repoIdList) {
        this.repoIdList = repoIdList;
    }

    public Long getStructureId() {
        return structureId;
    }

    public void setStructureId(Long structureId) {
        this.structureId = structureId;
    }

    public List<String> getUniversalIdList() {
        return universalIdList;
    }

    public void setUniversalIdList(List<String> universalIdList) {
        this.universalIdList = universalIdList;
    }

    public List<String> getMetaIdList() {
        return metaIdList;
    }

    public void setMetaIdList(List<String> metaIdList) {
        this.metaIdList = metaIdList;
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

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public boolean isReRank() {
        return reRank;
    }

    public void setReRank(boolean reRank) {
        this.reRank = reRank;
    }

    public String getRerankModelNumber() {
        return rerankModelNumber;
    }

    public void setRerankModelNumber(String rerankModelNumber) {
        this.rerankModelNumber = rerankModelNumber;
    }

    public JSONArray getUniversalDyRepoInfo() {
        return universalDyRepoInfo;
    }

    public void setUniversalDyRepoInfo(JSONArray universalDyRepoInfo) {
        this.universalDyRepoInfo = universalDyRepoInfo;
    }

    /**
     * Builds the text by string concatenation, so null fields print as null and the JSONArray
     * prints through its own toString, query text included.
     */
    @Override
    public String toString() {
        return "RepoMessage{" +
                "flowId=" + flowId +
                ", nodeId=" + nodeId +
                ", repoType='" + repoType + '\'' +
                ", query='" + query + '\'' +
                ", repoIdList=" + repoIdList +
                ", structureId=" + structureId +
                ", universalIdList=" + universalIdList +
                ", metaIdList=" + metaIdList +
                ", universalDyRepoInfo=" + universalDyRepoInfo +
                ", topK=" + topK +
                ", similarity=" + similarity +
                ", requestType='" + requestType + '\'' +
                ", reRank=" + reRank +
                ", rerankModelNumber='" + rerankModelNumber + '\'' +
                '}';
    }
}
