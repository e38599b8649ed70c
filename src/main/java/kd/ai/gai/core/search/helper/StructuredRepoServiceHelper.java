/*
 * Answers searches over structured knowledge repositories: each public entry point checks its
 * query, topK and similarity arguments, loads the repository schema, and runs keyword and/or
 * vector index searches according to the schema's search type. Hits carry a data id and a property
 * key; the rows behind them are then loaded from the data service, optionally reranked by the
 * configured rerank model in rerankerSearchDatas, and passed through covertData so property keys
 * become schema field names. search returns whole rows, while vectorSearch, keywordSearch and
 * hybridSearch return one scored result per matched cell. queryNodeData fetches node data locally
 * or, for external repositories, through a business-service callback.
 */
package kd.ai.gai.core.search.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.RerankChunk;
import kd.ai.gai.core.domain.dto.repo.RerankerConfig;
import kd.ai.gai.core.domain.llm.base.ResultRerank;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.RerankMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.repo.SearchType;
import kd.ai.gai.core.rag.service.RerankerConfigService;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.index.dto.RerankerSearchDTD;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataSearchParam;
import kd.ai.gai.core.search.index.param.structured.QureyStructuredNodeDataParam;
import kd.ai.gai.core.search.index.param.structured.SearchStructuredDataParam;
import kd.ai.gai.core.search.index.param.structured.SearchTargetDataParam;
import kd.ai.gai.core.search.index.param.structured.SearchTargetDataResult;
import kd.ai.gai.core.search.index.param.structured.StructuredNodeData;
import kd.ai.gai.core.search.index.param.structured.StructuredRowData;
import kd.ai.gai.core.search.index.param.structured.StructuredSearchResultData;
import kd.ai.gai.core.search.index.param.vector.VectorDataSearchParam;
import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.KeywordService;
import kd.ai.gai.core.search.index.service.KeywordServiceHelper;
import kd.ai.gai.core.search.index.service.VectorService;
import kd.ai.gai.core.search.index.service.VectorServiceHelper;
import kd.ai.gai.core.service.rerank.RerankService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * @Description 结构化专业库检索
 */
public class StructuredRepoServiceHelper {

	private static final Log logger = LogFactory.getLog(StructuredRepoServiceHelper.class);

	/**
	 * 多路检索，基于向量、关键词索引，混合后重排
	 *
	 * @param searchParams 待检索内容
	 * @return 检索出行结果内容
	 */
	public static StructuredRowData search(SearchStructuredDataParam searchParams) {
		logger.info("【RAG-接口服务】结构化知识库-行级数据检索-入参：{}", searchParams);
		Long repoSchemaId = searchParams.getRepoSchemaId();
		String query = searchParams.getQuery();
		int topK = searchParams.getTopK();
		float similarity = searchParams.getSimilarity();
		// Argument checks come before any lookup, so bad input fails without touching the schema
		// or indexes; topK 0 or 101 is rejected, while 1, 100, similarity 0 and similarity 1 are
		// accepted.
		if (StringUtils.isEmpty(query)) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "待检索文本内容不为空"));
		}
		if (topK < 1 || topK > 100) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "TopK值为[1,100]"));
		}
		if (similarity < 0 || similarity > 1) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "similarity值为[0,1]"));
		}
		// Stays empty when reranking is off; when it is on, getReranker throws unless the reranker
		// configuration is switched on, so the request fails before any index is searched.
		String rerankerLLmNumber = "";
		if (searchParams.isEnableReranker()) {
			rerankerLLmNumber = getReranker();
		}
		// The schema supplies the repository id, embedding model, search type, repository type and
		// vector metric used by every step below.
		RepoSchemaDTO repoSchema = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaId(repoSchemaId);
		Long repoId = repoSchema.getRepoId();
		String vectorModel = repoSchema.getVectorModel();
		LLM embeddingModel = LLM.parse(vectorModel);
		String searchType = repoSchema.getSearchType();
		String repoType = repoSchema.getRepoType();
		String vectorMetricTypeStr = repoSchema.getVectorMetricType();
		VectorMetricType vectorMetricType;
		// 兼容默认值处理
		if (StringUtils.isEmpty(vectorMetricTypeStr)) {
			vectorMetricType = VectorMetricType.COSINE;
		} else {
			vectorMetricType = VectorMetricType.parse(vectorMetricTypeStr);
		}

		logger.info("【RAG-接口服务】结构化知识库-行级数据检索-库ID:{},类型:{},检索模型:{}", repoId, repoType, searchType);

		// If the search type matches none of the three branches this list stays empty and the
		// method returns an empty StructuredRowData below.
		List<StructuredSearchResultData> searchDatas = new ArrayList<>();
		if (SearchType.VECTOR.toString().equalsIgnoreCase(searchType)) {
			// 向量检索
			searchDatas = vectorSearchBuild(repoId, vectorMetricType, query, topK, similarity, embeddingModel);
		} else if (SearchType.KEYWORD.toString().equalsIgnoreCase(searchType)) {
			// 全文检索
			searchDatas = keywordSearchBulid(repoId, query, topK);
		} else if (SearchType.HYBRID.toString().equalsIgnoreCase(searchType)) {
			// 混合检索
			List<StructuredSearchResultData> vectorSearchDatas = vectorSearchBuild(repoId, vectorMetricType, query, topK, 0, embeddingModel);
			List<StructuredSearchResultData> keywordSearchDatas = keywordSearchBulid(repoId, query, topK);
			// Vector hits are added first, then keyword hits, so a row found by both appears
			// twice; the distinct steps below absorb this. The vector call above passes similarity
			// 0, so in hybrid mode the caller's threshold only takes effect through reranking.
			searchDatas.addAll(vectorSearchDatas);
			searchDatas.addAll(keywordSearchDatas);
		}
		if (searchDatas == null || searchDatas.isEmpty()) {
			logger.info("【RAG-接口服务】结构化知识库-行级数据检索-未检索到数据");
			return new StructuredRowData();
		}
		// Stays empty if reranking yields null, which rerankerSearchDatas only does for an empty
		// hit list.
		List<Map<String, Object>> usrSearchDatas = Collections.emptyList();

		// With reranking, rows come back already filtered by relevance score and ordered by the
		// reranker; without it, rows are loaded by distinct data id and no score filter is applied
		// to keyword hits.
		if (searchParams.isEnableReranker()) {
			// 启用重排
			RerankerSearchDTD rerankerDTD = rerankerSearchDatas(repoSchema, rerankerLLmNumber, query, searchDatas, topK, similarity);
			if (rerankerDTD != null) {
				usrSearchDatas = rerankerDTD.getMetaDatas();
			}
		} else {
			// 获取返回结果
			List<Long> dataIds = searchDatas.stream().map(o -> o.getDataId()).distinct().collect(Collectors.toList());
			// Each row is loaded once even when several of its cells matched.
			usrSearchDatas = KnowledgeRepoServiceHelper.getDataService().queryRepoData(repoSchema, dataIds);
		}
		logger.info("【RAG-接口服务】结构化知识库-行级数据检索-可用行数据结果：{}", usrSearchDatas);
		if (usrSearchDatas == null || usrSearchDatas.isEmpty()) {
			logger.info("【RAG-接口服务】结构化知识库-行级数据检索-未检索到数据");
			return new StructuredRowData();
		}
		// Collectors.toMap throws if two schema fields share a key or a field name is null.
		List<RepoSchemaDTO.SchemaField> fields = repoSchema.getFields();
		// property : name
		Map<String, String> fieldPropertyMap = fields.stream()
				.collect(Collectors.toMap(RepoSchemaDTO.SchemaField::getFieldKey, RepoSchemaDTO.SchemaField::getFieldName));
		// covertData renames keys into new maps and empties the row maps it was given, so
		// usrSearchDatas must not be read after this call.
		List<Map<String, Object>> covertDataList = covertData(fieldPropertyMap, usrSearchDatas);
		StructuredRowData structuredData = new StructuredRowData(repoType, covertDataList);
		logger.info("【RAG-接口服务】结构化知识库-行级数据检索-行数据结果：{}", structuredData);
		return structuredData;
	}

	/**
	 * 目标数据向量检索
	 *
	 * @param param 待检索内容
	 * @return 检索出行结果内容
	 */
	public static List<SearchTargetDataResult> vectorSearch(SearchTargetDataParam param) {
		logger.info("【RAG-接口服务】结构化知识库-目标数据向量检索-入参：{}", param);
		String repoSchemaNumber = param.getRepoSchemaNumber();
		String query = param.getQuery();
		int topK = param.getTopK();
		float similarity = param.getSimilarity();
		if (StringUtils.isEmpty(query)) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "待检索文本内容不为空"));
		}
		if (topK < 1 || topK > 100) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "TopK值为[1,100]"));
		}
		if (similarity < 0 || similarity > 1) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "similarity值为[0,1]"));
		}
		// Unlike search, these target-data entry points resolve the schema by number and reject an
		// unknown number.
		RepoSchemaDTO repoSchema = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaNumber(repoSchemaNumber);
		if (repoSchema == null) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR,
					String.format("repo schema number 值为: %s 数据不存在", repoSchemaNumber)));
		}
		String searchType = repoSchema.getSearchType();
		// Only keyword-only repositories are refused, since vector and hybrid repositories both
		// carry a vector index.
		if (SearchType.KEYWORD.toString().equalsIgnoreCase(searchType)) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR,
					"知识库向量检索，需要知识库内字段设置构建向量索引"));
		}
		String embeddingModelNum = repoSchema.getVectorModel();
		Long repoId = repoSchema.getRepoId();
		LLM embeddingModel = LLM.parse(embeddingModelNum);
		String vectorMetricTypeStr = repoSchema.getVectorMetricType();
		VectorMetricType vectorMetricType;
		// 兼容默认值处理
		if (StringUtils.isEmpty(vectorMetricTypeStr)) {
			vectorMetricType = VectorMetricType.COSINE;
		} else {
			vectorMetricType = VectorMetricType.parse(vectorMetricTypeStr);
		}
		// 向量检索
		List<StructuredSearchResultData> vectorResults = vectorSearchBuild(repoId, vectorMetricType, query, topK, similarity, embeddingModel);
		// Results stay one per vector hit, so a row with two matching cells yields two results
		// sharing the same row data.
		List<SearchTargetDataResult> searchTargetDataResultList = covert2SearchTargetDatas(param.getSearchType(), repoSchema, vectorResults);
		logger.info("【RAG-接口服务】结构化知识库-目标数据向量检索-结果：{}", searchTargetDataResultList);
		return searchTargetDataResultList;
	}

	/**
	 * 目标数据全文检索
	 *
	 * @param param 待检索内容
	 * @return 检索出行结果内容
	 */
	public static List<SearchTargetDataResult> keywordSearch(SearchTargetDataParam param) {
		logger.info("【RAG-接口服务】结构化知识库-目标数据全文检索-入参：{}", param);
		// No similarity is read here; keyword hits are returned up to topK without any score
		// threshold.
		String query = param.getQuery();
		int topK = param.getTopK();
		if (StringUtils.isEmpty(query)) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "待检索文本内容不为空"));
		}
		if (topK < 1 || topK > 100) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "TopK值为[1,100]"));
		}
		String repoSchemaNumber = param.getRepoSchemaNumber();
		RepoSchemaDTO repoSchema = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaNumber(repoSchemaNumber);
		if (repoSchema == null) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR,
					String.format("repo schema number 值为: %s 数据不存在", repoSchemaNumber)));
		}
		String searchType = repoSchema.getSearchType();
		// Vector-only repositories are refused; keyword and hybrid repositories both have a
		// full-text index.
		if (SearchType.VECTOR.toString().equalsIgnoreCase(searchType)) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR,
					"知识库全文检索，需要知识库内字段设置构建全文索引"));
		}
		// 全文检索
		List<StructuredSearchResultData> keywordResults = keywordSearchBulid(repoSchema.getRepoId(), query, topK);
		List<SearchTargetDataResult> searchTargetDataResults = covert2SearchTargetDatas(param.getSearchType(), repoSchema, keywordResults);
		logger.info("【RAG-接口服务】结构化知识库检索-全文检索结果：{}", searchTargetDataResults);
		return searchTargetDataResults;
	}

	/**
	 * 目标数据混合检索
	 *
	 * @param param 待检索内容
	 * @return 检索出行结果内容
	 */
	public static List<SearchTargetDataResult> hybridSearch(SearchTargetDataParam param) {
		logger.info("【RAG-接口服务】结构化知识库-目标数据混合检索-入参：{}", param);
		String repoSchemaNumber = param.getRepoSchemaNumber();
		String query = param.getQuery();
		int topK = param.getTopK();
		float similarity = param.getSimilarity();
		if (StringUtils.isEmpty(query)) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "待检索文本内容不为空"));
		}
		// The upper bound here is 32, not 100 as in the other entry points.
		if (topK < 1 || topK > 32) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "TopK值为[1,32]"));
		}
		if (similarity < 0 || similarity > 1) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "similarity值为[0,1]"));
		}
		RepoSchemaDTO repoSchema = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaNumber(repoSchemaNumber);
		if (repoSchema == null) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR,
					String.format("repo schema number 值为: %s 数据不存在", repoSchemaNumber)));
		}
		String searchType = repoSchema.getSearchType();
		// Any search type other than hybrid is refused, because both indexes are needed.
		if (!SearchType.HYBRID.toString().equalsIgnoreCase(searchType)) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR,
					"知识库混合检索，需要同时具备向量、全文索引"));
		}
		// Hybrid search always reranks, so it fails here unless a reranker is enabled in the
		// configuration.
		String rerankerLLmNumber = getReranker();
		String embeddingModelNum = repoSchema.getVectorModel();
		Long repoId = repoSchema.getRepoId();
		LLM embeddingModel = LLM.parse(embeddingModelNum);
		List<StructuredSearchResultData> searchDatas = new ArrayList<>();
		String vectorMetricTypeStr = repoSchema.getVectorMetricType();
		VectorMetricType vectorMetricType;
		// 兼容默认值处理
		if (StringUtils.isEmpty(vectorMetricTypeStr)) {
			vectorMetricType = VectorMetricType.COSINE;
		} else {
			vectorMetricType = VectorMetricType.parse(vectorMetricTypeStr);
		}
		// 全文检索
		List<StructuredSearchResultData> keywordResults = keywordSearchBulid(repoSchema.getRepoId(), query, topK);
		// 向量检索
		List<StructuredSearchResultData> vectorResults = vectorSearchBuild(repoId, vectorMetricType, query, topK, 0, embeddingModel);
		// Keyword hits come before vector hits here; the vector call passed similarity 0, so the
		// caller's threshold is applied only to rerank relevance scores.
		searchDatas.addAll(keywordResults);
		searchDatas.addAll(vectorResults);
		logger.info("【RAG-接口服务】结构化知识库检索-混合检索-结果：{}", searchDatas);
		// 重排
		RerankerSearchDTD rerankerDTD = rerankerSearchDatas(repoSchema, rerankerLLmNumber, query, searchDatas, topK, similarity);
		// Null only when both searches found nothing, which ends in an empty list below.
		if (rerankerDTD != null) {
			List<Map<String, Object>> usrSearchDatas = rerankerDTD.getMetaDatas();
			Map<String, Float> dataScore = rerankerDTD.getDataScore();
			List<RepoSchemaDTO.SchemaField> fields = repoSchema.getFields();
			// property : name
			Map<String, String> fieldPropertyMap = fields.stream()
					.collect(Collectors.toMap(RepoSchemaDTO.SchemaField::getFieldKey, RepoSchemaDTO.SchemaField::getFieldName));
			List<Map<String, Object>> covertDataList = covertData(fieldPropertyMap, usrSearchDatas);
			// One result per entry of the score map, in the reranker's order; the map already
			// holds only scores at or above the similarity threshold.
			List<SearchTargetDataResult> searchTargetDataResults = dataScore.entrySet().stream().map(v -> {
				String innerId = v.getKey();
				// The inner id is split at the first underscore into data id and property key,
				// e.g. "1024_unit_price" gives 1024 and "unit_price"; the limit of 2 keeps later
				// underscores in the key.
				String[] innerInfo = innerId.split("_", 2);
				long dataId = Long.parseLong(innerInfo[0]);
				String property = innerInfo[1];
				Float score = v.getValue();
				// Every scored id passed the same threshold that selected the rows, so a matching
				// converted row is expected; if none is found get() throws NoSuchElementException.
				// The lookup needs the converted row to still carry the "id" key.
				Map<String, Object> rowData = covertDataList.stream().filter(r -> Long.parseLong(String.valueOf(r.get("id"))) == dataId).findFirst().get();
				return new SearchTargetDataResult(fieldPropertyMap.get(property), score, rowData);
			}).collect(Collectors.toList());
			logger.info("【RAG-接口服务】结构化知识库-目标数据混合检索-结果：{}", JsonUtil.toJson(searchTargetDataResults));
			return searchTargetDataResults;
		}
		logger.info("【RAG-接口服务】结构化知识库-目标数据混合检索-未检索到结果");
		return Collections.emptyList();
	}

	/**
	 * 回溯召回结构化知识库节点及内容
	 *
	 * @param queryParams 待检索内容
	 * @return 检索出行结果内容
	 */
	public static List<StructuredNodeData> queryNodeData(QureyStructuredNodeDataParam queryParams) {
		logger.info("【RAG-接口服务】结构化知识库-节点回溯数据-入参：{}", JsonUtil.toJson(queryParams));
		Long repoSchemaId = queryParams.getRepoSchemaId();
		RepoSchemaDTO repoSchema = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaId(repoSchemaId);
		List<Long> dataIds = queryParams.getDataIds();
		// 外部知识库通过回调获取节点数据
		if (null != repoSchema.getExternal() && repoSchema.getExternal()) {
			return queryThird(repoSchema, dataIds);
		}
		List<StructuredNodeData> nodeDatas = GaiStructRepoHelper.queryLevelData(repoSchema, dataIds);
		logger.info("【RAG-接口服务】结构化知识库检索-节点回溯检索结果：{}", JsonUtil.toJson(nodeDatas));
		return nodeDatas;
	}

	/**
	 * Reads the schema's callback JSON, which must contain a searchCallBack object naming cloudId,
	 * appId, serviceName and methodName, then invokes that business service with one JSON string
	 * holding type queryLevelData, repoId, repoType and dataIds. The service must return a JSON
	 * array string that parses into StructuredNodeData objects.
	 */
	public static List<StructuredNodeData> queryThird(RepoSchemaDTO repoSchema, List<Long> dataIds) {
		String callBack = repoSchema.getMserviceCallBack();
		long repoId = repoSchema.getRepoId();
		if (StringUtils.isEmpty(callBack)) {
			throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "回调内容为空"));
		}
		JSONObject jsonObject = JSON.parseObject(callBack);
		// If searchCallBack is absent, json is null and the reads below throw
		// NullPointerException.
		JSONObject json = jsonObject.getJSONObject("searchCallBack");
		String cloudId = json.getString("cloudId");
		String appId = json.getString("appId");
		String serviceName = json.getString("serviceName");
		String methodName = json.getString("methodName");
		JSONObject params = new JSONObject();
		params.put("type", "queryLevelData");
		params.put("repoId", repoId);
		params.put("repoType", repoSchema.getRepoType());
		params.put("dataIds", dataIds);
		// 调用业务服务
		String rs = (String) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName,
				new Object[]{params.toJSONString()});
		// The invoked service's result is cast to String, so any other return type fails with
		// ClassCastException.
		logger.info("searchCallBack回调返回结果:{}", rs);
		return JSON.parseArray(rs, StructuredNodeData.class);
	}

	/**
	 * 获取向量信息操作类
	 */
	public static VectorService getVectorService() {
		return VectorServiceHelper.getStructuredService();
	}

	/**
	 * 获取全文信息操作类
	 */
	public static KeywordService getKeywordService() {
		return KeywordServiceHelper.getStructuredService();
	}

	/**
	 * 全文索引检索
	 *
	 * @param repoId 知识库ID
	 * @param query  查询内容
	 * @param topK   排序
	 */
	private static List<StructuredSearchResultData> keywordSearchBulid(Long repoId, String query, int topK) {
		// The keyword index is named from the repository id; topK caps the hits and no score
		// filter is applied.
		KeywordDataSearchParam keywordDataSearchParam = KeywordDataSearchParam.newBuilder()
				.withIndexName(new KeywordIndexSchema(repoId))
				.withQuery(query)
				.withTopK(topK)
				.build();
		List<StructuredSearchResultData> keywordResult = getKeywordService().search(keywordDataSearchParam);
		logger.info("【RAG-接口服务】结构化知识库检索-全文检索结果：{}", JsonUtil.toJson(keywordResult));
		return keywordResult;
	}

	/**
	 * 向量索引检索
	 *
	 * @param repoId           知识库ID
	 * @param vectorMetricType 向量距离
	 * @param query            查询内容
	 * @param topK             排序
	 * @param similarity       相似度
	 * @param embeddingModel   嵌入模型
	 */
	private static List<StructuredSearchResultData> vectorSearchBuild(Long repoId, VectorMetricType vectorMetricType, String query,
																	  int topK, float similarity, LLM embeddingModel) {
		// 向量检索
		VectorDataSearchParam searchParam = VectorDataSearchParam.newBuilder()
				.withCollectionName(new VectorCollectionSchema(repoId))
				.withEmbeddingModel(embeddingModel)
				.withVectorMetricType(vectorMetricType)
				.withQuery(query)
				.withTopK(topK)
				.withSimilarity(similarity)
				.build();
		// The vector service receives the threshold and the results are filtered again below by
		// the same rule.
		List<StructuredSearchResultData> vectorResult = getVectorService().search(searchParam);
		logger.info("【RAG-接口服务】结构化知识库检索-向量检索结果：{}", vectorResult);
		// Keeps scores greater than or equal to similarity, e.g. with 0.6 the scores 0.6 and 0.75
		// stay and 0.59 is dropped; with 0 only negative scores are removed.
		List<StructuredSearchResultData> filterStrucrDatas = vectorResult.stream()
				.filter(v -> v.getScore() >= similarity)
				.collect(Collectors.toList());
		logger.info("【RAG-接口服务】结构化知识库检索-向量检索-相似度处理结果：{}", JsonUtil.toJson(filterStrucrDatas));
		return filterStrucrDatas;
	}

	/**
	 * 调用重排模型
	 */
	private static RerankerSearchDTD rerankerSearchDatas(RepoSchemaDTO repoSchema, String serviceNumber, String query,
														 List<StructuredSearchResultData> searchDatas, int topK, float similarity) {
		logger.info("【RAG-Reranker】结构化知识库-重排模型处理待请求数据：{}", JsonUtil.toJson(searchDatas));
		// Null is how callers learn there is nothing to rerank; they map it to an empty result.
		if (searchDatas == null || searchDatas.size() <= 0) {
			logger.info("【RAG-Reranker】结构化知识库-检索数据为空，不执行重排");
			return null;
		}
		// 去重后待处理数据
		List<StructuredSearchResultData> distinctSearchDataList = searchDatas.stream().distinct().collect(Collectors.toList());
		// distinct relies on the hit type's equals, and the row ids below are deduplicated
		// separately so each row is queried once.
		logger.info("【RAG-Reranker】结构化知识库-重排模型处理待请求数据-去重-结果：{}", JsonUtil.toJson(distinctSearchDataList));
		// 获取原list集合中所有行数据的Id
		List<Long> searchRowDataIds = distinctSearchDataList.stream().map(o -> o.getDataId()).distinct().collect(Collectors.toList());
		// 待处理数据全量查数据库的量
		List<Map<String, Object>> useRenkerRepoRowDataList = KnowledgeRepoServiceHelper.getDataService().queryRepoData(repoSchema, searchRowDataIds);
		logger.info("【RAG-Reranker】结构化知识库-查询库数据-结果：{}", JsonUtil.toJson(useRenkerRepoRowDataList));

		// Builds one rerank chunk per pair of hit and matching row: the chunk id is the hit's
		// inner id and the text is the full cell value of the hit's property, or "null" when the
		// row lacks that property. A hit whose row is not returned by the data service yields no
		// chunk.
		List<RerankChunk> rerankCellValList = new ArrayList<>(useRenkerRepoRowDataList.size());
		for (StructuredSearchResultData searchData : distinctSearchDataList) {
			// 遍历所有要重排的数据
			Long repoDataId = searchData.getDataId();
			String searchDataInnerId = searchData.getInnerId();
			// 目标属性编码值
			String propertyKey = searchData.getPropertyKey();
			// Nested scan of hits against rows, so the cost grows with hits times rows.
			for(Map<String,Object> row : useRenkerRepoRowDataList){
				Long useRerankerRowDataId = Long.parseLong(String.valueOf(row.get("id")));
				if(repoDataId.longValue() == useRerankerRowDataId.longValue()){
					//获取目标属性全量数据
					String cellVal = String.valueOf(row.get(propertyKey));
					// 存储重排数据
					RerankChunk rerankChunk = new RerankChunk(searchDataInnerId, cellVal);
					rerankCellValList.add(rerankChunk);
				}
			}
		}
		// topK is clipped to the chunk count, e.g. topK 10 with 6 chunks sends 6; with no chunks
		// it becomes 0.
		if (rerankCellValList.size() < topK) {
			topK = rerankCellValList.size();
			logger.info("【RAG-Reranker】结构化知识库-重排模型处理待请求数据，文档数据少于topK,数据变更为：{}", topK);
		}
		RerankMessage rerankMessage = new RerankMessage(serviceNumber, rerankCellValList, query, topK);
		logger.info("【RAG-Reranker】结构化知识库-重排模型-数据预处理去重后请求消息体：{}", JsonUtil.toJson(rerankMessage));
		ResultRerank resultRerank = RerankService.getRerankServiceInstance(serviceNumber).syncRerank(rerankMessage);
		String errorCode = resultRerank.getErrorCode();
		// Any code other than OK falls through to the error path, which throws with the serialized
		// rerank result.
		if (Errors.OK.getCode().equals(errorCode)) {
			logger.info("【RAG-Reranker】结构化知识库-重排模型处理返回结果：{}", JsonUtil.toJson(resultRerank));
			List<RerankChunk> rerankContenList = resultRerank.getData();
			// key innerId;value:relevence_score
			Map<String, Float> rerankScoreMap = rerankContenList.stream()
				.filter(r -> r.getRelevanceScore() >= similarity)
				.collect(Collectors.toList())
				.stream()
				.collect(Collectors.toMap(RerankChunk::getChunkId, RerankChunk::getRelevanceScore, (oldValue, newValue) -> oldValue, LinkedHashMap::new));

			// Walks the reranked chunks in the reranker's order; each chunk maps to the first
			// loaded row whose id equals the chunk id's leading part, but only if its relevance
			// score reaches the threshold, otherwise null. distinct then keeps a row once at its
			// first position and the null filter drops rejected chunks. With chunks "7_a" 0.9,
			// "3_b" 0.4 and "7_c" 0.8 and similarity 0.5, the result is row 7 only.
			List<Map<String, Object>> processedDatas = rerankContenList.stream().map(chunk -> {
				// 数据库查询行数据
				Map<String, Object> useRepoRowData = useRenkerRepoRowDataList.stream().filter(d -> {
					String innerId = chunk.getChunkId();
					String[] rowInfo = innerId.split("_");
					Long innerRowDataId = Long.parseLong(rowInfo[0]);
					Long sRepoRowId = Long.parseLong(String.valueOf(d.get("id")));
					Float relevanceScore = chunk.getRelevanceScore();
					boolean exist = relevanceScore >= similarity;
					return innerRowDataId.longValue() == sRepoRowId.longValue() && exist;
				}).findFirst().orElse(null);
				return useRepoRowData;
			}).distinct()
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
			logger.info("【RAG-Reranker】结构化知识库-重排模型相似度阈值:{}过滤,后处理结果：{}", similarity, JsonUtil.toJson(processedDatas));
			// The score map is keyed by inner id, keeps the first score when an id repeats and
			// preserves rerank order through LinkedHashMap.
			return new RerankerSearchDTD(processedDatas, rerankScoreMap);
		}
		String resultErr = JsonUtil.toJson(resultRerank);
		logger.error("【RAG-Reranker】结构化知识库-重排模型调用异常：{}", resultErr);
		throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_SEARCH_ERR, resultErr));
	}

	/**
	 * 转存.数据检索bean标准
	 *
	 * @param searchResults
	 */
	@NotNull
	private static List<SearchTargetDataResult> covert2SearchTargetDatas(SearchType searchType, RepoSchemaDTO repoSchema, List<StructuredSearchResultData> searchResults) {
		repoSchema.getRepoType();
		List<RepoSchemaDTO.SchemaField> fields = repoSchema.getFields();
		// property : name
		Map<String, String> fieldPropertyMap = fields.stream()
				.collect(Collectors.toMap(RepoSchemaDTO.SchemaField::getFieldKey, RepoSchemaDTO.SchemaField::getFieldName));
		// Distinct ids mean each row is loaded once even when several of its cells were hit.
		List<Long> dataIds = searchResults.stream().map(o -> o.getDataId()).distinct().collect(Collectors.toList());
		logger.info("【RAG-接口服务】结构化知识库-目标数据【{}】检索-查数IDS：{}", searchType, (dataIds != null) ? dataIds.toString() : "[],为空");
		// No hits means no data-service query and an empty list.
		if (dataIds == null || dataIds.isEmpty()) {
			return Collections.emptyList();
		}
		List<Map<String, Object>> usrSearchDatas = KnowledgeRepoServiceHelper.getDataService().queryRepoData(repoSchema, dataIds);
		logger.info("【RAG-接口服务】结构化知识库-目标数据【{}】检索-查数结果：{}", searchType, JsonUtil.toJson(usrSearchDatas));
		List<Map<String, Object>> rowInfos = covertData(fieldPropertyMap, usrSearchDatas);
		// Builds one result per hit, in hit order, pairing the field name of the hit's property
		// with the hit score and the converted row. A hit whose row is missing from the loaded
		// data makes get() throw, which is rethrown as a business exception listing all requested
		// ids.
		List<SearchTargetDataResult> searchTargetDataResults = searchResults.stream().map(v -> {
			Long dataId = v.getDataId();
			try {
				Map<String, Object> rowData = rowInfos.stream().filter(r -> Long.parseLong(String.valueOf(r.get("id"))) == dataId.longValue()).findFirst().get();
				return new SearchTargetDataResult(fieldPropertyMap.get(v.getPropertyKey()), v.getScore(), rowData);
			} catch (Exception e) {
				logger.error("【RAG-接口服务】结构化知识库-目标数据【{}】检索-存在业务库与结构化知识库数据不一致，请检查业务库中对应IDS数据", searchType, e);
				throw new KDBizException(String.format("业务库与结构化知识库数据不一致，请联系业务方检查库中对应IDS数据:%s", dataIds.toString()));
			}
		}).collect(Collectors.toList());
		return searchTargetDataResults;
	}

	/**
	 * 将行数据的属性key转换为字段名称
	 *
	 * @param fieldPropertyMap property : name
	 * @param useSearchDatas   原始行数据
	 */
	@NotNull
	private static List<Map<String, Object>> covertData(Map<String, String> fieldPropertyMap, List<Map<String, Object>> useSearchDatas) {
		logger.info("【RAG-接口服务】结构化知识库检索-库行数据-字段shcema信息：{}，原始结果：{}", JsonUtil.toJson(fieldPropertyMap), JsonUtil.toJson(useSearchDatas));
		List<Map<String, Object>> newUseSearchDatas = new ArrayList<>(useSearchDatas.size());
		for (Map<String, Object> useSearchData : useSearchDatas) {
			// LinkedHashMap keeps the row's own key order in the converted row.
			Map<String, Object> newUseSearchData = new LinkedHashMap<>();
			Iterator<Map.Entry<String, Object>> it = useSearchData.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> next = it.next();
				String key = next.getKey();
				Object value = next.getValue();
				// Keys known to the schema are renamed to field names; others, such as "id", are
				// kept as they are. If a field name equals another raw key, whichever entry comes
				// later overwrites the earlier one.
				if (fieldPropertyMap.containsKey(key)) {
					newUseSearchData.put(fieldPropertyMap.get(key), value);
				} else {
					newUseSearchData.put(key, value);
				}
			}
			// Empties the caller's row map once it has been copied, so the input list is left
			// holding empty maps.
			useSearchData.clear();
			newUseSearchDatas.add(newUseSearchData);
		}
		logger.info("【RAG-接口服务】结构化知识库检索-库行数据-shcema转换后结果：{}", JsonUtil.toJson(newUseSearchDatas));
		return newUseSearchDatas;
	}

	/**
	 * Loads the current reranker configuration and returns its service number only when it is
	 * marked as used; otherwise it logs and throws, so callers never receive an empty service
	 * number from here.
	 */
	private static String getReranker() {
		RerankerConfig rerankerConfig = RerankerConfigService.loadCurrentReranker();
		logger.info("【RAG】结构化知识库-行级数据检索-启用重排序，检查知识库配置，重排模型设置信息：{}", JsonUtil.toJson(rerankerConfig));
		boolean used = rerankerConfig.getUsed();
		if (used) {
			String rerankerLLmNumber = rerankerConfig.getServiceNumber();
			return rerankerLLmNumber;
		}
		String errMsg = "重排序模型在知识库配置中未开启";
		logger.error("【RAG】结构化知识库-行级数据检索-重排序异常,{}", errMsg);
		throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_SEARCH_ERR, errMsg));
	}


}
