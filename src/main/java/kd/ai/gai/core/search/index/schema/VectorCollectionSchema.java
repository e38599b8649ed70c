/*
 * Holds the tenant, account and repository id of one vector collection. VectorServiceHelper
 * formats these values into the collection name.
 */
package kd.ai.gai.core.search.index.schema;

import kd.bos.context.RequestContext;

public class VectorCollectionSchema {
    private String tenantId;
    private String accountId;

    private long repoId;

    /**
     * Tenant and account are read from RequestContext.get() once, here. None of the three fields
     * has a setter, so the object is fixed after construction.
     */
    public VectorCollectionSchema(long repoId) {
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

    public String getTenantId() {
        return tenantId;
    }
}
