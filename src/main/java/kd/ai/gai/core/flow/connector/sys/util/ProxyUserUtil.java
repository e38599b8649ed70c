/*
 * Resolves a proxy-user identifier to a user record and turns it into a request context that runs
 * as that user. createRequestContext looks the user up in a static cache keyed by account, tenant
 * and identifier. On a miss it queries bos_user through get, which chooses a query by the shape of
 * the identifier and flattens the row with loadUserInfo. The resulting map feeds the
 * three-argument overload, which builds the context through ContextUtil and copies trace and
 * client details from the current context.
 */
package kd.ai.gai.core.flow.connector.sys.util;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.flow.data.LocalCache;
import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.misc.Triple;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProxyUserUtil {

    /**
     * The key includes account and tenant, so one identifier resolves separately per tenant.
     * Failed lookups throw before put, so only found users are stored.
     */
    private static final LocalCache<Triple<String, String, String>, Map<String, Object>> USER_CACHE = new LocalCache<>(1000);
    /**
     * Must include every field loadUserInfo and the queries read.
     */
    public static final String SELECTED_FIELDS = "id,name,number,username,usertype,phone,useropenid,entryentity.ispartjob,entryentity.dpt_id";
    public static final String USER_TYPE = "usertype";
    public static final String USER_OPENID = "useropenid";
    public static final String NAME = "name";
    public static final String IS_PART_JOB = "ispartjob";
    public static final String DPT_ID = "dpt_id";
    public static final String ENTRYENTITY = "entryentity";

    public static RequestContext createRequestContext(RequestContext ctx, String proxy_user) {
        // Keeps the caller's language.
        return createRequestContext(ctx, proxy_user, ctx.getLang());
    }

    public static RequestContext createRequestContext(RequestContext ctx, String proxy_user, Lang lang) {
        String accountId = ctx.getAccountId();
        String tenantId = ctx.getTenantId();
        Triple<String, String, String> key = new Triple<>(accountId, tenantId, proxy_user);
        Map<String, Object> user = USER_CACHE.get(key);

        if (user == null) {
            user = get(proxy_user);
            USER_CACHE.put(key, user);
        }

        return createRequestContext(ctx, user, lang);
    }


    public static RequestContext createRequestContext(RequestContext current, Map<String, Object> user, Lang lang) {
        String accountId = current.getAccountId();
        String tenantId = current.getTenantId();

        String userId = D.s(user.get("id"));
        RequestContext rc = ContextUtil.createRequestContext(accountId, tenantId, userId, D.s(user.get("name")));

        // Replaces the new trace id and the tenant code from ContextUtil with the caller's, so the
        // proxied work stays in the same trace.
        rc.setTraceId(current.getTraceId());
        rc.setTenantCode(current.getTenantCode());
        rc.setUserAgent(current.getUserAgent());
        rc.setUserType(D.s(user.get(ProxyUserUtil.USER_TYPE)));
        rc.setUserOpenId(D.s(user.get(ProxyUserUtil.USER_OPENID)));
        rc.setUid(String.valueOf(userId));
        rc.setLang(lang);
        // Absent when the user has no non-part-time entry; the org id is then left unset.
        Object dpt_id = user.get(ProxyUserUtil.DPT_ID);
        if (dpt_id != null) {
            rc.setOrgId(D.l(dpt_id));
        }
        return rc;
    }

    /**
     * 获取用户信息
     */
    public static Map<String, Object> loadUserInfo(DynamicObject info) {
        Map<String, Object> user = new HashMap<>();
        user.put("id", info.getPkValue());
        user.put("name", info.getString("name"));

        user.put(ProxyUserUtil.USER_TYPE, info.getString(ProxyUserUtil.USER_TYPE));
        user.put(ProxyUserUtil.USER_OPENID, info.getString(ProxyUserUtil.USER_OPENID));

        // Each non-part-time entry overwrites dpt_id, so the last such entry wins.
        for (DynamicObject entry : info.getDynamicObjectCollection(ProxyUserUtil.ENTRYENTITY)) {
            if (!entry.getBoolean(ProxyUserUtil.IS_PART_JOB)) {
                user.put(ProxyUserUtil.DPT_ID, entry.getLong(ProxyUserUtil.DPT_ID));
            }
        }
        return user;
    }


    public static Map<String, Object> get(String proxy_user) {
        DynamicObject user;
        // Identifiers of integer type are matched against id, number or phone and take a single
        // row. Other strings are matched against number or username and must match exactly one
        // user.
        if (DataTypeEqualsUtil.isMatchType(proxy_user, "integer")) {
            user = getByInteger(proxy_user);
        } else {
            user = getByString(proxy_user);
        }

        if (user != null) {
            return loadUserInfo(user);
        }

        // Reached only from the integer path, since getByString throws on its own when nothing
        // matches.
        throw new KDBizException(
                String.format(ResManager.loadKDString("未找到代理用户%s!", "ProxyUserUtil_4",
                        "isc-iscb-platform-core", new Object[0]), proxy_user)
        );
    }


    private static DynamicObject getByInteger(String proxy_user) {

        // The id is compared as a long, while number and phone are compared as the raw text.
        QFilter filter = new QFilter("id", "=", D.l(proxy_user))
                .or(new QFilter("number", "=", proxy_user))
                .or(new QFilter("phone", "=", proxy_user));

        return BusinessDataServiceHelper.loadSingle("bos_user", ProxyUserUtil.SELECTED_FIELDS, new QFilter[]{filter});
    }

    private static DynamicObject getByString(String proxy_user) {
        QFilter filter = new QFilter("number", "=", proxy_user)
                .or(new QFilter("username", "=", proxy_user));

        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", ProxyUserUtil.SELECTED_FIELDS, new QFilter[]{filter});
        DynamicObject user;
        // Zero matches and several matches each throw a different message.
        if (users.length == 1) {
            user = users[0];
        } else if (users.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("根据工号或用户名: %s,没有找到代理用户。", "ProxyUserUtil_5",
                    "isc-iscb-platform-core", new Object[0]), proxy_user));
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("根据工号或用户名: %s,找到多个代理用户。", "ProxyUserUtil_6", "isc-iscb-platform-core", new Object[0]), proxy_user));
        }
        return user;
    }


    /**
     * Clears the static cache shared by all callers, so later lookups query the database again.
     */
    public void clearCollection() {
        USER_CACHE.clear();
    }
}
