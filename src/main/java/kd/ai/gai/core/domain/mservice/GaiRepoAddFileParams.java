/*
 * Input for adding files to an existing repository. Each file is described by a RepoFileParam from
 * GaiRepoCreateParams, the same type used when a repository is created.
 */
package kd.ai.gai.core.domain.mservice;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;

@ApiModel
public class GaiRepoAddFileParams extends AbsRagParams implements Serializable {
    private static final long serialVersionUID = 4545824996466243613L;
    /**
     * A primitive long, so an omitted id reads 0 rather than null.
     */
    private long repoId;
    private List<GaiRepoCreateParams.RepoFileParam> fileInfos;

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public List<GaiRepoCreateParams.RepoFileParam> getFileInfos() {
        return fileInfos;
    }

    public void setFileInfos(List<GaiRepoCreateParams.RepoFileParam> fileInfos) {
        this.fileInfos = fileInfos;
    }
}
