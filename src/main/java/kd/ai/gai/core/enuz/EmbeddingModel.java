/*
 * Pairs each embedding LLM with a batch size and a flag that says whether texts are sent in
 * batches. Entries with the flag false have a batch size of 1.
 */
package kd.ai.gai.core.enuz;

public enum EmbeddingModel {

    AZURE_EMBEDDING_ADA_002_SINGLE(LLM.AZURE_EMBEDDING_ADA_002 , 1, false),
    BAIDU_EMBEDDING_V1_BATCH(LLM.BAIDU_EMBEDDING_V1 , 10, true),
    AZURE_EMBEDDING_ADA_002_NEW_BATCH(LLM.AZURE_EMBEDDING_ADA_002_BATCH , 20, true),
    KINGDEE_EMBEDDING_BATCH(LLM.KINGDEE_EMBEDDING , 4, true),
    BAIDU_EMBEDDING_BGE_LARGE_ZH_BATCH(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH , 10, true),
    BAIDU_EMBEDDING_TAO_8K_BATCH(LLM.BAIDU_EMBEDDING_TAO_8K , 1, false),
    KINGDEE_NEW_EMBEDDING_BATCH(LLM.KINGDEE_EMBEDDING_NEW , 10, true),
    DOUBAO_EMBEDDING_BATCH(LLM.DOUBAO_EMBEDDING, 4, true),
    DOUBAO_EMBEDDING_LARGE_BATCH(LLM.DOUBAO_EMBEDDING_LARGE, 4, true),
    SHENGTENG_EMBEDDING_BATCH(LLM.SHENGTENG_EMBEDDING, 10, true);

    /**
     * These fields are package-private and changeable through the setters, so a change is seen by
     * every user of that constant.
     */
    LLM llm;
    int batchSize;
    boolean batch;

    private EmbeddingModel(LLM llm, int batchSize, boolean batch) {
        this.llm = llm;
        this.batchSize = batchSize;
        this.batch = batch;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public boolean isBatch() {
        return batch;
    }

    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    /**
     * Matches by identity, which is exact for enum constants, and returns the first entry in
     * declaration order. parse(LLM.DOUBAO_EMBEDDING) gives DOUBAO_EMBEDDING_BATCH with batch size
     * 4. An LLM without an entry gives null.
     */
    public static EmbeddingModel parse(LLM llm) {
        for (EmbeddingModel embedding : EmbeddingModel.values()) {
            if(embedding.llm == llm){
                return embedding;
            }
        }
        return null;
    }
}
