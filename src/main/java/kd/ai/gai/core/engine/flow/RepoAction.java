/*
 * Configures a knowledge-base retrieval step. It holds the query text and the way repositories are
 * chosen: either a list of repository ids under the default repoType "select", or a role structure
 * id with role tag ids. It also holds column config ids, a RetrievalConfig and a rerank flag. The
 * older variable lists and mapper fields stay as deprecated fields with plain accessors.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 绑定知识库节点
 */
public class RepoAction extends Action {

    /**
     * A fixed serialization id. Changing it makes instances serialized under the old value
     * unreadable.
     */
    private static final long serialVersionUID = -5450254182281865873L;

    /**
     * These values equal the names of the repoMapper and universalRepoMapper fields declared
     * below.
     */
    public static final String REPO_MAPPER = "repoMapper";
    public static final String UNIVERSAL_REPOMAPPER = "universalRepoMapper";

    //用户提问
    private String query;
    //知识库类型 select 选择的知识库 sign 角色标签
    private String repoType = "select";
    //选择的知识库ID集合
    private List<Long> repoList;
    //角色ID
    private Long structureId;
    //角色标签Id集合
    private List<String> universalIdList;
    //列配置ID集合
    private List<String> metaIdList;
    //引用赋值集合
    @Deprecated
    private VarMapper repoMapper;
    //角色标签引用赋值
    @Deprecated
    private VarMapper universalRepoMapper;

    /**
     * RetrievalConfig carries its own reRank flag. It is stored apart from this class's reRank
     * field, and nothing here keeps the two equal.
     */
    private RetrievalConfig retrievalConfig;
    //变量
    @Deprecated
    private List<Var> varList;
    // 输出变量
    @Deprecated
    private List<Var> outputVarList;

    /**
     * Primitive, so it defaults to false and can never be null, unlike the object fields around
     * it.
     */
    private boolean reRank;


    /**
     * The no-arg form keeps repoType at "select" and reRank at false. Every other field is left
     * null.
     */
    public RepoAction() {}

    /**
     * Assigns every field directly, deprecated ones included. Passing null for repoType replaces
     * the "select" default with null, and no list argument is copied or checked.
     */
    public RepoAction(String query, String repoType, List<Long> repoList, Long structureId,
                      List<String> universalIdList, List<String> metaIdList, VarMapper repoMapper,
                      VarMapper universalRepoMapper, RetrievalConfig retrievalConfig, List<Var> varList, List<Var> outputVarList, boolean reRank) {
        this.query = query;
        this.repoType = repoType;
        this.repoList = repoList;
        this.structureId = structureId;
        this.universalIdList = universalIdList;
        this.metaIdList = metaIdList;
        this.repoMapper = repoMapper;
        this.universalRepoMapper = universalRepoMapper;
        this.retrievalConfig = retrievalConfig;
        this.varList = varList;
        this.outputVarList = outputVarList;
        this.reRank = reRank;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getRepoType() {
        return repoType;
    }

    public void setRepoType(String repoType) {
        this.repoType = repoType;
    }

    public List<Long> getRepoList() {
        return repoList;
    }

    public void setRepoList(List<Long> repoList) {
        this.repoList = repoList;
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

    @Deprecated
    public VarMapper getRepoMapper() {
        return repoMapper;
    }

    @Deprecated
    public void setRepoMapper(VarMapper repoMapper) {
        this.repoMapper = repoMapper;
    }

    @Deprecated
    public VarMapper getUniversalRepoMapper() {
        return universalRepoMapper;
    }

    @Deprecated
    public void setUniversalRepoMapper(VarMapper universalRepoMapper) {
        this.universalRepoMapper = universalRepoMapper;
    }

    public RetrievalConfig getRetrievalConfig() {
        return retrievalConfig;
    }

    public void setRetrievalConfig(RetrievalConfig retrievalConfig) {
        this.retrievalConfig = retrievalConfig;
    }

    @Deprecated
    public List<Var> getVarList() {
        return varList;
    }

    @Deprecated
    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    @Deprecated
    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }

    public boolean isReRank() {
        return reRank;
    }

    public void setReRank(boolean reRank) {
        this.reRank = reRank;
    }

    @Override
    public String toString() {
        // Prints the deprecated fields and the full contents of each list. Unlike RecommendAction,
        // it leaves out the inherited id and name.
        return "RepoAction{" +
                "query='" + query + '\'' +
                ", repoType='" + repoType + '\'' +
                ", repoList=" + repoList +
                ", structureId=" + structureId +
                ", universalIdList=" + universalIdList +
                ", metaIdList=" + metaIdList +
                ", repoMapper=" + repoMapper +
                ", universalRepoMapper=" + universalRepoMapper +
                ", retrievalConfig=" + retrievalConfig +
                ", varList=" + varList +
                ", outputVarList=" + outputVarList +
                ", reRank=" + reRank +
                '}';
    }
}
