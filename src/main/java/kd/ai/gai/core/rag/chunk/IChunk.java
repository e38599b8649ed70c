/*
 * Implementations supply the three steps; nothing here makes callers run them in order or act on
 * preExecute's result.
 */
package kd.ai.gai.core.rag.chunk;

/**
 * Chunking of one repository file: preExecute checks and marks it, execute runs the whole task,
 * postExecute hands the file on to embedding.
 */
public interface IChunk {
    boolean preExecute(ChunkInput chunkInput);

    void execute(ChunkInput chunkInput);

    void postExecute(ChunkInput chunkInput);
}
