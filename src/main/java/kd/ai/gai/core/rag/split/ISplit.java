/*
 * Contract for splitters: split turns one page's text into Sentence pieces, merge numbers them
 * into Chunk objects, and mergeToDB does the same while passing chunks to ChunkService.
 */
package kd.ai.gai.core.rag.split;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.rag.MergeConfig;
import kd.ai.gai.core.rag.RepoChunkOperateConfig;
import kd.ai.gai.core.rag.Sentence;

public interface ISplit {
    ArrayList<Sentence> split(int pageOrder, String paragraph, RepoChunkOperateConfig repoChunkOperateConfig);
    LinkedList<Chunk> merge(MergeConfig chunkConfig, List<Sentence> sentences);
    boolean mergeToDB(MergeConfig chunkConfig, List<Sentence> sentences);

}
