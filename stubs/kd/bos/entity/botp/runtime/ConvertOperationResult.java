// Stand-in of the host platform API (kd.bos): the result of a push (success, message, the new target bill ids).
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashSet;
import java.util.Set;

public class ConvertOperationResult implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message = "";
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private final Set<Object> targetBillIds = new LinkedHashSet<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }
}
