/*
 * Names what to remove from a repository's full-text store: the repository id, plus arrays of file
 * ids and, optionally, chunk ids.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

public class RepoFulltextDeleteParam implements Serializable {
    private static final long serialVersionUID = -1773422856905915850L;
    private Long repoId;
    private Long[] fileIds;
    private Long[] chunkIds;

    /**
     * Leaves all three fields null.
     */
    public RepoFulltextDeleteParam() {
    }

    /**
     * Leaves chunkIds null, so only the repository and file ids are given.
     */
    public RepoFulltextDeleteParam(Long repoId, Long[] fileIds) {
        this.repoId = repoId;
        this.fileIds = fileIds;
    }

    public RepoFulltextDeleteParam(Long repoId, Long[] fileIds, Long[] chunkIds) {
        this.repoId = repoId;
        this.fileIds = fileIds;
        this.chunkIds = chunkIds;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    /**
     * The getters return the arrays themselves, so a caller that writes into them changes this
     * object.
     */
    public Long[] getFileIds() {
        return fileIds;
    }

    public void setFileIds(Long[] fileIds) {
        this.fileIds = fileIds;
    }

    public Long[] getChunkIds() {
        return chunkIds;
    }

    public void setChunkIds(Long[] chunkIds) {
        this.chunkIds = chunkIds;
    }
}
