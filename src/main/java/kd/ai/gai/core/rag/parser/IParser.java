/*
 * Fixes only the signature; the boolean result and any IOException come from each implementation.
 */
package kd.ai.gai.core.rag.parser;

import java.io.IOException;

import kd.ai.gai.core.rag.chunk.ChunkInput;

/**
 * Reads one repository file, cuts it into chunks and stores them (gai_text_chunk).
 */
public interface IParser {
    boolean opreate(ChunkInput file) throws IOException;
}
