/*
 * Static helpers only: enableVDB reads a per-tenant property to choose the store, and getExecutor
 * returns a Milvus store from MilvusStoreManager.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.service.milvus.MilvusStoreManager;
import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

/**
 * Chooses the vector store of the file repositories: the bos-vdb store (core/service/vdb) or the
 * Milvus store (gai-vdb, this package and core/service/milvus).
 */
public class MilvusService {

    /**
     * Tenant setting naming the vector store: "bos-vdb" or "gai-vdb" (the default, Milvus).
     */
    public static final String VDB_TYPE_KEY = "gai.vdb.type";
    public static final String VDB_TYPE_BOS = "bos-vdb";

    private MilvusService() {
    }

    /**
     * True when the tenant's vector store is bos-vdb.
     */
    public static boolean enableVDB() {
        RequestContext rc = RequestContext.get();
        // Without a request context the property is looked up with a null tenant id.
        String vdbType = SystemPropertyUtils.getProptyByTenant(VDB_TYPE_KEY, rc == null ? null : rc.getTenantId());
        // The value is trimmed and compared ignoring case, so " BOS-VDB " selects bos-vdb, while
        // null, blank or any other value gives false.
        return VDB_TYPE_BOS.equalsIgnoreCase(vdbType == null ? null : vdbType.trim());
    }

    /**
     * The Milvus store of the account for the embedding model and metric.
     */
    public static MilvusBaseDao getExecutor(LLM llm, VectorMetricType metricType) {
        // Delegates as it is and does not consult enableVDB.
        return MilvusStoreManager.getStore(llm, metricType);
    }
}
