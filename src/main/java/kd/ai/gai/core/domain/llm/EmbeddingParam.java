/*
 * Names one file of one repository by id, so an embedding task knows which file's chunks to
 * vectorize. Both ids are primitive longs and read as 0 when left unset.
 */
package kd.ai.gai.core.domain.llm;

/**
 * Repository file whose chunks an embedding task vectorizes.
 */
public class EmbeddingParam {
    private long repoId;
    private long fileId;

    public EmbeddingParam() {
    }

    public EmbeddingParam(long repoId, long fileId) {
        this.repoId = repoId;
        this.fileId = fileId;
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }
}
