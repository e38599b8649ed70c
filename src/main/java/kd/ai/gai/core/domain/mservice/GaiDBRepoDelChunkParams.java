/*
 * Input naming chunks to delete, by id, within one repository and group.
 */
package kd.ai.gai.core.domain.mservice;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;

@ApiModel
public class GaiDBRepoDelChunkParams implements Serializable {
    private static final long serialVersionUID = -7654655261071495606L;
    private Long repoId;
    private Long groupId;
    /**
     * The array is stored and returned by reference. The ids and the array's elements are all
     * boxed Long, so any of them can be null.
     */
    private Long[] chunkIds;

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long[] getChunkIds() {
        return chunkIds;
    }

    public void setChunkIds(Long[] chunkIds) {
        this.chunkIds = chunkIds;
    }
}
