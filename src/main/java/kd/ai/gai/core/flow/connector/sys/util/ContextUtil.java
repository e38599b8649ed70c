/*
 * Builds request contexts for integration calls. One method makes a fresh context from account,
 * tenant and user values. The other swaps in a proxy user's context when a proxy user is given.
 */
package kd.ai.gai.core.flow.connector.sys.util;

import kd.ai.gai.flow.misc.StringUtil;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.trace.util.TraceIdUtil;

public class ContextUtil {

    /**
     * Starts a new trace id and uses the tenant value as both tenant id and tenant code. Sets a
     * localized client label and the default language. Callers that continue an existing call
     * overwrite the trace id and tenant code afterwards.
     */
    public static RequestContext createRequestContext(String account, String tenant, String userId, String userName) {
        RequestContext rc = RequestContext.create(false);
        String traceId = TraceIdUtil.createTraceIdString();
        rc.setTraceId(traceId);
        rc.setAccountId(account);
        rc.setTenantId(tenant);
        rc.setTenantCode(tenant);
        rc.setClient(ResManager.loadKDString("集成云", "ContextUtil_0",
                "isc-iscb-platform-core", new Object[0]));// "集成云"
        rc.setUserId(userId);
        rc.setUserName(userName);
        rc.setLang(Lang.defaultLang());

        return rc;
    }

    /**
     * 恢复上下文,并且返回新的Context。
     */
    public static RequestContext restoreAndGetContext(RequestContext current, String proxy_user) {
        // Returns null when proxy_user is empty, so callers must null-check. Otherwise the context
        // is built by ProxyUserUtil before being passed to restoreForMQ.
        RequestContext new_rc = null;
        if (!StringUtil.isEmpty(proxy_user)) {
            new_rc = ProxyUserUtil.createRequestContext(current, proxy_user);
            RequestContextCreator.restoreForMQ(new_rc);
        }
        return new_rc;
    }


}
