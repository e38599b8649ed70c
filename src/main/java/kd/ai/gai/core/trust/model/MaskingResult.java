/*
 * Immutable wrapper for the text that masking returns; the masking records go into the caller's
 * set instead.
 */
package kd.ai.gai.core.trust.model;

import lombok.Getter;

/**
 * A text after masking.
 */
@Getter
public class MaskingResult {
    private final String maskingText;

    public MaskingResult(String maskingText) {
        this.maskingText = maskingText;
    }
}
