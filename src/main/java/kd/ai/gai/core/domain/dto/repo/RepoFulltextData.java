/*
 * Mutable bean for a full-text chunk with plain accessors. The four-argument constructor builds an
 * entry to index, and the five-argument constructor adds the score of a hit.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

/**
 * A chunk in the full-text index (keys repoId, fileId, chunkId, content) and, for a hit, its score.
 */
public class RepoFulltextData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All ids are primitive longs, so none can be null and an unset id reads as 0.
     */
    private long repoId;
    private long fileId;
    private long chunkId;
    private String content;
    /**
     * score is a primitive float and stays 0.0 when the four-argument or no-argument constructor
     * is used.
     */
    private float score;

    public RepoFulltextData() {
    }

    /**
     * Leaves score at 0.0, as for an entry being indexed rather than one returned as a hit.
     */
    public RepoFulltextData(long repoId, long fileId, long chunkId, String content) {
        this.repoId = repoId;
        this.fileId = fileId;
        this.chunkId = chunkId;
        this.content = content;
    }

    public RepoFulltextData(long repoId, long fileId, long chunkId, String content, float score) {
        this.repoId = repoId;
        this.fileId = fileId;
        this.chunkId = chunkId;
        this.content = content;
        this.score = score;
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

    public long getChunkId() {
        return chunkId;
    }

    public void setChunkId(long chunkId) {
        this.chunkId = chunkId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }
}
