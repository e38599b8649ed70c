/*
 * Script function GetContext copies fields from the current thread's request context into a new
 * map: user, organisation, tenant and trace identity plus client address details. The map is built
 * fresh on every call, so changes a script makes to it do not reach the request context. The
 * arguments are ignored.
 */
package kd.ai.gai.core.flow.connector.sys;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.context.RequestContext;

public class GetContext implements NativeFunction {
    @Override
    public String name() {
        return "GetContext";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // Read from the calling thread, so the values match whichever request the script is
        // running under.
        RequestContext rctx = RequestContext.get();
        Map<String, Object> data = new HashMap<String, Object>();

        data.put("userId", rctx.getUserId());
        data.put("userAgent", rctx.getUserAgent());
        data.put("userName", rctx.getUserName());
        data.put("userOpenId", rctx.getUserOpenId());
        data.put("userType", rctx.getUserType());
        data.put("uid", rctx.getUid());
        data.put("lang", rctx.getLang());
        data.put("loginOrg", rctx.getLoginOrg());
        data.put("orgId", rctx.getOrgId());
        data.put("traceId", rctx.getTraceId());
        data.put("tenantId", rctx.getTenantId());
        data.put("accountId", rctx.getAccountId());

        data.put("clientFullContextPath", rctx.getClientFullContextPath());
        data.put("clientUrl", rctx.getClientUrl());
        return data;
    }
}
