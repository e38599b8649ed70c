/*
 * The same three-step shape as chunking, but keyed by EmbeddingParam; the interface fixes only the
 * signatures, not the order of calls.
 */
package kd.ai.gai.core.rag.embedding;

import kd.ai.gai.core.domain.llm.EmbeddingParam;

/**
 * Embedding of one repository file's chunks: preExecute checks, execute runs the whole task,
 * postExecute updates the repository status.
 */
public interface IEmbedding {
    boolean preExecute(EmbeddingParam param);

    void execute(EmbeddingParam param);

    void postExecute(EmbeddingParam param);
}
