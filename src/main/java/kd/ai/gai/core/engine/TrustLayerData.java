/*
 * Mutable pair of a model output text and its kind code, passed to the trust layer check.
 */
package kd.ai.gai.core.engine;

/**
 * A piece of model output handed to the trust layer check: the text and its kind, 1 for the
 * answer and 2 for the thinking part.
 */
public class TrustLayerData {

    private String content;
    /**
     * Primitive, so an unset kind reads as 0, which is neither the answer (1) nor the thinking
     * part (2).
     */
    private int type;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
