/*
 * Chooses the text splitter for a repository's chunking strategy; the parsers below call this
 * static helper before splitting text.
 */
package kd.ai.gai.core.rag.parser;

import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.enuz.repo.SpliteType;
import kd.ai.gai.core.rag.split.AbstractSplitter;
import kd.ai.gai.core.rag.split.SplitFactory;

/**
 * @see IParser
 */
public abstract class AbstractParser implements IParser {

    /**
     * 根据分块策略进行分块逻辑的选择
     * 标识符策略使用标识符分块，其余使用句子分块
     */
    public static AbstractSplitter chooseSplitter(RepoChunkStrategy repoChunkStrategy) {
        // Strategies are compared by type value, so every type other than the identifier one falls
        // back to sentence splitting; the strategy must not be null.
        if (repoChunkStrategy.getType().equals(RepoChunkStrategy.IDENTIFIER.getType())) {
            return SplitFactory.getSplit(SpliteType.IDENTIFIER);
        }
        return SplitFactory.getSplit(SpliteType.SENTENCE);
    }
}
