// Stand-in of the host platform API (kd.bos): the result of an operation (save, delete, submit, ...).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message = "";
    private int billCount;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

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

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** All error messages of all validations. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>();
        for (ValidateResult r : validateResult.getValidateErrors()) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }

    /** Records a failure of one row (success becomes false). */
    public void addError(Object pkValue, String message) {
        ValidateResult r = new ValidateResult();
        r.addErrorInfo(new OperateErrorInfo("", message, pkValue));
        validateResult.addValidateError(r);
        success = false;
        this.message = message;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", billCount=" + billCount + ", successPkIds=" + successPkIds
                + ", message=" + message + "}";
    }
}
