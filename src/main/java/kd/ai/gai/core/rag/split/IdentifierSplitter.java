/*
 * Cuts text at a configured identifier, then slices each piece into fixed windows of the chunk max
 * length, dropping blank or punctuation-only slices. Each resulting Sentence becomes exactly one
 * Chunk with no combining; chunk order starts at the configured start order and restarts at 1 when
 * the page changes. mergeToDB builds the same chunks as merge and hands them to ChunkService.
 */
package kd.ai.gai.core.rag.split;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.rag.MergeConfig;
import kd.ai.gai.core.rag.RepoChunkOperateConfig;
import kd.ai.gai.core.rag.Sentence;
import kd.ai.gai.core.service.ChunkService;

public class IdentifierSplitter extends AbstractSplitter {

    /**
     * Floor for the configured max length: a max below 50 is raised to 50.
     */
    private static final int lowerLimit = 50;
    private static final int defaultLength = 100;
    @Override
    public ArrayList<Sentence> split(int page,String content,RepoChunkOperateConfig repoChunkOperateConfig) {

        ArrayList<Sentence> chunks = new ArrayList<Sentence>();
        content = AbstractSplitter.dataPreprocessWithRule(content, repoChunkOperateConfig);
        // The identifier is passed to String.split, so it is read as a regular expression: "." or
        // "|" act as regex syntax, not as literal characters.
        String[] chunksArray = content.split(repoChunkOperateConfig.getIdentifierContent());
        LinkedList<String> preChunks  = new LinkedList(Arrays.asList(chunksArray));
        int max =  repoChunkOperateConfig.getChunkMaxLength();
        if (max < lowerLimit){
            max = lowerLimit;
        }
        for (String prechunk : preChunks){
            int headindex = 0;
            // Example with max 100: a 230-character piece gives [0,100), [100,200), then the tail
            // [200,230); a piece of exactly 200 gives [0,100), then the tail [100,200).
            for (int tailindex = max; tailindex < prechunk.length(); tailindex += max){
                String curStr = prechunk.substring(headindex, tailindex);
                // Slices that are blank or only punctuation are skipped, so some windows produce
                // no Sentence.
                if (!AbstractSplitter.uselessDataFilter(curStr)){
                    chunks.add(new Sentence(page, curStr, isComplete(curStr)));
                }
                headindex = tailindex;
            }
            // headindex stays 0 only when the piece is at most max characters, so it is emitted
            // whole.
            if (headindex != 0){
                String curStr = prechunk.substring(headindex);
                if (!AbstractSplitter.uselessDataFilter(curStr)){
                    chunks.add(new Sentence(page, curStr, isComplete(curStr)));
                }
            }else {
                if (!AbstractSplitter.uselessDataFilter(prechunk)){
                    chunks.add(new Sentence(page, prechunk, isComplete(prechunk)));
                }
            }
        }
        return chunks;
    }

    @Override
    public LinkedList<Chunk> merge(MergeConfig mergeConfig, List<Sentence> sentences) {
        LinkedList<Chunk> chunks = new LinkedList<Chunk>();
        if (sentences == null || sentences.isEmpty()) {
            return chunks;
        }
        long repositoryId = mergeConfig.getRepositoryId();
        long fileId = mergeConfig.getFileId();
        int perPage = sentences.get(0).getPage();
        int startCount = mergeConfig.getStartChunkOrder();
        for(int i = 0; i < sentences.size(); i++){
            Sentence sentence = sentences.get(i);
            String sentenceContent = sentence.getContent();
            boolean complete = sentence.isComplete();
            Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, sentenceContent, complete);
            chunks.add(chunk);
            if (i < sentences.size() - 1){
                int nextSentencePage = sentences.get(i + 1).getPage();
                if (perPage != nextSentencePage){
                    perPage = nextSentencePage;
                    startCount = 1;
                }else {
                    startCount++;
                }
            }
        }
        return chunks;
    }

    @Override
    public boolean mergeToDB(MergeConfig mergeConfig, List<Sentence> sentences) {
        LinkedList<Chunk> chunks = new LinkedList<Chunk>();
        if (sentences == null || sentences.isEmpty()) {
            return true;
        }
        long repositoryId = mergeConfig.getRepositoryId();
        long fileId = mergeConfig.getFileId();
        int perPage = sentences.get(0).getPage();
        int startCount = mergeConfig.getStartChunkOrder();
        for(int i = 0; i < sentences.size(); i++){
            Sentence sentence = sentences.get(i);
            String sentenceContent = sentence.getContent();
            boolean complete = sentence.isComplete();
            Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, sentenceContent, complete);
            chunks.add(chunk);
            if (i < sentences.size() - 1){
                int nextSentencePage = sentences.get(i + 1).getPage();
                if (perPage != nextSentencePage){
                    perPage = nextSentencePage;
                    startCount = 1;
                }else {
                    startCount++;
                }
            }
            // Called after every sentence with the whole list built so far.
            ChunkService.batchConditionInsert(chunks);
        }
        if (!chunks.isEmpty()){
            ChunkService.insert(chunks);
        }
        return true;

    }


}
