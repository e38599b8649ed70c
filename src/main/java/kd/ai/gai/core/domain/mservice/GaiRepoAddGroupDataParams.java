/*
 * Input for adding groups of data records to an existing repository. It reuses
 * RepoGroupDataInfoParam from GaiRepoCreateDBParams, so added groups have the same shape as those
 * given at creation.
 */
package kd.ai.gai.core.domain.mservice;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;

@ApiModel
public class GaiRepoAddGroupDataParams implements Serializable {
    private static final long serialVersionUID = 4545824996466243613L;
    /**
     * A primitive long, so an omitted id reads 0.
     */
    private long repoId;
    private List<GaiRepoCreateDBParams.RepoGroupDataInfoParam> groupInfos;

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public List<GaiRepoCreateDBParams.RepoGroupDataInfoParam> getGroupInfos() {
        return groupInfos;
    }

    public void setGroupInfos(List<GaiRepoCreateDBParams.RepoGroupDataInfoParam> groupInfos) {
        this.groupInfos = groupInfos;
    }
}
