/*
 * Runs one knowledge-base retrieval node of a flow: it checks the license when the context demands
 * it, gathers the node configuration and input parameters into a RepoMessage, searches the
 * repository kind named by the action's repo type, and writes the result items into the node's
 * "outputList" output parameter. Each search routine reads only from the message, so
 * buildRepoMessage must run first. Dynamic repository ids are resolved from runtime parameters
 * while that message is built, and that step is where their conversion errors surface. The last
 * step renames the action after the execution definition's title.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.repo.GaiRepoSearchData;
import kd.ai.gai.core.domain.mservice.GaiRagSearchParams;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RetrievalConfig;
import kd.ai.gai.core.engine.message.RepoMessage;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.helper.KmServiceHelper;
import kd.ai.gai.core.rag.service.RagService;
import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.result.DocumentRepoResult;
import kd.ai.gai.core.repo.result.MetaRepoResult;
import kd.ai.gai.core.repo.result.RepoSearchResult;
import kd.ai.gai.core.repo.result.StructuredRepoResult;
import kd.ai.gai.core.repo.result.UniversalRepoResult;
import kd.ai.gai.core.search.helper.StructuredRepoServiceHelper;
import kd.ai.gai.core.search.index.param.structured.QureyStructuredNodeDataParam;
import kd.ai.gai.core.search.index.param.structured.SearchStructuredDataParam;
import kd.ai.gai.core.search.index.param.structured.StructuredNodeData;
import kd.ai.gai.core.search.index.param.structured.StructuredRowData;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 知识库节点处理器
 */
public class RepoNodeApplicationImpl extends AbstractParallelNodeApplication<RepoAction> {
	
	/**
	 * Shared by all instances; per-execution input is recorded separately through getLog(e).
	 */
	private static final Log log = LogFactory.getLog(RepoNodeApplicationImpl.class);
	
	/**
	 * 构造函数
	 *
	 * @param context   上下文
	 * @param gaiFlow   流程
	 * @param action    节点
	 */
	public RepoNodeApplicationImpl(Context context, Flow gaiFlow, RepoAction action) {
		super(context, gaiFlow, action);
	}
	
	@Override
	protected void onApplicationInvoke(Execution e) {
		
		long startTime = System.currentTimeMillis();
		
		log.info("知识库节点处理开始");
		
		// 1. 检查license
		checkLicense();
		
		// 2. 构建检索消息
		RepoMessage message = buildRepoMessage(e);
		// The message is logged before the search runs, so the input is recorded even when the
		// search then throws.
		getLog(e).logInput("message", message);
		
		// 3. 执行检索
		executeKnowledgeSearch(e, message);
		
		// 4. 结束处理
		finishProcessing(e);
		
	}
	
	/**
	 * 检查license
	 */
	private void checkLicense() {
		// When the context does not require a check, the node proceeds without calling the license
		// helper.
		if (Context.needCheckLicense(context)) {
			log.info("知识库节点检索许可检查-开始");
			GPTLicenseHelper.checkLic("ai_gai_reporag", 0L);
			log.info("知识库节点检索许可检查-完成");
		}
	}
	
	/**
	 * 执行知识库搜索
	 */
	private void executeKnowledgeSearch(Execution e, RepoMessage message) {
		
		// A null repo type would make the String switch throw a NullPointerException; any other
		// unknown value raises a KDBizException.
		String repoType = action.getRepoType();
		RepoSearchResult<?> result;
		
		switch (repoType) {
			// "select" and "dynamic" share the document search because they differ only in how
			// buildRepoMessage filled repoIdList.
			case "select":
			case "dynamic":
				result = searchDocumentRepository(message);
				break;
			case "structure":
				result = searchStructuredRepository(message);
				break;
			case "meta":
				result = searchMetaRepository(message);
				break;
			case "universal":
				result = searchUniversalRepository(message);
				break;
			case "dynamic_universal":
				result = searchDynamicUniversalRepository(message);
				break;
			default:
				throw new KDBizException(Errors.notSupportRepoType(repoType));
		}
		
		// 设置输出参数
		setOutputParameter(e, result);
	}
	
	/**
	 * 构建检索消息
	 */
	private RepoMessage buildRepoMessage(Execution e) {
		RepoMessage message = new RepoMessage();
		
		// 基础信息
		message.setChatSessionId(context.getChatSessionId());
		message.setFlowId(gaiFlow.getId());
		message.setNodeId(action.getId());
		message.setRepoType(action.getRepoType());
		
		// 查询参数
		Object value = getParamManager().getParamValue(e, action.getId(), "query", ParamDirection.INPUT);
		// String.valueOf turns a missing query value into the text "null" rather than a null
		// query.
		message.setQuery(String.valueOf(value));
		
		// 检索配置
		RetrievalConfig retrievalConfig = action.getRetrievalConfig();
		// Without a retrieval config, similarity, topK, rerank model and request type stay at
		// RepoMessage's defaults.
		if (retrievalConfig != null) {
			message.setSimilarity(retrievalConfig.getSimilarity());
			String mode = retrievalConfig.getMode();
			// TEXT_QA overrides the configured threshold, so for example a configured similarity
			// of 0.7 is sent as 0.
			if ("TEXT_QA".equals(mode)) {
				message.setSimilarity(0f);
			}
			message.setRerankModelNumber(retrievalConfig.getRerankModelNumber());
			message.setTopK(retrievalConfig.getTopK());
			message.setRequestType(mode);
		}
		
		// 知识库ID
		if ("dynamic".equals(action.getRepoType())) {
			List<Long> repoIds = getDynamicRepositoryIds(e);
			message.setRepoIdList(repoIds);
		} else if ("select".equals(action.getRepoType())) {
			message.setRepoIdList(action.getRepoList());
		}
		
		// 通用型知识库ID
		message.setUniversalIdList(action.getUniversalIdList());
		// The JSON array gathered here is what searchDynamicUniversalRepository later validates
		// and turns into key/group maps.
		if (StringUtils.equals(action.getRepoType(), "dynamic_universal")) {
			JSONArray jsonArr = getUniversalDyRepoIds(e);
			message.setUniversalDyRepoInfo(jsonArr);
		}
		// 结构化知识库ID
		message.setStructureId(action.getStructureId());
		//元模型知识库id
		message.setMetaIdList(action.getMetaIdList());
		message.setReRank(action.isReRank());
		
		return message;
	}
	
	/**
	 * 设置输出参数
	 */
	private void setOutputParameter(Execution e, RepoSearchResult<?> result) {
		// The output parameter must exist in the action's output group, otherwise a
		// RuntimeException stops the node; the result's items become its value.
		ParamDefinition outputParam = action.getParamByName(action.getOutputParamGroup(), "outputList")
				.orElseThrow(() -> new RuntimeException("setOutputParameter error, can't find result"));
		getParamManager().setParamValue(e, action, outputParam, result.getItems());
	}
	
	/**
	 * 文档型知识库搜索
	 */
	private DocumentRepoResult searchDocumentRepository(RepoMessage message) {
		GaiRagSearchParams searchParams = new GaiRagSearchParams(
				message.getRepoIdList(),
				message.getTopK(),
				message.getSimilarity(),
				message.getQuery(),
				message.getRequestType(), message.isReRank()
		);
		
		// The returned list's size is logged below, so the search is expected to return a list
		// rather than null.
		List<GaiRepoSearchData> searchDataList = RagService.retrievalComponent(context, searchParams);
		
		DocumentRepoResult result = new DocumentRepoResult();
		result.setQuery(message.getQuery());
		result.setSimilarity(message.getSimilarity());
		result.setTopK(message.getTopK());
		result.convertToItems(searchDataList);
		
		log.info("<任务流-知识库检索节点>文档型知识库检索,参数:[{}],检索结果数量:[{}]", searchParams.toString(), searchDataList.size());
		
		return result;
	}
	
	/**
	 * 结构化知识库搜索
	 */
	private StructuredRepoResult searchStructuredRepository(RepoMessage message) {
		SearchStructuredDataParam searchParams = new SearchStructuredDataParam(
				message.getStructureId(),
				message.getQuery(),
				message.getTopK(),
				message.getSimilarity(),
				message.isReRank()
		);
		// The helper's result is used both for the count in the log and for choosing between the
		// flat and the multi-level branch.
		StructuredRowData searchResult = StructuredRepoServiceHelper.search(searchParams);
		log.info("<任务流-知识库检索节点>结构化知识库检索,参数:[{}],检索结果数量:[{}]", searchParams.toString(),
				searchResult.getDataList() == null ? 0 : searchResult.getDataList().size());
		StructuredRepoResult result = new StructuredRepoResult();
		result.setQuery(message.getQuery());
		result.setSimilarity(message.getSimilarity());
		result.setTopK(message.getTopK());
		List<Map<String, Object>> dataList = searchResult.getDataList();
		// Null or empty row data yields an empty item list instead of an error.
		if (dataList == null || dataList.isEmpty()) {
			result.setItems(new ArrayList<>(1));
		} else {
			//有多层结构数据
			if (searchResult.getType().equals(RepoConstant.RepoType.LEVEL.getType())) {
				List<Long> dataIdList = new ArrayList<Long>(10);
				for(Map<String, Object> item : dataList) {
					// Null rows and rows without "id" are skipped; each id is parsed from its
					// string form, for example Integer 42 becomes "42" and then 42L, and a
					// non-numeric id throws NumberFormatException.
					if (item == null) continue;
					Object idO = item.get("id");
					if(idO == null) continue;
					dataIdList.add(Long.parseLong(idO+""));
				}
				//查询多层结构数据
				QureyStructuredNodeDataParam param = new QureyStructuredNodeDataParam(message.getStructureId(), dataIdList);
				List<StructuredNodeData> structuredNodeData = StructuredRepoServiceHelper.queryNodeData(param);
				// Serializing to JSON text and reparsing lets getString return each element as its
				// own JSON string, so the items are one JSON string per node.
				JSONArray structArr = JSONArray.parseArray(JSON.toJSONString(structuredNodeData));
				List<String> structs = new ArrayList<String>(structArr.size());
				for(int i=0; i<structArr.size(); i++) {
					structs.add(structArr.getString(i));
				}
				result.setItems(structs);
				
			} else {
				// Flat rows take the same round trip, giving one JSON object string per row map.
				JSONArray structArr = JSONArray.parseArray(JSON.toJSONString(dataList));
				List<String> structs = new ArrayList<String>(structArr.size());
				for(int i=0; i<structArr.size(); i++) {
					structs.add(structArr.getString(i));
				}
				result.setItems(structs);
			}
		}
		
		return result;
	}
	
	/**
	 * Sends the query, metadata entity ids, request type, topK, threshold and rerank flag as one
	 * JSON string to the BOS "RetrievalService", then converts the "results" list of the returned
	 * map into items.
	 */
	private MetaRepoResult searchMetaRepository(RepoMessage message) {
		JSONObject paramJsonObj = new JSONObject();
		paramJsonObj.put("query", message.getQuery());
		paramJsonObj.put("entityIds", message.getMetaIdList());
		paramJsonObj.put("searchType", message.getRequestType());
		paramJsonObj.put("topK", message.getTopK());
		paramJsonObj.put("threshold", message.getSimilarity());
		paramJsonObj.put("rerank", message.isReRank());
		Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBOSService("bos", "RetrievalService", "retrieval", new Object[]{paramJsonObj.toJSONString()});
		log.info("<任务流-知识库检索节点>元模型知识库检索,参数:[{}]", paramJsonObj.toJSONString());
		MetaRepoResult result = new MetaRepoResult();
		result.setQuery(message.getQuery());
		result.setSimilarity(message.getSimilarity());
		result.setTopK(message.getTopK());
		// Both casts are unchecked; the service is expected to return a map whose "results" entry
		// is a list of row maps.
		List<Map<String, Object>> datas = (List<Map<String, Object>>)resultMap.get("results");
		result.convertToItems(datas);
		return result;
	}
	
	private UniversalRepoResult searchUniversalRepository (RepoMessage message) {
		// Each configured universal id is converted with Long.valueOf before the call; a null id
		// list would throw here.
		List<Long> universalIdList = message.getUniversalIdList().stream().map(Long::valueOf).collect(Collectors.toList());
		String requestType = message.getRequestType();
		JSONArray resultJsonArr = KmServiceHelper.retrieval(message.getQuery(), universalIdList, requestType, message.getTopK(),
				StringUtils.equals(requestType, "TEXT_QA") ? 0f : message.getSimilarity(),
				message.isReRank(), message.getRerankModelNumber());
		// Question-only and question-answer searches that find nothing are repeated once as
		// TEXT_QA with threshold 0, so a miss on curated answers falls back to plain text
		// retrieval.
		if (StringUtils.equals(requestType, "Q_ONLY") 
				|| StringUtils.equals(requestType, "QA_ONLY")) {
			if(CollectionUtils.isEmpty(resultJsonArr)) {
				resultJsonArr = KmServiceHelper.retrieval(message.getQuery(), universalIdList
						, "TEXT_QA", message.getTopK(), 0f, message.isReRank(), message.getRerankModelNumber());
			}
		}
		// The size is read after the fallback, so the log shows the count of whichever search
		// produced the final array.
		log.info("<任务流-知识库检索节点>通用知识库检索,查询:[{}],知识库:[{}],检索结果数量:[{}]",
				message.getQuery(), universalIdList, resultJsonArr.size());
		UniversalRepoResult result = new UniversalRepoResult();
		result.setQuery(message.getQuery());
		result.setSimilarity(message.getSimilarity());
		result.setTopK(message.getTopK());
		result.convertToItems(resultJsonArr);
		
		return result;
	}
	
	/**
	 * 动态通用知识库检索
	 */
	private UniversalRepoResult searchDynamicUniversalRepository(RepoMessage message) {
		JSONArray universalDyRepoJsonArr = message.getUniversalDyRepoInfo();
		// An empty list, including the empty array returned when the mapper parameter is missing
		// or null, is treated as a conversion error.
		if (CollectionUtils.isEmpty(universalDyRepoJsonArr)) {
			log.error("<任务流-知识库检索节点>动态知识库(通用型),知识库信息为空");
			throw new KDBizException(Errors.REPO_ID_CONVERT_ERROR);
		}
		
		List<Map<String, Object>> repoList = Lists.newArrayListWithExpectedSize(universalDyRepoJsonArr.size());
		for (int i = 0; i < universalDyRepoJsonArr.size(); i++) {
			JSONObject repoJsonObj = universalDyRepoJsonArr.getJSONObject(i);
			Long repoId = repoJsonObj.getLong("ukmId");
			// For example {"ukmId":5,"groupNumber":["a","b"]} becomes {k=5, g=[a,b]}, while an
			// entry without groups becomes {k=5}, so the "g" key is omitted rather than empty.
			Map<String, Object> repoMap = Maps.newHashMapWithExpectedSize(2);
			repoMap.put("k", repoId);
			JSONArray groupNumberJsonArr = repoJsonObj.getJSONArray("groupNumber");
			if (CollectionUtils.isNotEmpty(groupNumberJsonArr)) {
				String[] groupArr = new String[groupNumberJsonArr.size()];
				for (int j = 0; j < groupNumberJsonArr.size(); j++) {
					groupArr[j] = groupNumberJsonArr.getString(j);
				}
				repoMap.put("g", groupArr);
			}
			repoList.add(repoMap);
		}
		String requestType = message.getRequestType();
		JSONArray resultJsonArr = KmServiceHelper.retrievalWithGroup(message.getQuery(), repoList
				, requestType, message.getTopK(),
				StringUtils.equals(requestType, "TEXT_QA") ? 0f : message.getSimilarity(), message.isReRank(), message.getRerankModelNumber());
		
		//问答检索无结果时，按文本问答方式重新检索
		if(CollectionUtils.isEmpty(resultJsonArr)){
			if(StringUtils.equals(requestType, "Q_ONLY")
					|| StringUtils.equals(requestType, "QA_ONLY")){
				JSONArray resultJsonArr_QA = KmServiceHelper.retrievalWithGroup(message.getQuery(), repoList
						, "TEXT_QA", message.getTopK(), 0f, message.isReRank(), message.getRerankModelNumber());
				resultJsonArr = resultJsonArr_QA;
			}
		}
		// Unlike the other searches, the whole result array is logged, not only its size.
		log.info("<任务流-知识库检索节点>动态知识库(通用型)检索,检索结果:[{}]", resultJsonArr.toJSONString());
		UniversalRepoResult result = new UniversalRepoResult();
		result.setQuery(message.getQuery());
		result.setSimilarity(message.getSimilarity());
		result.setTopK(message.getTopK());
		result.convertToItems(resultJsonArr);
		return result;
	}
	
	/**
	 * 获取动态知识库ID列表
	 */
	private List<Long> getDynamicRepositoryIds(Execution execution) {
		// A missing "repoMapper" parameter or a null value yields an empty id list, which is then
		// passed on to the document search unchanged.
		ParamDefinition repoParam = action.getParamByName("DEFAULT_GROUP", "repoMapper").orElse(null);
		
		if (repoParam == null) {
			return new ArrayList<>();
		}
		
		try {
			Object repoValue = getParamManager().getParamValue(execution, action, repoParam);
			if (repoValue == null) {
				return new ArrayList<>();
			}
			
			String repoIds = repoValue.toString();
			// The value is split on commas and each part trimmed, so "101, 102" becomes [101,
			// 102]; any part that is not a number raises REPO_ID_CONVERT_ERROR through the catch
			// below.
			return Arrays.stream(repoIds.split(","))
					.map(String::trim)
					.map(Long::parseLong)
					.collect(Collectors.toList());
		} catch (Exception ex) {
			log.error("动态知识库ID获取失败", ex);
			throw new KDBizException(Errors.REPO_ID_CONVERT_ERROR);
		}
	}
	
	/**
	 * Reads the "universalRepoMapper" parameter as a JSON array of repository entries; a missing
	 * parameter or null value gives an empty array, and unparsable text raises
	 * REPO_ID_CONVERT_ERROR.
	 */
	private JSONArray getUniversalDyRepoIds(Execution execution) {
		ParamDefinition universalRepoMapper = action.getParamByName("DEFAULT_GROUP", "universalRepoMapper")
				.orElse(null);
		if (universalRepoMapper == null) {
			return new JSONArray();
		}
		try {
			Object repoValue = getParamManager().getParamValue(execution, action, universalRepoMapper);
			if (repoValue == null) {
				return new JSONArray();
			}
			return JSONArray.parseArray(repoValue.toString());
		} catch (Exception ex) {
			log.error("<任务流-知识库检索节点>动态知识库(通用型),获取知识库信息异常", ex);
			throw new KDBizException(Errors.REPO_ID_CONVERT_ERROR);
		}
	}
	
	/**
	 * 完成处理
	 */
	private void finishProcessing(Execution e) {
		// Runs after the output is set, so the action's name is only updated when the search
		// succeeded.
		action.setName(e.getDefine().getTitle());
	}
}
