/*
 * Runs the same matching as the input check but reports the stock's output answer. When that
 * answer is empty, the error code is null and the message is empty, while the result is still
 * marked as containing a sensitive word.
 */
package kd.ai.gai.core.trust.sensitive;

import kd.ai.gai.core.domain.dto.SensitiveWordStock;
import kd.ai.gai.core.engine.Errors;
import kd.bos.exception.ErrorCode;
import kd.bos.util.StringUtils;

public class LocalOutputCheck extends LocalInputCheck{

    @Override
    protected ErrorCode getErrorcode(SensitiveWordStock sensitiveWordStock){
        if (StringUtils.isEmpty(sensitiveWordStock.getOutputanswer())) {
            return null;
        }
        return Errors.containSensitiveWord( getErrorMsg(sensitiveWordStock));
    }

    @Override
    protected String getErrorMsg(SensitiveWordStock sensitiveWordStock){
        if (!StringUtils.isEmpty(sensitiveWordStock.getOutputanswer())) {
            return sensitiveWordStock.getOutputanswer();
        }
        return "";
    }
}
