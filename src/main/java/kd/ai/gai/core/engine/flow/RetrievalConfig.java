/*
 * Retrieval settings: a mode string, how many results to keep (topK), a similarity value, whether
 * to rerank, and the rerank model number.
 */
package kd.ai.gai.core.engine.flow;

public class RetrievalConfig {

    private String mode;

    /**
     * The no-arg form leaves mode and rerankModelNumber null, with topK 3, similarity 0.5 and
     * reRank false.
     */
    public RetrievalConfig(){}


    /**
     * Field initializers run before the constructor body even though they are declared below it,
     * so the passed values replace the defaults. rerankModelNumber stays null here.
     */
    public RetrievalConfig(String mode, int topK, float similarity, boolean reRank) {
        this.mode = mode;
        this.topK = topK;
        this.similarity = similarity;
        this.reRank = reRank;
    }


    public RetrievalConfig(String mode, int topK, float similarity, boolean reRank, String rerankModelNumber) {
        this.mode = mode;
        this.topK = topK;
        this.similarity = similarity;
        this.reRank = reRank;
        this.rerankModelNumber = rerankModelNumber;
    }

    private int topK = 3;
    private float similarity = 0.5f;
    private boolean reRank = false;
    private String rerankModelNumber;


    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    public float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(float similarity) {
        this.similarity = similarity;
    }

    public boolean isReRank() {
        return reRank;
    }

    public void setReRank(boolean reRank) {
        this.reRank = reRank;
    }

    public String getRerankModelNumber() {
        return rerankModelNumber;
    }

    public void setRerankModelNumber(String rerankModelNumber) {
        this.rerankModelNumber = rerankModelNumber;
    }
}
