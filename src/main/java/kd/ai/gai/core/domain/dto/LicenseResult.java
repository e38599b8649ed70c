/*
 * A serializable result built through two factories: ok leaves errorCode null, and fail sets it.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

import kd.bos.exception.ErrorCode;

import lombok.Getter;
import lombok.Setter;

/**
 * Outcome of a licence check: whether the licence is held and, if not, why.
 */
@Getter
@Setter
public class LicenseResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Lombok generates isHasLicense and setHasLicense for this field.
     */
    private boolean hasLicense;
    private ErrorCode errorCode;

    public LicenseResult(boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public static LicenseResult ok() {
        return new LicenseResult(true);
    }

    public static LicenseResult fail(ErrorCode errorCode) {
        LicenseResult result = new LicenseResult(false);
        result.setErrorCode(errorCode);
        return result;
    }
}
