/*
 * Loads this app's parameters for the current user's organization from the parameter cache, and
 * reads the "notsign" entry from them as a boolean flag.
 */
package kd.ai.gai.core.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class AgentAppParamsUtils {

    public static Map<String, Object> getAppParam() {
        AppParam ap = new AppParam();
        ap.setAppId("3ACHGCGWU9MJ");
        ap.setOrgId(RequestContext.get().getOrgId());
        ap.setViewType("15");
        return SystemParamServiceHelper.loadAppParameterFromCache(ap);
    }
    
    public static boolean privacyAgreementNotSign() {
        Map<String, Object> dataMap = AgentAppParamsUtils.getAppParam();
        // A missing key gives false. Any other value is compared case-insensitively with "true",
        // so "TRUE" gives true and "yes" gives false.
        Object value = dataMap.get("notsign");
        if (value != null) {
            return Boolean.parseBoolean(value.toString());
        } else {
            return false;
        }
    }
}
