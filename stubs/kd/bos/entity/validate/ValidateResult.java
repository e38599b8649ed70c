// Stand-in of the host platform API (kd.bos): the errors found by one validation of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }
}
