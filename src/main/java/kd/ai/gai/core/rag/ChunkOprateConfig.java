/*
 * Holds one set of chunking settings as a mutable bean: a strategy, a maximum chunk length, an
 * identifier type with its content, and a preprocessing rule kept as one string.
 */
package kd.ai.gai.core.rag;

import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;

/**
 * 分段配置
 */
public class ChunkOprateConfig {
    private RepoChunkStrategy chunkStrategy;// 分段策略。
    /**
     * Stored exactly as given, with no lower or upper bound applied, so zero or negative values
     * pass through unchanged.
     */
    private int chunkMaxLenth;// 分块内容的最长长度
    private String identifierType;// 标识符类型
    private String identifierContent;// 标识符
    /**
     * A single string here, whereas RepoChunkOperateConfig keeps its preprocessing rules as a list
     * of values.
     */
    private String preDataRule;// 预处理规则

    /**
     * Leaves the strategy and all strings null and the length 0 until the setters are called.
     */
    public ChunkOprateConfig() {
    }

    public ChunkOprateConfig(RepoChunkStrategy chunkStrategy, int chunkMaxLenth, String identifierType, String identifierContent, String preDataRule) {
        this.chunkStrategy = chunkStrategy;
        this.chunkMaxLenth = chunkMaxLenth;
        this.identifierType = identifierType;
        this.identifierContent = identifierContent;
        this.preDataRule = preDataRule;
    }


    public RepoChunkStrategy getChunkStrategy() {
        return chunkStrategy;
    }

    public void setChunkStrategy(RepoChunkStrategy chunkStrategy) {
        this.chunkStrategy = chunkStrategy;
    }

    public int getChunkMaxLenth() {
        return chunkMaxLenth;
    }

    public void setChunkMaxLenth(int chunkMaxLenth) {
        this.chunkMaxLenth = chunkMaxLenth;
    }

    public String getIdentifierType() {
        return identifierType;
    }

    public void setIdentifierType(String identifierType) {
        this.identifierType = identifierType;
    }

    public String getIdentifierContent() {
        return identifierContent;
    }

    public void setIdentifierContent(String identifierContent) {
        this.identifierContent = identifierContent;
    }

    public String getPreDataRule() {
        return preDataRule;
    }

    public void setPreDataRule(String preDataRule) {
        this.preDataRule = preDataRule;
    }
}
