/*
 * Pairs a chunk embedding rule with a repository source type and a length used for checking
 * chunks. The length is either passed in explicitly or, with the two-argument constructor, taken
 * from the rule's maximum size.
 */
package kd.ai.gai.core.domain.dto;

import kd.ai.gai.core.enuz.repo.RepoChunkEmbeddingRule;
import kd.ai.gai.core.enuz.repo.RepoSourceType;

public class ChunkConfig {

    private RepoChunkEmbeddingRule chunkRule;

    private RepoSourceType repoSourceType;

    // 校验长度
    private int length;

    /**
     * Leaves both references null and length at 0 until the setters run.
     */
    public ChunkConfig() {
    }

    public ChunkConfig(RepoChunkEmbeddingRule chunkRule,
                       RepoSourceType repoSourceType, int length) {
        this.chunkRule = chunkRule;
        this.repoSourceType = repoSourceType;

        this.length = length;
    }

    /**
     * Derives length from chunkRule.getMaxSize(), so chunkRule must not be null here or the call
     * throws NullPointerException.
     */
    public ChunkConfig(RepoChunkEmbeddingRule chunkRule,
                       RepoSourceType repoSourceType) {
        this.chunkRule = chunkRule;
        this.repoSourceType = repoSourceType;
        this.length = chunkRule.getMaxSize();
    }

    public RepoChunkEmbeddingRule getChunkRule() {
        return chunkRule;
    }

    public void setChunkRule(RepoChunkEmbeddingRule chunkRule) {
        this.chunkRule = chunkRule;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public RepoSourceType getRepoSourceType() {
        return repoSourceType;
    }

    public void setRepoSourceType(RepoSourceType repoSourceType) {
        this.repoSourceType = repoSourceType;
    }
}
