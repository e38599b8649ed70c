/*
 * Holds the tenant, account and repository id of one keyword index. KeywordServiceHelper formats
 * these values into index names.
 */
package kd.ai.gai.core.search.index.schema;

import kd.bos.context.RequestContext;

public class KeywordIndexSchema {
    private String tenantId;
    private String accountId;

    private long repoId;

    /**
     * Tenant and account are read from RequestContext.get() once, here, and have no setters. Only
     * repoId can change afterwards.
     */
    public KeywordIndexSchema(long repoId) {
        RequestContext requestContext = RequestContext.get();
        this.tenantId = requestContext.getTenantId();
        this.accountId = requestContext.getAccountId();
        this.repoId = repoId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
