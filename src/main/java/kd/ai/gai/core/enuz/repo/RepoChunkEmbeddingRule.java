/*
 * Chunking rules for knowledge-repository text, one per pair of embedding model and chunk
 * strategy. Each rule gives the minimum and maximum chunk size. parse finds the rule for a pair by
 * scanning the constants. There are ten models and three strategies, and each pair appears exactly
 * once, so the scan result does not depend on order.
 */
package kd.ai.gai.core.enuz.repo;

import kd.ai.gai.core.enuz.LLM;

public enum RepoChunkEmbeddingRule {

    /**
     * BASE_FIXED_LENGTH rules all use a minimum of 1, with maxima of 300 to 512.
     */
    AZURE_002_BASE_SPLIT(LLM.AZURE_EMBEDDING_ADA_002,1,400,RepoChunkStrategy.BASE_FIXED_LENGTH),
    AZURE_002NEW_BASE_SPLIT(LLM.AZURE_EMBEDDING_ADA_002_BATCH,1,400,RepoChunkStrategy.BASE_FIXED_LENGTH),
    BAIDU_BASE_SPLIT(LLM.BAIDU_EMBEDDING_V1,1,300,RepoChunkStrategy.BASE_FIXED_LENGTH),
    BAIDU_BGE_LARGE_ZH_BASE_SPLIT(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH,1,300,RepoChunkStrategy.BASE_FIXED_LENGTH),
    BAIDU_TAO_8K_BASE_SPLIT(LLM.BAIDU_EMBEDDING_TAO_8K,1,512,RepoChunkStrategy.BASE_FIXED_LENGTH),
    KINGDEE_BASE_SPLIT(LLM.KINGDEE_EMBEDDING,1,400,RepoChunkStrategy.BASE_FIXED_LENGTH),
    KINGDEE_NEW_BASE_SPLIT(LLM.KINGDEE_EMBEDDING_NEW,1,300,RepoChunkStrategy.BASE_FIXED_LENGTH),
    SHENGTENG_BASE_SPLIT(LLM.SHENGTENG_EMBEDDING,1,300,RepoChunkStrategy.BASE_FIXED_LENGTH),
    DOUBAO_EMBEDDING_BASE_SPLIT(LLM.DOUBAO_EMBEDDING,1,300,RepoChunkStrategy.BASE_FIXED_LENGTH),
    DOUBAO_EMBEDDING_LARGE_BASE_SPLIT(LLM.DOUBAO_EMBEDDING_LARGE,1,300,RepoChunkStrategy.BASE_FIXED_LENGTH),

    /**
     * CUSTOMIZE rules also use a minimum of 1. Their maxima range from 300 up to 5000 for
     * BAIDU_EMBEDDING_TAO_8K.
     */
    AZURE_002_CUSTOMIZE(LLM.AZURE_EMBEDDING_ADA_002,1,2000,RepoChunkStrategy.CUSTOMIZE),
    AZURE_002NEW_CUSTOMIZE(LLM.AZURE_EMBEDDING_ADA_002_BATCH,1,2000,RepoChunkStrategy.CUSTOMIZE),
    BAIDU_CUSTOMIZE(LLM.BAIDU_EMBEDDING_V1,1,350,RepoChunkStrategy.CUSTOMIZE),
    BAIDU_BGE_LARGE_ZH_CUSTOMIZE(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH,1,512,RepoChunkStrategy.CUSTOMIZE),
    BAIDU_TAO_8K_CUSTOMIZE(LLM.BAIDU_EMBEDDING_TAO_8K,1,5000,RepoChunkStrategy.CUSTOMIZE),
    KINGDEE_CUSTOMIZE(LLM.KINGDEE_EMBEDDING,1,350,RepoChunkStrategy.CUSTOMIZE),
    KINGDEE_NEW_CUSTOMIZE(LLM.KINGDEE_EMBEDDING_NEW,1,350,RepoChunkStrategy.CUSTOMIZE),
    SHENGTENG_CUSTOMIZE(LLM.SHENGTENG_EMBEDDING,1,350,RepoChunkStrategy.CUSTOMIZE),
    DOUBAO_EMBEDDING_CUSTOMIZE(LLM.DOUBAO_EMBEDDING,1,300,RepoChunkStrategy.CUSTOMIZE),
    DOUBAO_EMBEDDING_LARGE_CUSTOMIZE(LLM.DOUBAO_EMBEDDING_LARGE,1,300,RepoChunkStrategy.CUSTOMIZE),

    /**
     * IDENTIFIER rules raise the minimum to 50. Their maxima equal EmbeddingChunkMaxLengthRule's
     * values for the same model, for example 12000 for BAIDU_EMBEDDING_TAO_8K and 600 for
     * BAIDU_EMBEDDING_V1.
     */
    AZURE_002_IDENTIFIER(LLM.AZURE_EMBEDDING_ADA_002,50,5000,RepoChunkStrategy.IDENTIFIER),
    AZURE_002NEW_IDENTIFIER(LLM.AZURE_EMBEDDING_ADA_002_BATCH,50,5000,RepoChunkStrategy.IDENTIFIER),
    BAIDU_IDENTIFIER(LLM.BAIDU_EMBEDDING_V1,50,600,RepoChunkStrategy.IDENTIFIER),
    BAIDU_BGE_LARGE_ZH_IDENTIFIER(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH,50,800,RepoChunkStrategy.IDENTIFIER),
    BAIDU_TAO_8K_IDENTIFIER(LLM.BAIDU_EMBEDDING_TAO_8K,50,12000,RepoChunkStrategy.IDENTIFIER),
    KINGDEE_IDENTIFIER(LLM.KINGDEE_EMBEDDING,50,400,RepoChunkStrategy.IDENTIFIER),
    KINGDEE_NEW_IDENTIFIER(LLM.KINGDEE_EMBEDDING_NEW,50,600,RepoChunkStrategy.IDENTIFIER),
    DOUBAO_EMBEDDING_IDENTIFIER(LLM.DOUBAO_EMBEDDING,50,600,RepoChunkStrategy.IDENTIFIER)
    ,DOUBAO_EMBEDDING_LARGE_IDENTIFIER(LLM.DOUBAO_EMBEDDING_LARGE,50,600,RepoChunkStrategy.IDENTIFIER),
    SHENGTENG_IDENTIFIER(LLM.SHENGTENG_EMBEDDING,50,600,RepoChunkStrategy.IDENTIFIER),
            ;

    /**
     * The four fields are mutable. A setter call changes the rule that parse returns to every
     * caller for the life of the JVM.
     */
    private LLM llm;
    private int minSize;
    private int maxSize;
    private RepoChunkStrategy chunkStrategy;

    /**
     * Cached array of all rules. parse does not use it and calls values() directly.
     */
    public static final RepoChunkEmbeddingRule[] VALUE = values();

    RepoChunkEmbeddingRule(LLM llm,int min, int maxSize,RepoChunkStrategy chunkStrategy) {
        this.llm = llm;
        this.minSize = min;
        this.maxSize = maxSize;
        this.chunkStrategy = chunkStrategy;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public RepoChunkStrategy getChunkStrategy() {
        return chunkStrategy;
    }

    public void setChunkStrategy(RepoChunkStrategy chunkStrategy) {
        this.chunkStrategy = chunkStrategy;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    /**
     * Matches both keys with ==, which is correct for enum constants. A model without rules, or a
     * null model or strategy, returns null, so callers must handle the missing rule. For example,
     * (BAIDU_EMBEDDING_V1, IDENTIFIER) returns BAIDU_IDENTIFIER with sizes 50 to 600.
     */
    public static RepoChunkEmbeddingRule parse(LLM llm,RepoChunkStrategy type){
        for(RepoChunkEmbeddingRule rule : RepoChunkEmbeddingRule.values()){
            if(rule.llm == llm && rule.chunkStrategy == type){
                return rule;
            }
        }
        return null;
    }
}
