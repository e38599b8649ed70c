/*
 * Runs a natural-language query node over one entity. It joins the field ids chosen in the node's
 * metadata into a select list, with id first. The system prompt gets the entity metadata for the
 * filter's fields and today's date. That prompt, the user prompt filled from the input parameters,
 * and a QueryEntityCallbackMessage are sent to HandlerFactory in an LLMMessage. The callback
 * carries the entity number, select list, metadata, runtime document and memory properties. Entity
 * metadata is cached per chat session; a non-OK result ends the flow on FAKE_OK and reports a flow
 * error for any other code.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.BillNLQueryAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.QueryEntityConfig;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.QueryEntityCallbackMessage;
import kd.ai.gai.core.engine.message.QueryEntityMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.agent.EntityMetaService;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class QueryEntityNodeApplicationImpl extends AbstractNodeApplication<BillNLQueryAction> {

    private static final Log log = LogFactory.getLog(QueryEntityNodeApplicationImpl.class);

    /**
     * Prefix of the per-session cache key for entity metadata; the full key adds the bill id and
     * the filter's field ids.
     */
    private static final String queryEntiyKey = "entity_key";

    public QueryEntityNodeApplicationImpl(Context context, Flow gaiFlow, BillNLQueryAction node) {
        super(context, gaiFlow, node);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        log.info("QueryEntityHandler process");
        // Also stored on the callback message as startTs.
        long start = System.currentTimeMillis();
        QueryEntityMessage message = buildQueryEntityMessage(e);
        getLog(e).logInput("message", message);

        QueryEntityConfig queryEntityConfig = message.getQueryEntityConfig();
        String serviceNumber = queryEntityConfig.getLlm();

        // 从元数据中取出选择的字段，组合成查询属性
        String metaData = action.getMetaData();
        String selectProperties = null;
        // id is always first, and later id entries from the metadata are skipped
        // case-insensitively. Fields id, name, amount therefore give "id,name,amount"; other
        // repeated ids are kept.
        List<String> filters = new ArrayList<>();
        filters.add("id");

        // When parsing yields null, the select list is just "id".
        JSONObject root = JSONObject.parseObject(action.getMetaData());
        if(root != null) {
            JSONArray fieldInfoList = root.getJSONArray("fieldInfoList");
            for (int i = 0; i < fieldInfoList.size(); i++) {
                JSONObject fieldInfo = fieldInfoList.getJSONObject(i);
                JSONArray plainFieldList = fieldInfo.getJSONArray("plainFieldList");
                for (Iterator<Object> iterator = plainFieldList.iterator(); iterator.hasNext();) {
                    JSONObject plainField = (JSONObject) iterator.next();
                    String fieldId = plainField.getString("fieldId");
                    if(fieldId.equalsIgnoreCase("id")){
                        continue;
                    }
                    filters.add(fieldId);
                }
            }
        }

        selectProperties = String.join(",", filters);

        String billId = action.getBillId();

        // 用来接受返回的消息内容
        QueryEntityCallbackMessage queryEntityCallbackMessage = new QueryEntityCallbackMessage();
        queryEntityCallbackMessage.setErrCode(Errors.OK.getCode());
        // Unlike the prompt node, output parsing and message display are both off for this
        // callback.
        queryEntityCallbackMessage.setParseOutput(Boolean.FALSE);
        queryEntityCallbackMessage.setFlowId(message.getFlowId());
        queryEntityCallbackMessage.setNodeId(message.getNodeId());
        queryEntityCallbackMessage.setPageId(context.getAssistantPageId());
        queryEntityCallbackMessage.setChatSessionId(context.getChatSessionId());
        queryEntityCallbackMessage.setGlobalSessionId(context.getGlobalSessionId());
        queryEntityCallbackMessage.setShowMessage(Boolean.FALSE);
        queryEntityCallbackMessage.setStartTs(start);
        queryEntityCallbackMessage.setEntityNumber(billId);
        queryEntityCallbackMessage.setSelectProperties(selectProperties);
        queryEntityCallbackMessage.setMetaData(metaData);

        // The flow runtime is attached as the map from toJson, and the memory properties as a JSON
        // string.
        FlowRuntime runtime = e.getRuntime();
        Map<String, Object> runtimeDoc = runtime.toJson();
        queryEntityCallbackMessage.setRuntimeDoc(runtimeDoc);

        queryEntityCallbackMessage.setMemoryProperties(JsonUtil.toJson(e.getMemory().getProperties()));


        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(queryEntityCallbackMessage);

        // The input parameters become the config's varMap, which fills only the user prompt.
        queryEntityConfig.setVarMap(toStringMap(getInputParamMap(e)));
        Map<String, String> varMap = queryEntityConfig.getVarMap();

        Prompt prompt = new Prompt();
        // 全局提示词ID
        prompt.setId(2002989110637102080L);
        prompt.setServiceNumber(serviceNumber);

        // Same service resolution as the prompt node: no service throws NO_AICC_SERVICE, an empty
        // llm entry falls back to the service number, and an unknown model throws
        // NO_LLM_4_AICC_SERVICE.
        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
        if (service == null || service.isEmpty()) {
            throw new KDBizException(Errors.NO_AICC_SERVICE);
        }

        String llmNumber = (String)service.get("llm");
        if (StringUtils.isEmpty(llmNumber)) {
            llmNumber = serviceNumber;
        }
        LLM llm = LLM.parse(llmNumber);
        if (llm == null) {
            throw new KDBizException(Errors.NO_LLM_4_AICC_SERVICE(llmNumber));
        }

        prompt.setLlm(llm);
        // Fixed settings: no remembered turns, precision style, no references. The raw system
        // prompt is stored now and filled further down.
        prompt.setRemembercount(0);
        prompt.setLlmStyle(LlmStyle.PRECISION);
        prompt.setPrompt(queryEntityConfig.getSysPrompt());
        prompt.setReference(Boolean.FALSE);

        String userPrompt = queryEntityConfig.getUserPrompt();
        log.info("varMap : {}", varMap);

        // paramMap gets only entity and today. Both are substituted into the system prompt and
        // also sent as the model parameters.
        Map<String, String> paramMap = new HashMap<>();
        log.info("paramMap : {}", paramMap);

        String filter = action.getFilter();
        List<String> entityList = new ArrayList<>(10);
        entityList.add(billId);
        // The filter is node JSON parsed by extractFieldId; its field ids choose which metadata of
        // the one bill is fetched.
        List<String> stringList = extractFieldId(filter);
        // 实体元数据按会话缓存
        String entityCacheKey = queryEntiyKey + "_" + billId + "_" + String.join(",", stringList);
        // For example, bill b1 with filter fields f1 and f2 gives the key entity_key_b1_f1,f2. On
        // a miss, EntityMetaService is queried and the text is stored under that key, so later
        // calls in the session reuse it. Field order changes the key.
        String entity = (String) EngineCache.getAppCache(context.getChatSessionId()).get(entityCacheKey, String.class);
        if (entity == null) {
            entity = EntityMetaService.entityMetaQueryFilter(entityList, stringList);
            EngineCache.getAppCache(context.getChatSessionId()).put(entityCacheKey, entity);
        }
        // 处理user 和sys中的变量
        String filledUserPrompt = fillVariable(userPrompt, varMap);
        llmMessage.setUserInput(filledUserPrompt);

        paramMap.put("entity", entity);

        // 添加当前日期参数
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Formatted as year-month-day in the JVM default time zone.
        paramMap.put("today", simpleDateFormat.format(new Date()));

        // Only the system prompt receives entity and today. The user prompt was filled from
        // varMap, so {{entity}} in the user template stays as written unless varMap holds it.
        String filledSysPrompt = fillVariable(prompt.getPrompt(), paramMap);
        prompt.setPrompt(filledSysPrompt);

        llmMessage.setPrompt(prompt);
        // This node never streams.
        llmMessage.setStream(false);
        llmMessage.setParamMap(paramMap);

        llmMessage.setSync(message.isSync());
        message.setSync(false);

        Result result = HandlerFactory.runHandler(context, llmMessage);
        getLog(e).logMetaData("taskId", result.getTaskId());
        result.setCallback(!message.isSync());
        // On a non-OK code, FAKE_OK ends the flow normally and other codes report a flow error.
        // Unlike the prompt node, no trace is saved on any path.
        if(result.getErrorCode().equals(Errors.OK) == false){
            log.info("flow error result {}", JsonUtil.toJson(result));
            // FAKE_OK 时正常结束流程
            if(result.getErrorCode().equals(Errors.FAKE_OK)){
                flowEnd(context, gaiFlow.getId(), result.getErrorCode(), result.getErrorCode().getMessage());
                return ;
            }else {
                flowError(context, gaiFlow.getId(), result.getErrorCode());
            }
        }else {
            getLog(e).logMetaData("taskId", result.getTaskId());
        }
    }

    /**
     * Sends a FlowErrorMessage with the code and message text through HandlerFactory; in this file
     * it is used for FAKE_OK.
     */
    public static Result flowEnd(Context context, long flowId, ErrorCode errorCode, String msg) {
        FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
        flowErrorMessage.setFlowId(flowId);
        flowErrorMessage.setErrorCode(errorCode);
        flowErrorMessage.setMsg(msg);
        log.info("flow end {}", JsonUtil.toJson( flowErrorMessage));
        return HandlerFactory.runHandler(context, flowErrorMessage);
    }

    /**
     * Sends a FlowErrorMessage with only the error code and returns the handler's result.
     */
    public static Result flowError(Context context, long flowId, ErrorCode errorCode) {
        FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
        flowErrorMessage.setFlowId(flowId);
        flowErrorMessage.setErrorCode(errorCode);
        log.info("flow error {}", JsonUtil.toJson( flowErrorMessage));
        return HandlerFactory.runHandler(context, flowErrorMessage);
    }

    /**
     * Collects every non-null fieldId from each plainFieldList of fieldInfoList, in order, keeping
     * duplicates; unlike the select-list loop, id is not skipped. For example
     * {"fieldInfoList":[{"plainFieldList":[{"fieldId":"a"},{"fieldId":"b"}]}]} gives [a, b]. Both
     * arrays are read without presence checks.
     */
    public static List<String> extractFieldId(String jsonString){
        JSONObject root = JSONObject.parseObject(jsonString);
        JSONArray fieldInfoList = root.getJSONArray("fieldInfoList");
        List<String> fieldIdList = new ArrayList<>();

        for (int i = 0; i < fieldInfoList.size(); i++) {
            JSONObject fieldInfo = fieldInfoList.getJSONObject(i);
            JSONArray plainFieldList = fieldInfo.getJSONArray("plainFieldList");

            for (int j = 0; j < plainFieldList.size(); j++) {
                JSONObject plainField = plainFieldList.getJSONObject(j);
                String fieldId = plainField.getString("fieldId");

                if (fieldId != null) {
                    fieldIdList.add(fieldId);
                }
            }
        }

        return fieldIdList;
    }

    /**
     * Sets the resolved user input on the config returned by action.getQueryENtityConfig() and
     * attaches that config together with the session, flow and node ids. Sync is always false
     * here.
     */
    public QueryEntityMessage buildQueryEntityMessage(Execution e){
        QueryEntityMessage message = new QueryEntityMessage();

        QueryEntityConfig queryEntityConfig = action.getQueryENtityConfig();
        String userInput = getUserInput(e);
        queryEntityConfig.setUserInput(userInput);
        message.setQueryEntityConfig(queryEntityConfig);

        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(gaiFlow.getId());
        message.setNodeId(action.getId());
        message.setSync(Boolean.FALSE);

        return message;
    }

    /**
     * Same {{key}} substitution as the prompt node. Here, with entity mapped to the cached
     * metadata text, every {{entity}} is replaced by that text. Unknown placeholders and null
     * values leave the text as written.
     */
    public String fillVariable(String template, Map<String, String> variableMap) {
        if (org.apache.commons.lang3.StringUtils.isBlank(template) || variableMap == null || variableMap.isEmpty()) {
            return template;
        }

        for (Map.Entry<String, String> entry : variableMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            template = org.apache.commons.lang3.StringUtils.replace(template, "{{" + key + "}}", value);
        }
        return template;
    }
}
