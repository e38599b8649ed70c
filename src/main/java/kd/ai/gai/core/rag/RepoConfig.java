/*
 * Pairs a repository's chunking configuration with its source type in a mutable holder, which
 * ChunkInput carries into the chunking flow.
 */
package kd.ai.gai.core.rag;

import kd.ai.gai.core.enuz.repo.RepoSourceType;

public class RepoConfig {
    /**
     * AbstractChunkService.postExecute reads the embedding model through this field, so it must be
     * non-null when chunking finishes.
     */
    private RepoChunkOperateConfig repoChunkOperateConfig;// 分段配置
    private RepoSourceType repoSourceType;// 知识库来源类型

    public RepoConfig(RepoChunkOperateConfig repoChunkOperateConfig, RepoSourceType repoSourceType) {
        this.repoChunkOperateConfig = repoChunkOperateConfig;
        this.repoSourceType = repoSourceType;
    }

    public RepoChunkOperateConfig getRepoChunkOperateConfig() {
        return repoChunkOperateConfig;
    }

    public void setRepoChunkOperateConfig(RepoChunkOperateConfig repoChunkOperateConfig) {
        this.repoChunkOperateConfig = repoChunkOperateConfig;
    }

    public RepoSourceType getRepoSourceType() {
        return repoSourceType;
    }

    public void setRepoSourceType(RepoSourceType repoSourceType) {
        this.repoSourceType = repoSourceType;
    }
}
