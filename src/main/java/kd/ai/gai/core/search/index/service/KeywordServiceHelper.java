/*
 * Hands out one shared KeywordService and builds full-text index names from a KeywordIndexSchema.
 * The JVM creates Holder's instance on the first getStructuredService call, and every caller then
 * gets that same object.
 */
package kd.ai.gai.core.search.index.service;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.service.impl.ESKeywordServiceImpl;
import kd.bos.dataentity.utils.StringUtils;

public class KeywordServiceHelper {

    private KeywordServiceHelper() {
    }

    private static class Holder {
        private static KeywordService service = new ESKeywordServiceImpl();
    }

    public static KeywordService getStructuredService() {
        return Holder.service;
    }

    /**
     * Characters other than letters, digits and underscore become underscores, and runs of
     * underscores collapse into one. For example, tenant "ab-c..d", account "X1" and repo 7 give
     * "gpt_sk_ab_c_d_x1_7_data". The account id is only lowercased. A RuntimeException is thrown
     * when StringUtils.isEmpty reports the tenant id empty.
     */
    public static String biuldIndexName(KeywordIndexSchema indexSchema) {
        String tenantId = indexSchema.getTenantId();
        if (StringUtils.isEmpty(tenantId)) {
            throw new RuntimeException("tenantId is not null.");
        }
        String tenantCode = tenantId
                .replaceAll("[^a-zA-Z0-9_]", "_")
                .replaceAll("_+", "_");
        return String.format("gpt_sk_%s_%s_%s_data", tenantCode, indexSchema.getAccountId(), indexSchema.getRepoId()).toLowerCase();
    }

    /**
     * Uses the same pattern but with the raw tenant id, only lowercased. It differs from
     * biuldIndexName whenever the tenant id has characters outside letters, digits and underscore.
     */
    public static String biuldOldIndexName(KeywordIndexSchema indexSchema) {
        return String.format("gpt_sk_%s_%s_%s_data", indexSchema.getTenantId(), indexSchema.getAccountId(), indexSchema.getRepoId()).toLowerCase();
    }
}
