// Stand-in of the host platform API (kd.bos): the validation results of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final List<ValidateResult> errors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }

    public void addValidateError(ValidateResult result) {
        errors.add(result);
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }
}
