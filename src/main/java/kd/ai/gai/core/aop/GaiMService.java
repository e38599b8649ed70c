/*
 * Offers one static entry point that wraps a caller-supplied function with a per-request licence
 * check, input check, logging and exception normalisation. `execute` reads the request id from
 * `RequestContext` and uses it to tag every log line, so a single call can be traced from start to
 * end. The licence check and the empty-string check both run before the function is applied. Any
 * failure leaves the method as a `KDBizException`.
 */
package kd.ai.gai.core.aop;

import com.alibaba.fastjson.JSON;

import java.util.Objects;
import java.util.function.Function;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.mservice.AbsRagParams;
import kd.ai.gai.core.domain.mservice.GaiRagSearchParams;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class GaiMService {

    private static final Log logger = LogFactory.getLog(GaiMService.class);

    /**
     * Runs `func` on `param` and returns its result unchanged. When any step throws, the catch
     * block rethrows it as a `KDBizException` carrying an error code. `methodDesc` only labels the
     * log lines.
     */
    public static <T, R> R execute(String methodDesc, T param, Function<T, R> func) {
        String requestId = RequestContext.get().getRequestId();
        logger.info("【GPT-接口服务】{}-开始，requestId:{}", methodDesc,requestId);
        try {
            // 校验租户是否支持RAG功能 start
            String version = LicenseServiceHelper.getProductVersion();
            logger.info("【GPT-接口服务】{}-{}许可校验-开始，requestId:{}", methodDesc, version, requestId);
            // The RAG licence `ai_gai_reporag` is checked in two cases: when the product version
            // is one of 1.0 through 6.0 (case-insensitive) and `param` is an `AbsRagParams`, or,
            // for any version, when `param` is a `GaiRagSearchParams`. Every other parameter type
            // skips the check.
            if (("1.0".equalsIgnoreCase(version) || "2.0".equalsIgnoreCase(version)
                    || "3.0".equalsIgnoreCase(version)
                    || "4.0".equalsIgnoreCase(version)
                    || "5.0".equalsIgnoreCase(version)
                    || "6.0".equalsIgnoreCase(version)) && param instanceof AbsRagParams) {
                GPTLicenseHelper.checkLic("ai_gai_reporag", 0L);
            }else if (param instanceof GaiRagSearchParams) {
                GPTLicenseHelper.checkLic("ai_gai_reporag", 0L);
            }
            logger.info("【GPT-接口服务】{}-许可校验-结束，requestId:{}", methodDesc, requestId);
            // 校验租户是否支持RAG功能 end

            logger.info("【GPT-接口服务】{},param:{}-开始，requestId:{}", methodDesc, SerializationUtils.toJsonString(param), requestId);
            // Only an empty `String` parameter is rejected here. A null `param` fails the
            // `instanceof` test and is passed on to `func` as is.
            if (param instanceof String && StringUtils.isEmpty((String) param)) {
                throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.RAG_REPO_PARAMS_ERR), new Object[0]);
            }
            logger.info("【GPT-接口服务】{}-开始执行自定义函数，requestId:{}", methodDesc, requestId);
            R r = func.apply(param);
            logger.info("【GPT-接口服务】{}-自定义函数执行结束，requestId:{}，响应结果:{}", methodDesc, requestId, JSON.toJSONString(r));
            return r;
        } catch (Exception ex) {
            logger.error("【GPT-接口服务】{}-异常，requestId:{},errMsg:{}", methodDesc, requestId, ex.getMessage(), ex);
            // A `KDBizException` that already has an error code is rethrown untouched. One without
            // a code is replaced by the parameter error. Any other exception becomes
            // `PRAMPT_MS_CALl_ERROR` with the original message appended.
            if (ex instanceof KDBizException) {
                ErrorCode errorCode = ((KDBizException) ex).getErrorCode();
                if (Objects.isNull(errorCode)) {
                    KDBizException kdBizException = new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.RAG_REPO_PARAMS_ERR), new Object[0]);
                    throw kdBizException;
                }
                throw ex;
            }
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.PRAMPT_MS_CALl_ERROR, ex.getMessage()), new Object[0]);
        }
    }
}
