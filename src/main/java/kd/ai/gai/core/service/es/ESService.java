/*
 * Wraps an Elasticsearch high-level REST client with index lifecycle, bulk write, delete-by-query,
 * count and search calls, and also builds search requests and JSON mappings from the project's own
 * descriptors. Each call takes the client from the caller, so the singleton holds no connection
 * state, only timeout constants and a logger. A typical flow is buildMappingIndex producing the
 * mapping string passed to createIndex, then batchInsertDoc, then buildSearchRequest feeding
 * search. Every IO failure is logged or rethrown as a KDException carrying an error code.
 */
package kd.ai.gai.core.service.es;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextIndex;
import kd.ai.gai.core.enuz.es.ESDataType;
import kd.ai.gai.core.enuz.es.ESFilterType;
import kd.ai.gai.core.enuz.es.ESIndexType;
import kd.ai.gai.core.enuz.es.ESTokenizerType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.HttpAsyncResponseConsumerFactory;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;

public class ESService {

	private static final Log log = LogFactory.getLog(ESService.class);

	/**
	 * Used as seconds for the bulk and delete-by-query timeouts, so 600 means ten minutes.
	 */
	private static final int defaultSocketTimeOut = 600;

	/**
	 * Used as minutes for the master-node timeout on index creation and mapping updates.
	 */
	private static final int defaultMasterTimeOut = 3;

	private ESService() {

	}

	/**
	 * The nested holder class is loaded only on the first getInstance call, so the single instance
	 * is built lazily, and the JVM's class initialisation guards against two threads building it.
	 */
	private static class Holder {
		private static ESService es = new ESService();
	}

	public static ESService getInstance() {
		return Holder.es;
	}

	public void createIndex(RestHighLevelClient client, String index, String indexType,
			String indexMapping) {
		// Delegates with the settings map from ESClientFactory, so callers without their own shard
		// or replica settings get the shared defaults.
		Map<String, Integer> defaultIndexSettings = ESClientFactory.getDefaultIndexSettings();
		this.createIndex(client, index, indexType, defaultIndexSettings, indexMapping);
	}

	public void createIndex(RestHighLevelClient client, String index, String indexType,
			Map<String, Integer> indexSetting, String indexMapping) {
		log.info("creat index config info, index:{},indexType:{},indexSetting:{},indexMapping{}",
				index, indexType, indexSetting, indexMapping);
		// Settings go in with the create call, but the mapping is sent afterwards as a separate
		// put-mapping request under the given type, and only when indexMapping is non-empty.
		CreateIndexRequest createIndexRequest = new CreateIndexRequest(index);
		try {
			createIndexRequest.setMasterTimeout(TimeValue.timeValueMinutes(defaultMasterTimeOut));
			// The index and the mapping below are both created through the client passed in.
			client.indices().create(
					createIndexRequest.settings(indexSetting), RequestOptions.DEFAULT);

			if (StringUtils.isNotEmpty(indexMapping)) {
				PutMappingRequest putMappingRequest = new PutMappingRequest(index);
				putMappingRequest.masterNodeTimeout(TimeValue.timeValueMinutes(defaultMasterTimeOut));
				putMappingRequest.type(indexType);
				putMappingRequest.source(indexMapping, XContentType.JSON);
				AcknowledgedResponse acknowledgedResponse = client.indices().putMapping(
						putMappingRequest, RequestOptions.DEFAULT);
				if (!acknowledgedResponse.isAcknowledged()) {
					// This exception is thrown inside the try, so the catch below also catches it
					// and wraps it again with the same message prefix.
					throw new KDException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR,
							"Failed to create index: " + index + acknowledgedResponse));
				}
			}
		} catch (Exception ex) {
			log.error(ex);
			// If Elasticsearch itself rejected a step and the index already exists, for example
			// created but given a bad mapping, it is deleted so a retry does not hit an existing
			// half-configured index; the original failure is still rethrown.
			if (ex instanceof ElasticsearchException && this.isIndexExist(client, index)) {
				log.error("fullText index is ceate , delete Index");
				this.deleteIndex(client, index);
			}
			throw new KDException(ex, GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR,
					"Failed to create index: " + index + ex.getMessage()));
		}

	}

	/**
	 * 查找index是否存在
	 */
	public boolean isIndexExist(RestHighLevelClient client, String index) {
		GetIndexRequest req = new GetIndexRequest(index);
		try {
			return client.indices().exists(req, RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(e, GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR,
					"Failed to create index: " + index + e.getMessage()));
		}
	}

	/**
	 * 删除索引
	 */
	public boolean deleteIndex(RestHighLevelClient client, String index) {
		try {
			AcknowledgedResponse ds = client.indices().delete(new DeleteIndexRequest(index), 
					RequestOptions.DEFAULT);
			return ds.isAcknowledged();
		} catch (IOException e) {
			log.error(String.format("failed to execute ES delete,inde:%s", index), e);
			throw new KDException(e, GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR,
					"Failed to create index: " + index + e.getMessage()));
		}
	}

	public boolean batchInsertDoc(RestHighLevelClient client, String index,
			List<XContentBuilder> list) {
		try {			
			// A null or empty list returns true without contacting the cluster; since any item
			// failure throws, this method never returns false.
			if (list == null || list.isEmpty()) {
				return true;
			}			
			BulkRequest bulkRequest = new BulkRequest();
			bulkRequest.timeout(TimeValue.timeValueSeconds(defaultSocketTimeOut));
			// IMMEDIATE refresh makes the new documents searchable as soon as this call returns,
			// at the cost of a refresh per bulk call.
			bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

			for (XContentBuilder xContentBuilder : list) {
				// Each builder becomes one index request under the DOC type with no explicit id,
				// so the cluster assigns ids and inserting the same list twice stores duplicates.
				bulkRequest.add(
						new IndexRequest(index).source(xContentBuilder).type(
								ESIndexType.DOC.toString()));
			}
			BulkResponse bulkResponse = client.bulk(bulkRequest, 
					RequestOptions.DEFAULT);
			// A bulk response can succeed at the HTTP level while single items fail, so
			// hasFailures is checked and any item failure fails the whole call.
			boolean success = !bulkResponse.hasFailures();
			if (!success) {
				log.error("failed to batch insert data to es:status:{},msg:{}", bulkResponse.status(),
						bulkResponse.buildFailureMessage());
				throw new KDException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.GAI_ES_ERR,
								"failed to batch insert data to es: " + bulkResponse.buildFailureMessage()));
			}
			return true;
		} catch (IOException e) {			
			log.error("failed to batch insert data to es msg:{}", e.getMessage(), e);
			throw new KDException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.GAI_ES_ERR,
							"failed to batch insert data to es: " + e.getMessage()), e);
		}
	}

	public long deleteByQuery(RestHighLevelClient client, String index, String indexType,
			QueryBuilder filterQb) {
		DeleteByQueryRequest req = new DeleteByQueryRequest(index);
		req.setTimeout(TimeValue.timeValueSeconds(defaultSocketTimeOut));

		// Both clauses are must, so only documents that have the given type and also match
		// filterQb are deleted.
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		queryBuilder.must(QueryBuilders.typeQuery(indexType));
		queryBuilder.must(filterQb);

		// setRefresh(true) refreshes the index after deletion so later searches no longer see the
		// removed documents.
		req.setQuery(queryBuilder).setRefresh(true)
				.indices(index);
		BulkByScrollResponse res = null;
		try {
			res = client.deleteByQuery(req, 
					RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.fulltextException);
		}
		// Returns the number of documents actually deleted, which is zero when nothing matched.
		return res.getDeleted();
	}

	public SearchHits search(RestHighLevelClient client, SearchRequest request) {
		try {
			// 指定HeapBuffer
			RequestOptions.Builder builder = RequestOptions.DEFAULT.toBuilder();
			// The default response buffer limit is replaced by 1024 * 1024 * 1024 = 1073741824
			// bytes, letting large hit sets be read into the heap without the client rejecting
			// them.
			builder.setHttpAsyncResponseConsumerFactory(
					new HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory(
					1024 * 1024 * 1024));
			RequestOptions requestOptions = builder.build();
			return client.search(request, requestOptions).getHits();
		} catch (IOException e) {
			log.error("failed to execute ES search", e);
			throw new KDException(
					GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.GAI_ES_ERR,
							"failed search data to es: " + e.getMessage()), e);
		}
	}

	/**
	 * 查询指定 index count
	 */
	public long queryCountByIndexName(RestHighLevelClient client, String indexName) {
		try {
			CountRequest countRequest = new CountRequest(indexName);
			CountResponse countResponse = client.count(countRequest, RequestOptions.DEFAULT);
			return countResponse.getCount();
		} catch (IOException e) {
			throw new KDException(e, GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR,
					"Failed to query count index: " + indexName + e.getMessage()));
		}
	}

	public SearchRequest buildSearchRequest(ESQueryParam queryParams) {
		String index = queryParams.getIndexName();
		SearchRequest request = new SearchRequest(index);
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		List<ESFilterEntity> paramsFilters = queryParams.getFilters();
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		// Each MATCH filter is added as must, so it both restricts and scores hits; each TERMS
		// filter goes in filter context, which restricts without scoring. Every clause must hold
		// for a hit.
		for (ESFilterEntity e : paramsFilters) {
			Object filterValue = e.getFilterValue();
			if (ESFilterType.MATCH == e.getFilterType()) {
				boolQueryBuilder.must(QueryBuilders.matchQuery(e.getFilterKey(), filterValue));
			} else if (ESFilterType.TERMS == e.getFilterType()) {
				// A List value is spread into an array so each element is a separate term; for
				// example ["a","b"] matches documents whose key is a or b, while a plain value
				// matches just that one term.
				if (filterValue instanceof List) {
					Object[] objects = ((List) filterValue).toArray();
					boolQueryBuilder
							.filter(QueryBuilders.termsQuery(e.getFilterKey(), objects));
				} else {
					boolQueryBuilder.filter(QueryBuilders.termsQuery(e.getFilterKey(),
							filterValue));
				}
			} else {
				// Any filter type other than MATCH or TERMS aborts building the request, so no
				// partial query is ever returned.
				throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(
						GaiErrorCode.REPO_FT_ERR,
						String.format("not found ESFilterType: %s ", e.getFilterType())));
			}
		}
		FieldSortBuilder sortBuilder = SortBuilders.fieldSort(queryParams.getSort())
				.order(queryParams.getOrder());
		String[] returnFields = queryParams.getReturnFields();
		// returnFields acts as the source include list with no excludes, and topK sets how many
		// hits come back after sorting on the given field and order.
		searchSourceBuilder.query(boolQueryBuilder).fetchSource(returnFields, null).sort(sortBuilder)
				.size(queryParams.getTopK());
		request.types(queryParams.getIndexType());
		request.source(searchSourceBuilder);
		return request;
	}

	/**
	 * Builds the mapping by string concatenation, so names are inserted unescaped; with no
	 * descriptors the result is {"type":{ "properties": { }}} with the given type name.
	 */
	public String buildMappingIndex(String type, RepoFulltextIndex... fulltextIndexs) {
		StringBuilder paramSb = new StringBuilder();
		paramSb.append("{\"");
		paramSb.append(type);
		paramSb.append("\":{ \"properties\": { ");
		int i = 0;
		int len = fulltextIndexs.length;
		for (RepoFulltextIndex fieldIndexInfo : fulltextIndexs) {
			String filedType = fieldIndexInfo.getDataType().toString();
			String filedName = fieldIndexInfo.getName();
			String fieldTokenizer = fieldIndexInfo.getTokenizerType().toString();
			// String fields are mapped as text with a keyword sub-field when a tokenizer branch
			// matches, where the IK branches also name the tokenizer as analyzer; otherwise they
			// are mapped as an indexed keyword only.
			if (ESDataType.STRING.toString().equals(filedType)) {
				if (ESTokenizerType.STANDARD.toString().endsWith(fieldTokenizer)) {
					paramSb.append('"');
					paramSb.append(filedName);
					// For type doc and one STRING field title with the STANDARD tokenizer, the
					// result is {"doc":{ "properties": {
					// "title":{"type":"text","fields":{"keyword":{"type":"keyword"}}}}}}.
					paramSb.append("\":{\"type\":\"text\",\"fields\":{\"keyword\":{\"type\":\"keyword\"}}}");
				} else if (ESTokenizerType.IKMAXWORD.toString().endsWith(fieldTokenizer)) {
					paramSb.append('"');
					paramSb.append(filedName);
					paramSb.append("\":{\"type\":\"text\",\"analyzer\":\"");
					paramSb.append(fieldTokenizer);
					paramSb.append("\",\"fields\":{\"keyword\":{\"type\":\"keyword\"}}}");
				} else if (ESTokenizerType.IKSMART.toString().equalsIgnoreCase(fieldTokenizer)) {
					paramSb.append('"');
					paramSb.append(filedName);
					paramSb.append("\":{\"type\":\"text\",\"analyzer\":\"");
					paramSb.append(fieldTokenizer);
					paramSb.append("\",\"fields\":{\"keyword\":{\"type\":\"keyword\"}}}");

				} else {
					paramSb.append('"');
					paramSb.append(filedName);
					paramSb.append("\":{\"type\":\"keyword\",\"index\":\"true\"}");
				}
			} else {
				// Non-string data types are written through as the mapping type by their enum
				// string, with no analyzer or sub-fields.
				paramSb.append('"');
				paramSb.append(filedName);
				paramSb.append("\":{\"type\":\"");
				paramSb.append(filedType);
				paramSb.append("\"}");
			}
			// A comma follows every entry except the last; with three fields, commas are written
			// after i = 0 and i = 1 only, keeping the JSON valid.
			if (i < len - 1) {
				paramSb.append(',');
			}
			i++;
		}
		// Closes the properties object, the type object and the outer object opened at the start.
		paramSb.append("}}}");
		return paramSb.toString();
	}

}
