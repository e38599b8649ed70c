/*
 * Immutable record of one recognized span. RecognizerEngine uses it to sort matches and resolve
 * overlaps, and MaskingEngine uses it to cut pieces out of the text.
 */
package kd.ai.gai.core.trust.model;

import lombok.Getter;

/**
 * One piece of personal data found in a text: its kind, where it is ([start, end) in the text)
 * and how sure the recognizer is (0 to 1).
 */
@Getter
public class RecognizerResult {
    private final EntityType entityType;
    private final int start;
    private final int end;
    private final float score;

    public RecognizerResult(EntityType entityType, int start, int end, float score) {
        this.entityType = entityType;
        this.start = start;
        this.end = end;
        this.score = score;
    }

    public int length() {
        return end - start;
    }

    /**
     * Spans are half-open, so [0,5) and [5,9) touch without overlapping, and removeConflicts keeps
     * both.
     */
    public boolean overlaps(RecognizerResult other) {
        return start < other.end && other.start < end;
    }
}
