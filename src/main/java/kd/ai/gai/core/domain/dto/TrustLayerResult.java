/*
 * A serializable bean. containSensitiveWord defaults to false, and errorMsg and errorCode stay
 * null until set.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

import kd.bos.exception.ErrorCode;

import lombok.Getter;
import lombok.Setter;

/**
 * Outcome of a trust-layer check; errorCode is null when the text passed.
 */
@Getter
@Setter
public class TrustLayerResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean containSensitiveWord;
    private ErrorCode errorCode;
    private String errorMsg;
}
