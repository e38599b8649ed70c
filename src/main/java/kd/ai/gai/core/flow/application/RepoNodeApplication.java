/*
 * Runs a flow node that looks up knowledge-base content for a query and stores the JSON result as
 * the node's "outputList" property. invoke first builds a RepoMessage through buildRepoMessage,
 * which reads the query and any dynamic repository ids from upstream flow variables. It then picks
 * a retrieval backend by repo type, serializes the hits, and writes them to the execution before
 * saving a trace log and caching debug values. The context, flow, action and parallel index are
 * fixed at construction and shared by every step.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.message.RepoMessage;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.helper.KmServiceHelper;
import kd.ai.gai.core.rag.service.RagService;
import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.search.helper.StructuredRepoServiceHelper;
import kd.ai.gai.core.search.index.param.structured.QureyStructuredNodeDataParam;
import kd.ai.gai.core.search.index.param.structured.SearchStructuredDataParam;
import kd.ai.gai.core.search.index.param.structured.StructuredNodeData;
import kd.ai.gai.core.search.index.param.structured.StructuredRowData;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Acts both as a flow application and as a debugger action; its breakpoint hooks and compile step
 * do nothing, so all work happens in invoke.
 */
public class RepoNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {

    private static final Log log = LogFactory.getLog(RepoNodeApplication.class);

    private Context context;

    private Flow gaiFlow;

    private RepoAction action;

    /**
     * Passed to every upstream variable lookup, so the query and dynamic repo ids are read for
     * this node's parallel branch.
     */
    private int parallelIndex;

    public RepoNodeApplication(Context context, Flow gaiFlow, RepoAction action, int parallelIndex) {
        this.context = context;
        this.gaiFlow = gaiFlow;
        this.action = action;
        this.parallelIndex = parallelIndex;
    }

    @Override
    public void onAttachBreakpoint() {

    }

    @Override
    public void onDetachBreakpoint() {

    }

    @Override
    public void compile(VariableScope scope) {

    }

    @Override
    public void invoke(Execution e) {
        // Captured before any work so that saveTraceLog can record the node's full run time.
        long start = System.currentTimeMillis();
        log.info("RepoHandler process");
        initExecEnv(context, action, gaiFlow, e);
        // The license is checked only when the context asks for it; a failed check stops the node
        // before any search runs.
        if (Context.needCheckLicense(context)) {
            log.info("知识库节点检索许可检查-开始");
            GPTLicenseHelper.checkLic("ai_gai_reporag", 0L);
            log.info("知识库节点检索许可检查-完成");
        }
        // All inputs are gathered into one message so every branch below reads the same query,
        // repo ids, topK, similarity and rerank settings.
        RepoMessage message = buildRepoMessage(context, gaiFlow, action, e, parallelIndex);
        // Each supported branch puts exactly one entry, "outputList", into this map; an
        // unsupported type throws instead, so the map is never written empty.
        Map<String, String> dataMap = new HashMap<>();
        List<String> universalIdStrList = message.getUniversalIdList();
        String rerankModelNumber = message.getRerankModelNumber();
        String repoType = message.getRepoType();
        String requestType = message.getRequestType();
        // Document search over the repository ids fixed in the node configuration.
        if (StringUtils.equals(repoType, "select")) {
            // 文档型检索
            GaiRagSearchParams searchParams = new GaiRagSearchParams(message.getRepoIdList(), message.getTopK(), message.getSimilarity(), message.getQuery(), message.getRequestType(), message.isReRank());
            List<GaiRepoSearchData> searchDataList = RagService.retrievalComponent(context, searchParams);
            String searchDataJsonStr = JSON.toJSONString(searchDataList);

            dataMap.put("outputList", searchDataJsonStr);
            log.info("<任务流-知识库检索节点>文档型知识库检索,参数:[{}],检索结果:[{}]", JSON.toJSON(searchParams), searchDataJsonStr);
        } else if (StringUtils.equals(repoType, "structure")) {// 结构化检索
            // Structured search runs against a single structure id rather than a list of
            // repositories.
            SearchStructuredDataParam searchParams = new SearchStructuredDataParam(message.getStructureId(), message.getQuery(), message.getTopK(), message.getSimilarity(), message.isReRank());
            StructuredRowData searchResult = StructuredRepoServiceHelper.search(searchParams);
            log.info("<任务流-知识库检索节点>结构化知识库检索,参数:[{}],检索结果:[{}]", JSON.toJSON(searchParams), JSON.toJSONString(searchResult));
            List<Map<String, Object>> dataList = searchResult.getDataList();
            // A null or empty row list is stored as the literal "[]", so later nodes always get a
            // JSON array.
            if (dataList == null || dataList.isEmpty()) {
                dataMap.put("outputList", "[]");
            } else if (searchResult.getType().equals(RepoConstant.RepoType.LEVEL.getType())) {
                List<Long> dataIdList = new ArrayList<>(10);
                for (Map<String, Object> item : dataList) {
                    if (item == null) {
                        continue;
                    }
                    Object idO = item.get("id");
                    if (idO == null) {
                        continue;
                    }
                    // Appending the id to an empty string lets Integer, Long and String ids all
                    // parse the same way, e.g. 42 becomes "42" and then 42L; a non-numeric id
                    // throws NumberFormatException.
                    dataIdList.add(Long.parseLong(idO + ""));
                }
                QureyStructuredNodeDataParam param = new QureyStructuredNodeDataParam(message.getStructureId(), dataIdList);
                List<StructuredNodeData> structuredNodeData = StructuredRepoServiceHelper.queryNodeData(param);
                dataMap.put("outputList", JSON.toJSONString(structuredNodeData));
            } else {
                // Every other structured type outputs the matched rows unchanged.
                dataMap.put("outputList", JSON.toJSONString(dataList));
            }
        } else if (StringUtils.equals(repoType, "dynamic")) {// 动态型检索
            // Uses the same RAG call as "select"; the only difference is that buildRepoMessage
            // took the repo ids from an upstream variable.
            GaiRagSearchParams searchParams = new GaiRagSearchParams(message.getRepoIdList(), message.getTopK(), message.getSimilarity(), message.getQuery(), message.getRequestType(), message.isReRank());
            List<GaiRepoSearchData> searchDataList = RagService.retrievalComponent(context, searchParams);
            String searchDataJsonStr = JSON.toJSONString(searchDataList);
            dataMap.put("outputList", searchDataJsonStr);
            log.info("<任务流-知识库检索节点>动态知识库(文档型)检索,参数:[{}],检索结果:[{}]", JSON.toJSON(searchParams), searchDataJsonStr);
        } else if (StringUtils.equals(repoType, "meta")) {
            //元模型知识库
            JSONObject paramJsonObj = new JSONObject();
            paramJsonObj.put("query", message.getQuery());
            paramJsonObj.put("entityIds", message.getMetaIdList());
            paramJsonObj.put("searchType", message.getRequestType());
            paramJsonObj.put("topK", message.getTopK());
            paramJsonObj.put("threshold", message.getSimilarity());
            paramJsonObj.put("rerank", message.isReRank());
            @SuppressWarnings(value = "unchecked")
            Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBOSService("bos", "RetrievalService", "retrieval", new Object[]{paramJsonObj.toJSONString()});
            log.info("<任务流-知识库检索节点>元模型知识库检索,参数:[{}],检索结果:[{}]", JSON.toJSON(paramJsonObj), JSON.toJSONString(resultMap));
            @SuppressWarnings(value = "unchecked")
            List<Map<String, Object>> results = (List<Map<String, Object>>) resultMap.get("results");
            dataMap.put("outputList", JSON.toJSONString(results));
        } else if (StringUtils.equals(repoType, "universal")) {
            // The configured ids are strings; any value that is not numeric throws
            // NumberFormatException here.
            List<Long> universalIdList = universalIdStrList.stream().map(Long::valueOf).collect(Collectors.toList());
            JSONArray resultJsonArr = KmServiceHelper.retrieval(message.getQuery(), universalIdList, requestType,
                    message.getTopK(), message.getSimilarity(), message.isReRank(), rerankModelNumber);
            // A question-only or QA-only search that finds nothing is retried once as TEXT_QA with
            // a similarity of 0. For example, Q_ONLY with a threshold of 0.8 and no hits becomes a
            // TEXT_QA call with threshold 0, the same zero that buildRepoMessage applies to
            // TEXT_QA.
            if (CollectionUtils.isEmpty(resultJsonArr) && (StringUtils.equals(requestType,
                    "Q_ONLY") || StringUtils.equals(requestType, "QA_ONLY"))) {
                // query检索为空,使用text+qa检索
                log.info("<任务流-知识库检索节点>通用知识库检索,二次使用TEXT检索");
                resultJsonArr = KmServiceHelper.retrieval(message.getQuery(), universalIdList, "TEXT_QA",
                        message.getTopK(), 0f, message.isReRank(), rerankModelNumber);
            }
            String resJsonStr = resultJsonArr.toJSONString();
            log.info("<任务流-知识库检索节点>通用知识库检索,参数:[query:{},universalIdList:{},requestType:{},topK:{},similarity:{},rerank:{},rerankModelNumber:{}],检索结果:[{}]",
                    message.getQuery(), universalIdList, requestType, message.getTopK(), message.getSimilarity(), message.isReRank(), rerankModelNumber, resJsonStr);
            dataMap.put("outputList", resJsonStr);
        } else if (StringUtils.equals(repoType, "dynamic_universal")) {
            JSONArray universalDyRepoJsonArr = message.getUniversalDyRepoInfo();
            // Repo info comes only from the upstream variable; when it is null, either because no
            // mapping is configured or because the value parsed to nothing, the node stops with
            // the id conversion error.
            if (CollectionUtils.isEmpty(universalDyRepoJsonArr)) {
                log.error("<任务流-知识库检索节点>动态知识库(通用型),知识库信息为空");
                throw new KDBizException(Errors.REPO_ID_CONVERT_ERROR);
            }
            List<Map<String, Object>> repoList = Lists.newArrayListWithExpectedSize(universalDyRepoJsonArr.size());
            // Each entry becomes a map with "k" for the ukmId and, when groups are given, "g" for
            // the group numbers. For example, {"ukmId":5,"groupNumber":["a","b"]} becomes {k:5,
            // g:["a","b"]}, and an entry with no groups has only "k".
            for (int i = 0; i < universalDyRepoJsonArr.size(); i++) {
                JSONObject repoJsonObj = universalDyRepoJsonArr.getJSONObject(i);
                Long repoId = repoJsonObj.getLong("ukmId");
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

            JSONArray resultJsonArr = KmServiceHelper.retrievalWithGroup(message.getQuery(), repoList, requestType, message.getTopK(),
                    message.getSimilarity(), message.isReRank(), rerankModelNumber);
            // Same one-time TEXT_QA fallback with similarity 0 as the universal branch, here with
            // the group-scoped repo list.
            if (CollectionUtils.isEmpty(resultJsonArr) && (StringUtils.equals(requestType, "Q_ONLY")
                    || StringUtils.equals(requestType, "QA_ONLY"))) {
                // query检索为空,使用text+qa检索
                resultJsonArr = KmServiceHelper.retrievalWithGroup(message.getQuery(), repoList, "TEXT_QA",
                        message.getTopK(), 0f, message.isReRank(), rerankModelNumber);
            }
            String resJsonStr = resultJsonArr.toJSONString();
            log.info(
                    "<<任务流-知识库检索节点>动态知识库(通用型)检索,参数:[query:{},repoList:{},requestType:{},topK:{},similarity:{},rerank:{},rerankModelNumber:{}],检索结果:[{}]",
                    message.getQuery(), JSON.toJSONString(repoList), requestType, message.getTopK(),
                    message.getSimilarity(), message.isReRank(), rerankModelNumber, resJsonStr);

            dataMap.put("outputList", resJsonStr);
        } else {
            // Any repo type not handled above is rejected, and the type is named in the error.
            throw new KDBizException(Errors.notSupportRepoType(repoType));
        }
        // The output is stored under this node's id so downstream variable mappings can read
        // "outputList"; the name is taken from the node definition before the trace log is
        // written, so the log carries the node title.
        FlowUtils.setNodeProperties(e, action.getId(), dataMap);
        action.setName(e.getDefine().getTitle());
        saveTraceLog(context, gaiFlow, action, message, start, dataMap);
        cacheDebugVarValue(context, gaiFlow, action.getId(), e);
    }

    /**
     * Maps the node configuration and upstream variable values into a RepoMessage; anything not
     * configured keeps RepoMessage's defaults.
     */
    public RepoMessage buildRepoMessage(Context context, Flow flow, RepoAction repoAction, Execution e, int parallelIndex) {
        RepoMessage message = new RepoMessage();
        List<VarMapper> inParamMap = repoAction.getInParamMap();
        // Only the first input mapping is used as the query; with no mappings the query stays
        // unset.
        if (inParamMap != null && !inParamMap.isEmpty()) {
            VarMapper inParam = repoAction.getInParamMap().get(0);
            String query = FlowUtils.getVarValue(context, FlowUtils.getPropertyName(inParam.getOutNodeId(), inParam.getOutVarName()), e, parallelIndex);
            message.setQuery(query);
        }
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(flow.getId());
        message.setNodeId(repoAction.getId());
        String repoType = repoAction.getRepoType();
        message.setRepoType(repoType);
        List<Long> repoList = new ArrayList<>();
        // Dynamic types read their ids from a variable, "select" uses the configured list, and
        // every other type gets an empty list.
        if (StringUtils.equals(repoType, "dynamic")) {
            repoList = getDyRepoIdList(context, repoAction, e, parallelIndex);
        } else if (StringUtils.equals(repoType, "select") && action.getRepoList() != null) {
            repoList = action.getRepoList();
        }
        message.setRepoIdList(repoList);
        // Only dynamic_universal loads the JSON repo descriptor array; for other types it stays
        // unset.
        if (StringUtils.equals(repoType, "dynamic_universal")) {
            JSONArray jsonArr = getUniversalDyRepoIdList(context, repoAction, e, parallelIndex);
            message.setUniversalDyRepoInfo(jsonArr);
        }
        message.setStructureId(repoAction.getStructureId());
        message.setUniversalIdList(repoAction.getUniversalIdList());
        message.setMetaIdList(repoAction.getMetaIdList());
        message.setReRank(repoAction.isReRank());
        RetrievalConfig retrievalConfig = repoAction.getRetrievalConfig();
        // Without a retrieval config, similarity, topK, request type and rerank model all keep the
        // message defaults.
        if (retrievalConfig != null) {
            message.setSimilarity(retrievalConfig.getSimilarity());
            String mode = retrievalConfig.getMode();
            // TEXT_QA ignores the configured threshold and always searches with similarity 0.
            if ("TEXT_QA".equals(mode)) {
                message.setSimilarity(0);
            }
            message.setRerankModelNumber(retrievalConfig.getRerankModelNumber());
            message.setTopK(retrievalConfig.getTopK());
            message.setRequestType(mode);
        }
        return message;
    }

    /**
     * Expects the variable to hold comma-separated ids, e.g. "101,102" becomes [101, 102]; no
     * mapping gives an empty list.
     */
    private List<Long> getDyRepoIdList(Context context, RepoAction action, Execution e, int parallelIndex) {
        List<Long> repoList = new ArrayList<>();
        VarMapper varMapper = action.getRepoMapper();
        if (varMapper == null || varMapper.getOutVarName() == null) {
            return repoList;
        }
        String outVarName = varMapper.getOutVarName();
        try {
            String vars = FlowUtils.getVarValue(context, FlowUtils.getPropertyName(varMapper.getOutNodeId(), outVarName), e, parallelIndex);
            // Long.parseLong does not trim, so "101, 102" fails; a null value fails too, and every
            // such failure is turned into the id conversion error below.
            List<Long> dyRepoList = Arrays.stream(vars.split(",")).map(Long::parseLong).collect(Collectors.toList());
            repoList.addAll(dyRepoList);
        } catch (Exception ex) {
            log.error("<任务流-知识库检索节点>动态知识库(文档型),获取知识库ID异常", ex);
            throw new KDBizException(Errors.REPO_ID_CONVERT_ERROR);
        }
        return repoList;
    }

    /**
     * Returns null when no mapping is configured, which invoke then rejects; text that fails to
     * parse as a JSON array is turned into the id conversion error.
     */
    private JSONArray getUniversalDyRepoIdList(Context context, RepoAction action, Execution e, int parallelIndex) {
        VarMapper varMapper = action.getUniversalRepoMapper();
        if (varMapper == null || varMapper.getOutVarName() == null) {
            return null;
        }
        String outVarName = varMapper.getOutVarName();
        try {
            String vars = FlowUtils.getVarValue(context, FlowUtils.getPropertyName(varMapper.getOutNodeId(), outVarName), e, parallelIndex);
            JSONArray universalDyRepoJsonArr = JSONArray.parseArray(vars);
            return universalDyRepoJsonArr;
        } catch (Exception ex) {
            log.error("<任务流-知识库检索节点>动态知识库(通用型),获取知识库信息异常", ex);
            throw new KDBizException(Errors.REPO_ID_CONVERT_ERROR);
        }
    }
}
