/*
 * A serializable page of vectors kept as three parallel lists instead of one list of records; it
 * offers only a no-arg constructor and setters.
 */
package kd.ai.gai.core.repo.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One page of exported chunk vectors; the three lists are index-aligned.
 */
public class FileRepoVectorExportData implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<Long> chunkIds;
    private List<Long> repoIds;
    /**
     * vectors.get(i) belongs to chunkIds.get(i) and repoIds.get(i). The setters accept lists of
     * any length, so whoever fills them must keep the three lengths equal.
     */
    private List<List<Float>> vectors;

    public FileRepoVectorExportData() {
    }

    public List<Long> getChunkIds() {
        return chunkIds;
    }

    public void setChunkIds(List<Long> chunkIds) {
        this.chunkIds = chunkIds;
    }

    public List<Long> getRepoIds() {
        return repoIds;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
    }

    public List<List<Float>> getVectors() {
        return vectors;
    }

    public void setVectors(List<List<Float>> vectors) {
        this.vectors = vectors;
    }
}
