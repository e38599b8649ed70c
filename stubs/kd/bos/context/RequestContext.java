// Stand-in of the host platform API (kd.bos): the request context (user, account, tenant, org, trace...) bound to the current thread.
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.lang.Lang;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.trace.util.TraceIdUtil;

public class RequestContext implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId;
    private String userName;
    private String accountId;
    private String tenantId;
    private String tenantCode;
    private long orgId;
    private Lang lang;
    private String traceId;
    private String requestId;
    private String globalSessionId;
    private String client;
    private String userAgent;
    private String uid;
    private String userOpenId;
    private String userType;
    private String clientFullContextPath;
    private String clientUrl;

    /** The context bound to this thread; a thread with none gets the default context of the settings (context.*), bound. */
    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = createDefault();
            CURRENT.set(rc);
        }
        return rc;
    }

    /** Creates an empty context (fresh trace/request id, default language) and binds it to this thread. */
    public static RequestContext create(boolean bindToThread) {
        RequestContext rc = new RequestContext();
        rc.traceId = TraceIdUtil.createTraceIdString();
        rc.requestId = UUID.randomUUID().toString();
        rc.lang = Lang.defaultLang();
        // The bindToThread argument is ignored in this stub, so the new context is always bound to
        // the current thread, while the platform's create binds it only when the argument is true.
        CURRENT.set(rc);
        return rc;
    }

    static void bind(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    static RequestContext current() {
        return CURRENT.get();
    }

    static RequestContext createDefault() {
        RequestContext rc = new RequestContext();
        rc.userId = SystemPropertyUtils.getProperty("context.user.id", "100001");
        rc.uid = rc.userId;
        rc.userName = SystemPropertyUtils.getProperty("context.user.name", "admin");
        rc.accountId = SystemPropertyUtils.getProperty("context.account.id", "100001");
        rc.tenantId = SystemPropertyUtils.getProperty("context.tenant.id", "local");
        rc.tenantCode = SystemPropertyUtils.getProperty("context.tenant.code", rc.tenantId);
        rc.orgId = Long.parseLong(SystemPropertyUtils.getProperty("context.org.id", "0"));
        rc.lang = Lang.defaultLang();
        rc.traceId = TraceIdUtil.createTraceIdString();
        rc.requestId = UUID.randomUUID().toString();
        rc.globalSessionId = UUID.randomUUID().toString().replace("-", "");
        rc.client = "web";
        rc.userAgent = "host-stand-in";
        rc.clientUrl = SystemPropertyUtils.getProperty("host.url", "http://localhost:8080/ierp");
        rc.clientFullContextPath = rc.clientUrl.endsWith("/") ? rc.clientUrl : rc.clientUrl + "/";
        return rc;
    }

    /** A copy of all fields (for another thread). */
    RequestContext copy() {
        try {
            return (RequestContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    /** The user id as a number (0 when unset or not numeric). */
    public long getCurrUserId() {
        try {
            return userId == null ? 0L : Long.parseLong(userId.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getTenantCode() { return tenantCode; }
    public void setTenantCode(String tenantCode) { this.tenantCode = tenantCode; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    /** The login org is the context's org id. */
    public long getLoginOrg() { return orgId; }
    public Lang getLang() { return lang; }
    public void setLang(Lang lang) { this.lang = lang; }
    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }
    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public String getGlobalSessionId() { return globalSessionId; }
    public void setGlobalSessionId(String globalSessionId) { this.globalSessionId = globalSessionId; }
    public String getClient() { return client; }
    public void setClient(String client) { this.client = client; }
    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getUserOpenId() { return userOpenId; }
    public void setUserOpenId(String userOpenId) { this.userOpenId = userOpenId; }
    public String getUserType() { return userType; }
    public void setUserType(String userType) { this.userType = userType; }
    public String getClientFullContextPath() { return clientFullContextPath; }
    public void setClientFullContextPath(String path) { this.clientFullContextPath = path; }
    public String getClientUrl() { return clientUrl; }
    public void setClientUrl(String clientUrl) { this.clientUrl = clientUrl; }

    @Override
    public String toString() {
        return "RequestContext{userId=" + userId + ", userName=" + userName + ", accountId=" + accountId + ", tenantId="
                + tenantId + ", orgId=" + orgId + ", traceId=" + traceId + "}";
    }
}
