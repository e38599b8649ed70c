/*
 * A request bean naming a DB-type repository and the group ids to delete in it. Unlike the file
 * deletion bean, it uses boxed Long values, so repoId and each id may be null, and it does not
 * extend AbsRagParams.
 */
package kd.ai.gai.core.domain.mservice;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;

/**
 * Deletes group data from a DB-type repository.
 */
@ApiModel
public class GaiRepoDelGroupParams implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long repoId;
    private Long[] groupIds;

    public GaiRepoDelGroupParams() {
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public Long[] getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(Long[] groupIds) {
        this.groupIds = groupIds;
    }
}
