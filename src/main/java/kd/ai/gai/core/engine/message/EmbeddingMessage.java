/*
 * Holds one batch as three lists that line up by index: chunkIds[i], chunks[i] and vectors[i]
 * describe the same chunk. Example: ids [7, 9] with texts ["a", "b"] pair 9 with "b", and the
 * vector of that chunk is vectors[1]. List lengths are not checked here.
 */
package kd.ai.gai.core.engine.message;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;

/**
 * One batch of chunks of a repository file sent for embedding with model llm. It is cached under
 * the gateway task id so that the callback can write the vectors of chunkIds.
 */
public class EmbeddingMessage implements Serializable {

    /**
     * Needed since the class implements Serializable itself.
     */
    private static final long serialVersionUID = -4474133516230167598L;

    /**
     * A text id, unlike the long id of LLMSplitMessage.
     */
    private String taskId;
    private long repoId;
    private long fileId;
    /**
     * The model enum value itself is stored, not its name.
     */
    private LLM llm;
    private List<Long> chunkIds;
    /**
     * Chunk texts, in the order of chunkIds.
     */
    private List<String> chunks;
    /**
     * One vector per chunk id, filled from the embedding result.
     */
    private List<List<Float>> vectors;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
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

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public List<Long> getChunkIds() {
        return chunkIds;
    }

    public void setChunkIds(List<Long> chunkIds) {
        this.chunkIds = chunkIds;
    }

    public List<String> getChunks() {
        return chunks;
    }

    public void setChunks(List<String> chunks) {
        this.chunks = chunks;
    }

    public List<List<Float>> getVectors() {
        return vectors;
    }

    public void setVectors(List<List<Float>> vectors) {
        this.vectors = vectors;
    }
}
