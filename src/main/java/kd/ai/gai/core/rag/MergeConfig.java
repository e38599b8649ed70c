/*
 * Carries the repository id, file id, starting chunk order and maximum chunk length for one file,
 * all as package-visible mutable fields.
 */
package kd.ai.gai.core.rag;

public class MergeConfig {
    long repositoryId;
    long fileId;
    /**
     * The initial value of 1 is always overwritten, because the only constructor assigns this
     * field from its argument.
     */
    int startChunkOrder = 1;
    /**
     * Stored as passed; nothing here enforces a range.
     */
    int maxChunkLen;

    public MergeConfig(long repositoryId, long fileId, int startChunkOrder, int maxChunkLen) {
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.startChunkOrder = startChunkOrder;
        this.maxChunkLen = maxChunkLen;
    }

    public long getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public int getMaxChunkLen() {
        return maxChunkLen;
    }

    public void setMaxChunkLen(int maxChunkLen) {
        this.maxChunkLen = maxChunkLen;
    }

    public int getStartChunkOrder() {
        return startChunkOrder;
    }

    public void setStartChunkOrder(int startChunkOrder) {
        this.startChunkOrder = startChunkOrder;
    }
}
