/*
 * Says whether a reranking service is used and which service number identifies it.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

public class RerankerConfig implements Serializable {
    private static final long serialVersionUID = 613274285132592128L;
    private boolean isUsed;
    private String serviceNumber;

    /**
     * The second argument, named reranker, is stored as serviceNumber.
     */
    public RerankerConfig(boolean isUsed, String reranker) {
        this.isUsed = isUsed;
        this.serviceNumber = reranker;
    }

    public void setServiceNumber(String reranker) {
        this.serviceNumber = reranker;
    }

    public void setUsed(boolean used) {
        this.isUsed = used;
    }

    /**
     * Named getUsed rather than isUsed, it pairs with setUsed as a property called used.
     */
    public boolean getUsed() {
        return this.isUsed;
    }

    public String getServiceNumber() {
        return this.serviceNumber;
    }
}
