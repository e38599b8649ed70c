/*
 * Decides whether the current tenant and user have accepted the privacy agreement, using the
 * newest row per tenant in gai_tenant_agreement and per user in gai_user_agreement.
 * checkCurrUserPrivacy reads both ids from RequestContext and checks the tenant first, then the
 * user. It passes a different GaiErrorCode to GaiExceptionUtil depending on which check fails.
 */
package kd.ai.gai.core.helper;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.util.AgentAppParamsUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GptPrivacyHelper {
    public static boolean isTenantAgree(String tenantId) {
        QFilter filter = new QFilter("tenantid", "=", tenantId);
        // Rows are sorted by agreetime and then agreetimestamp, newest first, with a limit of 1.
        // So only the latest record counts, and a later refusal overrides an earlier acceptance.
        DynamicObjectCollection agreements = QueryServiceHelper.query("gai_tenant_agreement","isagree", new QFilter[]{filter}, "agreetime desc,agreetimestamp desc", 1);
        // A tenant with no agreement row counts as not agreed.
        if (agreements.isEmpty()) {
            return false;
        }
        return ((DynamicObject)agreements.get(0)).getBoolean("isagree");
    }
    public static boolean isUserAgree(Long userId){
        // When this parameter check returns true, the user agreement table is not consulted and
        // every user passes.
        if (AgentAppParamsUtils.privacyAgreementNotSign()){
            return true;
        }
        return isUserAgreeNew(userId);
    }

    /**
     * 查询当前用户的隐私数据合规使用情况
     */
    public static void checkCurrUserPrivacy() {
        boolean tenantAgree = isTenantAgree(RequestContext.get().getTenantId());
        if (tenantAgree) {
            boolean userAgree = isUserAgree(RequestContext.get().getCurrUserId());
            if (userAgree) {
                return;
            }
            else {
                GaiExceptionUtil.throwGaiException(GaiErrorCode.PRIVACY_USER_ERR);
            }
        }
        else {
            GaiExceptionUtil.throwGaiException(GaiErrorCode.PRIVACY_TENANTE_ERR);
        }
    }

    public static boolean isUserAgreeNew(Long userId) {
        QFilter userFilter = new QFilter("user", "=", userId);
        DynamicObjectCollection agreements = QueryServiceHelper.query("gai_user_agreement","isagree", new QFilter[]{userFilter}, "agreetime desc,agreetimestamp desc", 1);
        if (agreements.isEmpty()) {
            return false;
        }
        return ((DynamicObject)agreements.get(0)).getBoolean("isagree");
    }


}
