/*
 * Input for creating a repository from data records rather than files. name, useOrg, desc,
 * indexMethod, enableFT and metricType describe the repository, and groupInfos holds named groups,
 * each a list of RepoDatabase records. The two nested types are shared: GaiRepoAddGroupDataParams
 * takes RepoGroupDataInfoParam and GaiDBRepoAddGroupChunkDataParams takes RepoDatabase. Changing
 * their fields therefore changes those inputs too.
 */
package kd.ai.gai.core.domain.mservice;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;

@ApiModel
public class GaiRepoCreateDBParams implements Serializable {
    private static final long serialVersionUID = 9177653346182327499L;
    private String name;
    private long useOrg;
    private String desc;
    private String indexMethod;
    private boolean enableFT;
    private String metricType;
    private List<RepoGroupDataInfoParam> groupInfos;

    public String getMetricType() {
        return metricType;
    }

    public void setMetricType(String metricType) {
        this.metricType = metricType;
    }

    public boolean isEnableFT() {
        return enableFT;
    }

    public void setEnableFT(boolean enableFT) {
        this.enableFT = enableFT;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getUseOrg() {
        return useOrg;
    }

    public void setUseOrg(long useOrg) {
        this.useOrg = useOrg;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIndexMethod() {
        return indexMethod;
    }

    public void setIndexMethod(String indexMethod) {
        this.indexMethod = indexMethod;
    }

    public List<RepoGroupDataInfoParam> getGroupInfos() {
        return groupInfos;
    }

    public void setGroupInfos(List<RepoGroupDataInfoParam> groupInfos) {
        this.groupInfos = groupInfos;
    }

    /**
     * One named group whose records are held in groupDatas; the class has only the default
     * constructor.
     */
    public static class RepoGroupDataInfoParam {
        private String groupName;
        private List<RepoDatabase> groupDatas;

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public List<RepoDatabase> getGroupDatas() {
            return groupDatas;
        }

        public void setGroupDatas(List<RepoDatabase> groupDatas) {
            this.groupDatas = groupDatas;
        }
    }

    /**
     * One record: chunk text paired with a businessId.
     */
    public static class RepoDatabase {
        private Long businessId;
        private String chunk;

        public RepoDatabase() {
        }

        /**
         * Sets both fields at once. The no-argument constructor above leaves both null and is
         * needed alongside this one, because declaring this constructor removes the implicit
         * default one.
         */
        public RepoDatabase(Long businessId, String chunk) {
            this.businessId = businessId;
            this.chunk = chunk;
        }

        public Long getBusinessId() {
            return businessId;
        }

        public void setBusinessId(Long businessId) {
            this.businessId = businessId;
        }

        public String getChunk() {
            return chunk;
        }

        public void setChunk(String chunk) {
            this.chunk = chunk;
        }
    }
}
