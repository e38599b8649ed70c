/*
 * Implements KeywordService on Elasticsearch through ESService, with a client from
 * ESClientFactory, and stores one document per record with the fields id, propertyName and
 * propertyVal. delIndex, search, add, delete and count first check whether the parameter's current
 * index name exists; if it does not, they use its old index name instead. indexExist returns true
 * when either name exists. Add and delete rewrap any failure as KDBizException with REPO_FT_ERR,
 * while search and count wrap only IOException. createIndex, indexExist and delIndex let
 * IOException propagate.
 */
package kd.ai.gai.core.search.index.service.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextIndex;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.es.ESDataType;
import kd.ai.gai.core.enuz.es.ESFilterType;
import kd.ai.gai.core.enuz.es.ESIndexType;
import kd.ai.gai.core.enuz.es.ESTokenizerType;
import kd.ai.gai.core.enuz.repo.SearchDataSource;
import kd.ai.gai.core.search.index.param.keyword.KeywordData;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataAddParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataCountParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataDelParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataSearchParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexCreateParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexDropParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexNameParam;
import kd.ai.gai.core.search.index.param.structured.StructuredSearchResultData;
import kd.ai.gai.core.search.index.service.KeywordService;
import kd.ai.gai.core.service.es.ESClientFactory;
import kd.ai.gai.core.service.es.ESFilterEntity;
import kd.ai.gai.core.service.es.ESQueryParam;
import kd.ai.gai.core.service.es.ESService;
import kd.ai.gai.core.util.GaiBeanUtils;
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

public class ESKeywordServiceImpl implements KeywordService {

    private static Log logger = LogFactory.getLog(ESKeywordServiceImpl.class);

    /**
     * The mapping type name used to build the mapping, to create the index and to delete by query.
     */
    private static final String indexType = ESIndexType.DOC.toString();

    /**
     * 创建全文检索索引，索引已存在时不重复创建
     *
     * @param createParam 建索引参数
     */
    @Override
    public boolean createIndex(KeywordIndexCreateParam createParam) throws IOException {
        // Only the current index name is checked and created; the old name plays no part here.
        // Returns true both when it creates the index and when one already exists. ES errors
        // surface as IOException.
        String indexName = createParam.getIndexName();
        logger.info("【RAG】structured repo init fullText build index :{}", indexName);
        ESService es = ESService.getInstance();
        boolean indexExist = es.isIndexExist(ESClientFactory.getEsClient(), indexName);
        logger.info("【RAG】structured repo init fullText index exist:{}", indexExist);
        if (!indexExist) {
            ESTokenizerType tokenizerType = createParam.getTokenizerType();
            // A missing tokenizer falls back to IKMAXWORD, which then applies to propertyName and
            // propertyVal.
            if (tokenizerType == null) {
                logger.warn("【RAG】structured repo init fullText index ESTokenizerType is null,default:ik_max_word");
                tokenizerType = ESTokenizerType.IKMAXWORD;
            }
            //1、构建索引mapping
            String indexMappingJson = buildMappingJson(tokenizerType);
            logger.info("【RAG】structured repo init fullText build mapping :{}", indexMappingJson);
            // 创建索引
            es.createIndex(ESClientFactory.getEsClient(), indexName, indexType, indexMappingJson);
            logger.info("【RAG】structured repo init fullText create index:{},indexType:{} end ", indexName, indexType);
        } else {
            logger.info("【RAG】structured repo init fullText index is exist,no init");
        }
        return true;
    }

    /**
     * Document field names shared by the mapping, the search filter, the delete filter and result
     * extraction.
     */
    private final String PROPERTY_DATA_ID = "id";
    private final String PROPERTY_NAME = "propertyName";
    private final String PROPERTY_VAL = "propertyVal";

    /**
     * Fields requested back for each search hit; only id is read from the hit source.
     */
    private final String[] FULLTEXT_RETURN_FIELDS = new String[]{PROPERTY_DATA_ID, PROPERTY_NAME, PROPERTY_VAL};

    /**
     * 构建结构化知识库全文索引mapping
     *
     * @param tokenizerType 分词器类型
     * @return json格式的mapping字符串
     */
    private String buildMappingJson(ESTokenizerType tokenizerType) {
        logger.info("【RAG】结构化知识库构建全文索引Mapping 开始");
        // id is mapped with ESTokenizerType.KEYWORD, while name and value get the tokenizer passed
        // in. ESService turns the three entries into the mapping JSON.
        RepoFulltextIndex[] repoFulltextIndices = new RepoFulltextIndex[3];
        repoFulltextIndices[0] = new RepoFulltextIndex(PROPERTY_DATA_ID, ESDataType.STRING, ESTokenizerType.KEYWORD);
        repoFulltextIndices[1] = new RepoFulltextIndex(PROPERTY_NAME, ESDataType.STRING, tokenizerType);
        repoFulltextIndices[2] = new RepoFulltextIndex(PROPERTY_VAL, ESDataType.STRING, tokenizerType);
        String mappingIndex = ESService.getInstance().buildMappingIndex(indexType, repoFulltextIndices);
        logger.info("【RAG】结构化知识库构建全文索引Mapping 完成，信息：{}", mappingIndex);
        return mappingIndex;
    }

    /**
     * 构建索引检查[结构化]
     *
     * @param indexNameParam indexName
     * @return true:已建立，false:未建立
     */
    @Override
    public boolean indexExist(KeywordIndexNameParam indexNameParam) throws IOException {
        // Tries the current name first and returns at once when it exists, which skips the log
        // below. Otherwise the result is whether the old name exists.
        logger.info("【RAG】structured repo check fullText build indexName :{}", JsonUtil.toJson(indexNameParam));
        String indexName = indexNameParam.getIndexName();
        boolean indexExist = isIndexExist(indexName);
        if (indexExist) {
            return true;
        } else {
            indexName = indexNameParam.getOldIndexName();
            indexExist = isIndexExist(indexName);
        }
        logger.info("【RAG】structured repo check fullText index exist:{}", indexExist);
        return indexExist;
    }

    /**
     * Asks ESService about one index name, using a client from ESClientFactory. Every name
     * fallback in this class goes through it.
     */
    private boolean isIndexExist(String indexName) throws IOException {
        boolean indexExist = ESService.getInstance()
                .isIndexExist(ESClientFactory.getEsClient(), indexName);
        return indexExist;
    }


    /**
     * 全文检索
     */
    @Override
    public List<StructuredSearchResultData> search(KeywordDataSearchParam searchParam) {
        try {
            logger.info("【RAG-结构化知识库-全文检索】参数：{}", JsonUtil.toJson(searchParam));
            ESService es = ESService.getInstance();
            String indexName = searchParam.getIndexName();
            String query = searchParam.getQuery();
            int topK = searchParam.getTopK();

            // When the current name is missing, the old name is used without a check. The lenient
            // indices option below then makes that case return no hits.
            boolean indexExist = isIndexExist(indexName);
            if (!indexExist) {
                indexName = searchParam.getOldIndexName();
            }

            List<ESFilterEntity> filters = new ArrayList<>(1);
            // Only propertyVal is matched against the query text, with a MATCH filter.
            // propertyName is returned but not searched.
            filters.add(new ESFilterEntity(PROPERTY_VAL, query, ESFilterType.MATCH));
            // topK is handed to ESQueryParam and also presizes the result list.
            ESQueryParam queryParam = new ESQueryParam(indexName, filters, FULLTEXT_RETURN_FIELDS, topK);
            SearchRequest request = es.buildSearchRequest(queryParam);
            request.indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);// 不报索引不存在的异常
            SearchHits searchHits = es.search(ESClientFactory.getEsClient(), request);
            /**
             * 返回匹配的文档结果
             */
            List<StructuredSearchResultData> rsdatas = new ArrayList<>(topK);
            // Each hit becomes one result with its source id as a string, the ES score and source
            // ES, in the order ES returned them. A hit without an id yields the string "null" from
            // String.valueOf.
            for (SearchHit hit : searchHits) {
                float score = hit.getScore();
                Map<String, Object> source = hit.getSourceAsMap();
                rsdatas.add(new StructuredSearchResultData(String.valueOf(source.get(PROPERTY_DATA_ID)), SearchDataSource.ES, score));
            }
            return rsdatas;
        } catch (IOException e) {// ES 连接异常
            logger.error("【RAG-结构化知识库-全文检索】ES 连接异常：{}", e.getMessage(), e);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, e.getMessage()));
        }
    }

    /**
     * 删除索引
     *
     * @param dropParam 传递数据
     */
    @Override
    public boolean delIndex(KeywordIndexDropParam dropParam) throws IOException {
        // Deletes the current index if it exists, and otherwise the old name, whether or not that
        // exists. The return value is whatever ESService.deleteIndex reports.
        String indexName = dropParam.getIndexName();
        boolean indexExist = isIndexExist(indexName);
        if (!indexExist) {
            indexName = dropParam.getOldIndexName();
        }
        logger.info("repo del fullText dropParam :{}", JsonUtil.toJson(dropParam));
        boolean del = ESService.getInstance().deleteIndex(ESClientFactory.getEsClient(), indexName);
        logger.info("repo del fullText index end");
        return del;
    }

    /**
     * 　新增结构化知识库数据
     */
    @Override
    public boolean batchAddData(KeywordDataAddParam addParam) {
        try {
            logger.info("【RAG】structured repo batch delete data addParam :{}", addParam);
            String indexName = addParam.getIndexName();
            // Resolves the target name with the same current-then-old fallback as the other data
            // operations.
            boolean indexExist = isIndexExist(indexName);
            if (!indexExist) {
                indexName = addParam.getOldIndexName();
            }
            List<KeywordData> keywordDatas = addParam.getKeywordDatas();
            // A null or empty list is rejected. Because this throw is inside the try, the
            // Throwable catch below rewraps it in a new KDBizException.
            if (keywordDatas == null || keywordDatas.isEmpty()) {
                logger.error("【RAG】structured repo batch delete data addParam is null");
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, "结构化知识库新增数据，参数为null"));
            }
            List<XContentBuilder> xContentBuilders = new ArrayList<>(keywordDatas.size());
            // Each record becomes one JSON document. A null record aborts the whole batch before
            // anything is sent to ES.
            for (KeywordData ftd : keywordDatas) {
                xContentBuilders.add(bildIndexDataToXContent(ftd));
            }
            // All documents go to ESService in one call, and its boolean result is returned as is.
            boolean batchInsertDoc = ESService.getInstance().batchInsertDoc(ESClientFactory.getEsClient(), indexName, xContentBuilders);
            return batchInsertDoc;
        } catch (Throwable throwable) {
            logger.error("【RAG】structured repo batch add data error msg:{}", throwable.getMessage(), throwable);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, throwable.getMessage()));
        }
    }


    /**
     * 批量删除结构化知识库数据
     */
    @Override
    public long batchDelData(KeywordDataDelParam delParam) {
        try {
            logger.info("【RAG】structured repo batch delete data delParam:【{}】", delParam);
            // A null parameter is rejected. Like every failure in this method, it is rewrapped by
            // the catch below.
            if (delParam == null) {
                logger.error("【RAG】structured repo batchDelData delParam is not null");
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, "结构化知识库删除全文本数据，参数为null"));
            }
            String indexName = delParam.getIndexName();
            boolean indexExist = isIndexExist(indexName);
            if (!indexExist) {
                indexName = delParam.getOldIndexName();
            }
            List<KeywordDataDelParam.DelData> datas = delParam.getDatas();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            // Null datas, like an empty list, gives a terms filter with no values, which matches
            // nothing.
            List<String> dataIds = new ArrayList<>();
            if (datas != null) {
                for (KeywordDataDelParam.DelData data : datas) {
                    dataIds.add(data.getId());
                }
            }
            // The terms filter matches documents whose id equals any listed value. For example,
            // ids a and b remove every document with id a or id b.
            boolQueryBuilder.filter(QueryBuilders.termsQuery(PROPERTY_DATA_ID, dataIds));
            // The count that ESService reports for the delete-by-query is this method's result.
            long delCount = ESService.getInstance().deleteByQuery(ESClientFactory.getEsClient(),
                 indexName, indexType, boolQueryBuilder);
            logger.info("【RAG】structured repo batch delete data deleted count=" + delCount);
            return delCount;
        } catch (Exception e) {
            logger.error("【RAG】structured repo batch delete data deleted error msg：{}", e.getMessage(), e);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, e.getMessage()));
        }
    }

    /**
     *  根据indexName统计es文档个数
     */
    @Override
    public long queryCountByIndexName(KeywordDataCountParam countParam) {
        logger.info("【RAG】structured repo query count params:{}",JsonUtil.toJson(countParam));
        try {
            // Uses the same current-then-old fallback. Only IOException is wrapped; other
            // exceptions pass through.
            String indexName = countParam.getIndexName();
            boolean indexExist = isIndexExist(indexName);
            if (!indexExist) {
                indexName = countParam.getOldIndexName();
            }
            long count = ESService.getInstance().queryCountByIndexName(ESClientFactory.getEsClient(), indexName);
            logger.info("【RAG】structured repo query count by indexName :{}",count);
            return count;
        } catch (IOException e) {
            logger.error("【RAG】structured repo query count by indexName error :{}",e.getMessage(), e);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, e.getMessage()));
        }
    }

    /**
     * Turns a record into one flat JSON object. Each entry of the map that
     * GaiBeanUtils.processElement builds from the record becomes one field, in the map's iteration
     * order. A null record throws KDBizException.
     */
    private XContentBuilder bildIndexDataToXContent(KeywordData data) throws Throwable {
        if (data == null) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, "数据为空"));
        }
        Map<String, Object> element = GaiBeanUtils.processElement(data);
        XContentBuilder xContentBuilder = XContentFactory.jsonBuilder().startObject();
        Set<Map.Entry<String, Object>> entries = element.entrySet();
        Iterator<Map.Entry<String, Object>> it = entries.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> next = it.next();
            xContentBuilder.field(next.getKey(), next.getValue());
        }
        // Closes the object opened by startObject above; without it the builder holds unterminated
        // JSON.
        xContentBuilder.endObject();
        return xContentBuilder;
    }

}
