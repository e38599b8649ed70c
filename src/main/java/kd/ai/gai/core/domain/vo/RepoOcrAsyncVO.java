/*
 * Groups the inputs for an asynchronous OCR run on a repository: the repository id, the model to
 * use and the chunking strategy. The fields are package-private, so classes in this package can
 * read them without the getters.
 */
package kd.ai.gai.core.domain.vo;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;

public class RepoOcrAsyncVO {

    /**
     * A boxed Long, so unlike the primitive ids in the sibling classes it can be null when left
     * unset.
     */
    Long repoId;

    LLM llm;

    RepoChunkStrategy chunkStrategy;

    public RepoOcrAsyncVO() {
    }

    public RepoOcrAsyncVO(Long repoId, LLM llm, RepoChunkStrategy chunkStrategy) {
        this.repoId = repoId;
        this.llm = llm;
        this.chunkStrategy = chunkStrategy;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public RepoChunkStrategy getChunkStrategy() {
        return chunkStrategy;
    }

    public void setChunkStrategy(RepoChunkStrategy chunkStrategy) {
        this.chunkStrategy = chunkStrategy;
    }
}
