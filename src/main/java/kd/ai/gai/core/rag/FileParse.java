/*
 * Wraps one ChunkInput in a mutable holder; the constructor stores the given reference without
 * checking it for null.
 */
package kd.ai.gai.core.rag;

import kd.ai.gai.core.rag.chunk.ChunkInput;

public class FileParse {
    private ChunkInput chunkInput;

    public FileParse(ChunkInput chunkInput) {
        this.chunkInput = chunkInput;
    }

    public ChunkInput getChunkInput() {
        return chunkInput;
    }

    public void setChunkInput(ChunkInput chunkInput) {
        this.chunkInput = chunkInput;
    }
}
