/*
 * Hands out one shared VectorService, created on first use through a nested holder class, and
 * builds collection names.
 */
package kd.ai.gai.core.search.index.service;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.impl.MilvusVectorServiceImpl;
import kd.bos.dataentity.utils.StringUtils;

public class VectorServiceHelper {

    private VectorServiceHelper() {}

    private static class Holder{
        private static VectorService service = new MilvusVectorServiceImpl();
    }

    public static VectorService getStructuredService() {
        return Holder.service;
    }


    /**
     * Uses the same sanitizing and gpt_sk_..._data pattern as KeywordServiceHelper.biuldIndexName.
     * Equal tenant, account and repo values therefore give identical vector collection and keyword
     * index names. An empty tenant id throws.
     */
    public static String biuldCollectionName(VectorCollectionSchema collectionSchema){
        String tenantId = collectionSchema.getTenantId();
        if (StringUtils.isEmpty(tenantId)){
            throw new RuntimeException("tenantId is not null.");
        }
        String tenantCode = tenantId
                .replaceAll("[^a-zA-Z0-9_]", "_")
                .replaceAll("_+", "_");
        return String.format("gpt_sk_%s_%s_%s_data",tenantCode, collectionSchema.getAccountId(), collectionSchema.getRepoId()).toLowerCase();
    }
}
