/*
 * Reads the reranker setting from the gai_repo_config record numbered REPO_CONFIG and turns it
 * into a RerankerConfig. The config is enabled only when a real reranker number is stored there.
 */
package kd.ai.gai.core.rag.service;

import kd.ai.gai.core.domain.dto.repo.RerankerConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: reranker 配置服务
 */
public class RerankerConfigService {
    private static final String TABLE_INFO = "gai_repo_config";
    private static final String number = "REPO_CONFIG";
    private static final String reranker = "reranker";
    private static final String unusedType = "unused";

    private static Log LOGGER = LogFactory.getLog(RerankerConfigService.class);

    /**
     * 加载当前 Reranker
     */
    public static RerankerConfig loadCurrentReranker() {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                TABLE_INFO, reranker,
                new QFilter[]{new QFilter("number", "=", number)});
        // With no config record, the reranker is reported as disabled with number unused.
        if (dynamicObject == null ) {
            LOGGER.info("数据库不存在Reranker数据");
            return new RerankerConfig(false,"unused");
        }
        String rerankerNum = dynamicObject.getString(reranker);
        // A stored value of unused or an empty string gives the same disabled result as a missing
        // record.
        if (rerankerNum.equals("unused")|| rerankerNum.isEmpty()) {
            LOGGER.info("Reranker编码为空或unused");
            return new RerankerConfig(false,"unused");
        }
        return new RerankerConfig(true,rerankerNum);
    }
}
