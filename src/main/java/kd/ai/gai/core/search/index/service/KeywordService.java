/*
 * Defines the full-text operations on a keyword index: create, drop and existence check, batched
 * add and delete of documents, text search and document count. KeywordServiceHelper hands out the
 * ESKeywordServiceImpl that implements it.
 */
package kd.ai.gai.core.search.index.service;

import java.io.IOException;
import java.util.List;

import kd.ai.gai.core.search.index.param.keyword.KeywordDataAddParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataCountParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataDelParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataSearchParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexCreateParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexDropParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexNameParam;
import kd.ai.gai.core.search.index.param.structured.StructuredSearchResultData;

public interface KeywordService {

    /**
     * 创建索引
     *
     * @param createParam 建索引参数
     */
    boolean createIndex(KeywordIndexCreateParam createParam) throws IOException;

    /**
     * 删除索引
     *
     * @param dropParam 传递数据
     */
    boolean delIndex(KeywordIndexDropParam dropParam) throws IOException;

    /**
     * 批量插入数据
     */
    boolean batchAddData(KeywordDataAddParam addParam);


    /**
     * Returns the number of documents removed. ESKeywordServiceImpl removes them with a terms
     * filter on the document id.
     */
    long batchDelData(KeywordDataDelParam delParam);


    /**
     * In ESKeywordServiceImpl, true when either the current or the old index name exists.
     */
    boolean indexExist(KeywordIndexNameParam indexNameParam) throws IOException;


    /**
     * Each result holds a matched document id, its score and its data source.
     */
    List<StructuredSearchResultData> search(KeywordDataSearchParam searchParam);


    /**
     * Returns the document count of whichever index name the parameter resolves to.
     */
    long queryCountByIndexName(KeywordDataCountParam countParam);
}
