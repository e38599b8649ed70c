/*
 * A request bean for deleting several files from one repository: repoId picks the repository and
 * fileIds lists the files. It extends AbsRagParams.
 */
package kd.ai.gai.core.domain.mservice;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;

/**
 * Deletes files from a document repository.
 */
@ApiModel
public class GaiRepoDelFileParams extends AbsRagParams implements Serializable {
    private static final long serialVersionUID = 1L;
    private long repoId;
    /**
     * The primitive array is stored as given, and nothing here rejects a null or empty array.
     */
    private long[] fileIds;

    public GaiRepoDelFileParams() {
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public long[] getFileIds() {
        return fileIds;
    }

    public void setFileIds(long[] fileIds) {
        this.fileIds = fileIds;
    }
}
