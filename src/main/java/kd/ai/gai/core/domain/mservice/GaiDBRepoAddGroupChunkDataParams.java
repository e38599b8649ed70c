/*
 * Input for adding chunk records to one group of a repository, named by repoId and groupId. Each
 * record is a RepoDatabase that pairs a business id with chunk text.
 */
package kd.ai.gai.core.domain.mservice;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;

@ApiModel
public class GaiDBRepoAddGroupChunkDataParams implements Serializable {
    private static final long serialVersionUID = 4545824996466243613L;
    /**
     * repoId and groupId are boxed Long, so unlike the primitive ids in GaiRepoAddFileParams they
     * stay null when not supplied.
     */
    private Long repoId;
    private Long groupId;
    private List<GaiRepoCreateDBParams.RepoDatabase> groupChunks;

    public Long getRepoId() {
        return repoId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public List<GaiRepoCreateDBParams.RepoDatabase> getGroupChunks() {
        return groupChunks;
    }

    public void setGroupChunks(List<GaiRepoCreateDBParams.RepoDatabase> groupChunks) {
        this.groupChunks = groupChunks;
    }
}
