/*
 * Maximum chunk length for each embedding model, keyed by the model's name string. Each value
 * equals the IDENTIFIER maxSize for the same model in RepoChunkEmbeddingRule. For example,
 * BAIDU_EMBEDDING_BGE_LARGE_ZH has 800 in both. The two DOUBAO models have no entry here.
 */
package kd.ai.gai.core.enuz.repo;

import kd.ai.gai.core.enuz.LLM;

public enum EmbeddingChunkMaxLengthRule {
    BAIDU_EMBEDDING_V1(LLM.BAIDU_EMBEDDING_V1.getName(),600),
    AZURE_EMBEDDING_ADA_002(LLM.AZURE_EMBEDDING_ADA_002.getName(),5000),
    BAIDU_EMBEDDING_BGE_LARGE_ZH(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH.getName(),800),
    BAIDU_EMBEDDING_TAO_8K(LLM.BAIDU_EMBEDDING_TAO_8K.getName(),12000),
    KINGDEE_EMBEDDING(LLM.KINGDEE_EMBEDDING.getName(),400),
    KINGDEE_NEW_EMBEDDING(LLM.KINGDEE_EMBEDDING_NEW.getName(),600),
    SHENGTENG_EMBEDDING(LLM.SHENGTENG_EMBEDDING.getName(),600),
    ;
    /**
     * Stores the model's name, not the LLM constant, so callers compare strings.
     */
    private final String embeddingType;
    private final int maxValue;

    public String getEmbeddingType() {
        return embeddingType;
    }

    public int getMaxValue() {
        return maxValue;
    }

    EmbeddingChunkMaxLengthRule(String embeddingType,int maxValue){
        this.embeddingType = embeddingType;
        this.maxValue = maxValue;
    }
}
