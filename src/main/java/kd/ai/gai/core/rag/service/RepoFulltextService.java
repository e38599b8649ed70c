/*
 * Keeps an Elasticsearch full-text index of knowledge-base chunks, with one index per tenant and
 * account, and a single shared instance handed out by getInstance. initRepoIndex creates the index
 * with its mapping when it is absent. batchSave writes chunk documents, qurey searches them by
 * repo ids and query text, deleteByQuery removes chunks of one repo, and delRepoIndex drops the
 * whole index. Each method recomputes the index name through getIndex from the current
 * RequestContext, so every call needs a request context with tenant and account ids set. Failures
 * in init, save and delete-by-query are rethrown as KDBizException with REPO_FT_ERR.
 */
package kd.ai.gai.core.rag.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextIndex;
import kd.ai.gai.core.domain.dto.repo.RepoQueryParam;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.es.ESDataType;
import kd.ai.gai.core.enuz.es.ESFilterType;
import kd.ai.gai.core.enuz.es.ESIndexType;
import kd.ai.gai.core.enuz.es.ESTokenizerType;
import kd.ai.gai.core.service.es.ESClientFactory;
import kd.ai.gai.core.service.es.ESFilterEntity;
import kd.ai.gai.core.service.es.ESQueryParam;
import kd.ai.gai.core.service.es.ESService;
import kd.ai.gai.core.util.GaiBeanUtils;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

/**
 * 知识库全文检索
 ***/
public class RepoFulltextService {

    private static final Log log = LogFactory.getLog(kd.ai.gai.core.service.es.ESService.class);

    /**
     * Private so that instances come only from getInstance.
     */
    private RepoFulltextService() {

    }

    /**
     * Holder idiom: the nested class is initialised on the first getInstance call, and JVM class
     * initialisation creates the instance exactly once, even across threads.
     */
    private static class Holder {
        private static RepoFulltextService service = new RepoFulltextService();
    }

    public static RepoFulltextService getInstance() {
        return Holder.service;
    }

    /**
     * Index type name shared by index creation, the mapping build and delete-by-query.
     */
    private static final String indexType = ESIndexType.DOC.toString();

    /**
     * Field names used by the mapping, the search filters, the returned source fields and the
     * delete filters, so they must match the keys written into stored documents.
     */
    private static final String repoIdKey = "repoId";
    private static final String fileIdKey = "fileId";
    private static final String chunkIdKey = "chunkId";
    private static final String contentKey = "content";

    /**
     * 检查索引是否OK
     */
    public boolean checkAlive() throws IOException {
        // Only reports whether the index exists; it neither creates nor inspects the mapping.
        String index = getIndex();
        log.info("repo check fullText build index :{}", index);
        boolean indexExist = ESService.getInstance().isIndexExist(ESClientFactory.getEsClient(), index);
        log.info("repo check fullText index exist:{}", indexExist);
        return indexExist;
    }

    /**
     * 初始化索引
     */
    public void initRepoIndex() {
        try {
            String index = getIndex();
            log.info("repo init fullText build index :{}", index);
            ESService es = ESService.getInstance();
            boolean indexExist = es.isIndexExist(ESClientFactory.getEsClient(), index);
            log.info("repo init fullText index exist:{}", indexExist);
            // An existing index is left as it is, so mapping changes in buildMappingJson never
            // reach an index that was already created.
            if (!indexExist) {
                String indexMappingJson = buildMappingJson();
                log.info("repo init fullText build mapping :{}", indexMappingJson);
                es.createIndex(ESClientFactory.getEsClient(), index, indexType, indexMappingJson);
                log.info("repo init fullText create index:{},indexType:{} end ", index,indexType);
            } else {
                log.info("repo init fullText index is exist,no init");
            }
        } catch (Exception e) {
            // Any failure, including from the ES client, is logged and wrapped as KDBizException
            // with REPO_FT_ERR.
            log.error("repo init fullText index:{}, init error", getIndex(), e);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, e.getMessage()));
        }
    }

    /**
     * Source fields fetched per hit; these are exactly the four read back in qurey.
     */
    private static final String[] fulltextReturnFields = new String[]{repoIdKey, fileIdKey, chunkIdKey, contentKey};

    public List<RepoFulltextData> qurey(RepoQueryParam param) throws IOException {
        ESService es = ESService.getInstance();

        String index = getIndex();
        List<ESFilterEntity> filters = new ArrayList<>(2);

        // Restricts hits to the requested repo ids, while the match filter below scores chunk
        // content against the query text.
        filters.add(new ESFilterEntity(repoIdKey, param.getRepoIds(), ESFilterType.TERMS));

        filters.add(new ESFilterEntity(contentKey, param.getQuery(), ESFilterType.MATCH));

        ESQueryParam queryParam = new ESQueryParam(index,
                filters,
                fulltextReturnFields, param.getTopK());
        // The top-K value travels inside ESQueryParam, so the request built here carries the
        // result limit.
        SearchRequest request = es.buildSearchRequest(queryParam);
        // LENIENT_EXPAND_OPEN ignores a missing index, so searching before initRepoIndex yields no
        // hits instead of an exception.
        request.indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN); // 索引不存在时不报错
        SearchHits searchHits = es.search(ESClientFactory.getEsClient(), request);
        List<RepoFulltextData> rfts = new ArrayList<>(param.getTopK());
        for (SearchHit hit : searchHits) {
            float score = hit.getScore();//每条数据都有一个score，代表文档与查询的匹配程度，越大越接近
            Map<String, Object> source = hit.getSourceAsMap();
            // A missing id becomes 0. Numbers from the source map are turned into text and parsed,
            // so an Integer 42 gives "42" and then 42L, while a non-numeric value would throw
            // NumberFormatException. Content may be null.
            rfts.add(new RepoFulltextData(
                    Long.parseLong(String.valueOf(source.get(repoIdKey) != null ? source.get(repoIdKey) : 0)),
                    Long.parseLong(String.valueOf(source.get(fileIdKey) != null ? source.get(fileIdKey) : 0)),
                    Long.parseLong(String.valueOf(source.get(chunkIdKey) != null ? source.get(chunkIdKey) : 0)),
                    (String) source.get(contentKey),
                    score));
        }
        return rfts;
    }

    /**
     * 删除整个知识库数据,删除整个索引
     *
     * @throws IOException
     */
    public void delRepoIndex() throws IOException {
        // The index holds every repo of this tenant and account, so this removes all of their
        // full-text data, not only one repo.
        String index = getIndex();
        log.info("repo del fullText index :{}", index);
        ESService.getInstance().deleteIndex(ESClientFactory.getEsClient(), index);
        log.info("repo del fullText index end");
    }


    /**
     * 批量插入
     *
     * @param ftds 数据
     * @return -
     */
    public boolean batchSave(List<RepoFulltextData> ftds) {
        try {
            // Null or empty input counts as success without any call to Elasticsearch.
            if (ftds == null || ftds.isEmpty()) {
                log.warn("【RAG】知识库，ES 批量传入的数据为空，不写入数据");
                return true;
            }
            log.info("【RAG】知识库，ES插入{}条，第一条是{}", ftds.size(), JsonUtil.toJson(ftds.get(0)));
            String index = getIndex();
            List<XContentBuilder> xContentBuilders = new ArrayList<>(ftds.size());
            for (RepoFulltextData ftd : ftds) {
                // A null element throws inside the converter, and that exception is wrapped again
                // by the catch below.
                xContentBuilders.add(bildIndexDataToXContent(ftd));
            }

            return ESService.getInstance().batchInsertDoc(ESClientFactory.getEsClient(), index, xContentBuilders);
        } catch (Throwable throwable) {
            log.error("【RAG】知识库，新增索引数据异常：{}", throwable.getMessage(), throwable);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, throwable.getMessage()));
        }
    }

    /**
     * 根据查询，删除匹配的数据
     **/
    public long deleteByQuery(RepoFulltextDeleteParam deleteParam) {
        try {
            // A repo id is required so that a delete is always scoped to one repo. This exception
            // is also caught below and wrapped a second time.
            if (deleteParam.getRepoId() == null) {
                log.error("【RAG】repo deleteByQuery repid is not null");
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, "知识库删除全文本数据，知识库ID为 null"));
            }

            // Filter clauses are combined with AND and not scored. For example, repoId 5 with
            // fileIds [1, 2] and no chunkIds deletes documents of repo 5 whose fileId is 1 or 2.
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            // 1. 添加条件 知识库id
            boolQueryBuilder.filter(QueryBuilders.termQuery(repoIdKey, deleteParam.getRepoId()));
            // 2. 添加条件 文件id
            Object[] fileIds = deleteParam.getFileIds();
            // A null array skips the clause, which widens the delete to the whole repo or to all
            // chunks of the listed files.
            if (fileIds != null) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(fileIdKey, fileIds));
            }
            // chunkIds
            Object[] chunkIds = deleteParam.getChunkIds();
            if (chunkIds != null) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(chunkIdKey, chunkIds));
            }
            long delCount = ESService.getInstance().deleteByQuery(ESClientFactory.getEsClient(),
                    getIndex(),
                    indexType,
                    boolQueryBuilder);

            log.info("【RAG】repo deleteByQuery deleted=" + delCount);
            return delCount;
        } catch (Exception e) {
            log.error("【RAG】知识库，删除查询指定数据异常：{}", e.getMessage(), e);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, e.getMessage()));
        }
    }

    /**
     * 索引名
     *
     * @return -
     */
    public String getIndex() {
        String accountId = RequestContext.get().getAccountId();
        String tenantId = RequestContext.get().getTenantId();
        // Each character outside letters, digits and underscore becomes "_", then runs of "_"
        // collapse to one, e.g. "a-.b" becomes "a__b" and then "a_b".
        String tenantCode = tenantId.replaceAll("[^a-zA-Z0-9_]", "_").replaceAll("_+", "_");//租户id 强转
        // Lower-cased because Elasticsearch index names must be lowercase, e.g. tenant "Ab-1" with
        // account "123" gives "gaisearch_repo_ab_1_123_data". The account id is inserted without
        // sanitising.
        return String.format("%s_repo_%s_%s_data", "gaisearch", tenantCode, accountId).toLowerCase();
    }

    /**
     * 构建索引Mapping
     *
     * @return -
     */
    private String buildMappingJson() {
        log.info("【RAG】知识库构建全文索引Mapping 开始");

            // Seven fields, all using the IK max-word tokenizer setting. The three id fields are
            // typed LONG, which lets the terms filters in qurey and deleteByQuery match numeric
            // ids. Besides the four shared keys, contentType, title and desc are mapped.
            RepoFulltextIndex[] repoFulltextIndices = new RepoFulltextIndex[7];
            repoFulltextIndices[0] = new RepoFulltextIndex(repoIdKey, ESDataType.LONG, ESTokenizerType.IKMAXWORD);
            repoFulltextIndices[1] = new RepoFulltextIndex(fileIdKey, ESDataType.LONG, ESTokenizerType.IKMAXWORD);
            repoFulltextIndices[2] = new RepoFulltextIndex(chunkIdKey, ESDataType.LONG, ESTokenizerType.IKMAXWORD);
            repoFulltextIndices[3] = new RepoFulltextIndex(contentKey, ESDataType.STRING, ESTokenizerType.IKMAXWORD);
            repoFulltextIndices[4] = new RepoFulltextIndex("contentType", ESDataType.STRING, ESTokenizerType.IKMAXWORD);

            repoFulltextIndices[5] = new RepoFulltextIndex("title", ESDataType.STRING, ESTokenizerType.IKMAXWORD);
            repoFulltextIndices[6] = new RepoFulltextIndex("desc", ESDataType.STRING, ESTokenizerType.IKMAXWORD);

            // ESService turns the field descriptors into the mapping JSON that initRepoIndex
            // passes to createIndex.
            String mappingIndex = ESService.getInstance().buildMappingIndex(indexType, repoFulltextIndices);
            log.info("【RAG】知识库构建全文索引Mapping 完成，信息：{}", mappingIndex);
            return mappingIndex;

    }


    /**
     * 将RepoFulltextData对象构建为XContentBuilder
     *
     * @throws Throwable
     */
    private XContentBuilder bildIndexDataToXContent(RepoFulltextData data) throws Throwable {
        // Guards against null list elements, which batchSave would otherwise pass on.
        if (data == null) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, "数据为空"));
        }
        // Document keys come from the map GaiBeanUtils builds from the object's properties, so
        // stored field names depend on that conversion matching the mapped keys.
        Map<String, Object> element = GaiBeanUtils.processElement(data);
        XContentBuilder xContentBuilder = XContentFactory.jsonBuilder().startObject();
        Set<Map.Entry<String, Object>> entries = element.entrySet();
        Iterator<Map.Entry<String, Object>> it = entries.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> next = it.next();
            // Each map entry becomes one JSON field, written in the map's iteration order.
            xContentBuilder.field(next.getKey(), next.getValue());
        }
        return xContentBuilder.endObject();
    }

}
