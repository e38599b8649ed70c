/*
 * Runs a configured action tool as a platform service call and maps its reply into a JSON output.
 * The first call checks the request, restores the session's request context and hands the tool's
 * configTag to the second call. The second call builds one string map from the config parameters,
 * the input parameters and a gaiParams JSON. It then dispatches the action name and that map
 * through IGPTService.invokeGptAction to the configured service class. A Map reply is filtered and
 * typed by the declared output parameters, and any other reply yields an empty output.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant.ParamType;
import kd.ai.gai.core.domain.dto.agent.AgentTool;
import kd.ai.gai.core.domain.dto.agent.CosmicAction;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class CosmicActionService {
    private static final Log logger = LogFactory.getLog(CosmicActionService.class);


    /**
     * Checks run in a fixed order: toolId, tool lookup, toolParams, then the enable flag. Each
     * failure returns BaseResult.fail instead of throwing. Only an enable value equal to "0",
     * ignoring case, blocks the tool, so a null enable value passes.
     */
    public static BaseResult call(CosmicAction cosmicAction){
        logger.info("执行调用苍穹Action工具接口参数:{}", JSONObject.toJSONString(cosmicAction));
        Long toolId = cosmicAction.getToolId();
        if (toolId == null) {
            return BaseResult.fail("toolId参数错误，不能为空");
        }

        AgentTool tool =AgentToolService.getAgentTool(toolId);
        if (tool == null) {
            return BaseResult.fail("工具不存在");
        }

        JSONObject toolParams = cosmicAction.getToolParams();
        if (toolParams == null) {
            return BaseResult.fail("toolParams参数错误，不能为空");
        }

        String enable = tool.getEnable();
        if (StringUtils.equalsIgnoreCase(enable, String.valueOf(0))) {
            return BaseResult.fail("工具状态为禁用，无法使用。");
        }
        String chatSessionId = cosmicAction.getChatSessionId();
        Long runId = cosmicAction.getRunId();
        Long runStepId = cosmicAction.getRunStepId();
        // 设置上下文
        if (!StringUtils.isEmpty(chatSessionId)){
            // The context cached for this session is restored before the action is dispatched. The
            // step is skipped when the session id is null or empty.
            FlowCacheData.restoreRequestContext(chatSessionId);
        }
        JSONObject actionConfig = tool.getConfigTag();
        // 输入参数
        JSONArray inputParams = toolParams.getJSONArray("inputParams");
        JSONArray outputParams = actionConfig.getJSONArray("outputParams");
        JSONArray configParams = actionConfig.getJSONArray("configParams");
        return call(actionConfig,inputParams,outputParams,configParams,chatSessionId,runId,runStepId);
    }

    /**
     * The reply is read only when it is a Map, and its keys are matched against outputParams.
     */
    public static BaseResult call(JSONObject actionConfig, JSONArray inputParams,JSONArray outputParams,JSONArray configParams, String chatSessionId,Long runId,Long runStepId) {

        String action = actionConfig.getString("action");
        // Entries go in a fixed order: configParams first, then each input paramName, then
        // gaiParams. A later put replaces an earlier one, so an input named configParams
        // overwrites the config entry, gaiParams always overrides an input of that name, and for
        // duplicate input names the last one wins. Both branches below add gaiParams; they differ
        // only in the input loop.
        Map<String, String> varMaps = new HashMap<String, String>(0);
        buildConfigVar(varMaps,configParams);
        // Slot 0 holds the action name and slot 1 holds varMaps. This array is passed as the third
        // argument after the class name and the method name "invokeAction".
        Object[] bizParams = new Object[]{action, null};
        if (inputParams != null && !inputParams.isEmpty()) {
            for (int i = 0; i < inputParams.size(); i++) {
                JSONObject param = inputParams.getJSONObject(i);
                String paramName = param.getString("paramName");
                String paramValue = param.getString("paramValue");
                varMaps.put(paramName, paramValue);
            }
            buildChatSessionIdVar(varMaps,chatSessionId,runId);
            logger.info("build varMaps : {}", varMaps.keySet());
            bizParams[1] = varMaps;
        } else {
            buildChatSessionIdVar(varMaps,chatSessionId,runId);
            logger.info("build varMaps : {}", varMaps.keySet());
            bizParams[1] = varMaps;
        }
        String className = actionConfig.getString("serviceName");
        String appId = actionConfig.getString("appId");
        Object ret = null;
        try {
            ret = DispatchServiceHelper.invokeBOSService(appId, "IGPTService", "invokeGptAction",
                    new Object[]{className, "invokeAction", bizParams});
        }
        catch (RuntimeException e) {
            // A RuntimeException whose cause text mentions ClassNotFoundException becomes a
            // localized KDBizException saying the class name is wrong. Every other
            // RuntimeException is rethrown unchanged.
            if (e.getCause().toString().contains("ClassNotFoundException")) {
                String message = ResManager.loadKDString("类名不存在/不正确，请确认。", "CosmicActionService_0", "ai-gai-core", new Object[0]);
                throw new KDBizException(message);
            }
            throw e;
        }
        JSONObject output = new JSONObject();
        // Any reply that is not a Map, null included, is logged as an error. It still returns a
        // BaseResult, here with an empty output object, instead of BaseResult.fail.
        if (ret instanceof Map) {
            Map<String, String> data = (Map<String, String>) ret;
            logger.info("call cosmic action result : {}", ret);
            JSONObject resultData = handlerOutput(data, outputParams);
            output.put("output", resultData);
            return new BaseResult(output);
        }
        // 返回类型不匹配
        logger.error("{} : {} 调用返回类型不是Map<String,String>, 返回值: {} ", appId, className, ret);
        output.put("output",new JSONObject());
        return new BaseResult(output);
    }

    /**
     * chatSessionId和runId 参数添加到 varMaps 中
     * 如果action或者bos概念中的chatSessionId或者runId有业务逻辑可使用此处信息
     */
    private static void buildChatSessionIdVar(Map<String, String> varMaps,String chatSessionId,Long runId){
        // chatSessionId and runId are always written, and WriteMapNullValue keeps them as null
        // when missing. PAGE_ID and ROOT_PAGE_ID are added only when the session id is non-empty
        // and a cached Context exists. For example, session "s1", runId 5 and no context give
        // {"chatSessionId":"s1","runId":5}.
        JSONObject gaiParams = new JSONObject();
        gaiParams.put("chatSessionId",chatSessionId);
        gaiParams.put("runId",runId);
        if(StringUtils.isEmpty(chatSessionId)){
            logger.error("chatSessionId is null,can't get PAGE_ID and ROOT_PAGE_ID from context");
        }else {
            Context context = FlowCacheData.getContext(chatSessionId);
            if(context != null){
                gaiParams.put("PAGE_ID",context.getBizPageId());
                gaiParams.put("ROOT_PAGE_ID",context.getRootPageId());
            }
        }
        //gaiParams作为统一参数，存入varMaps中
        varMaps.put("gaiParams", JSONObject.toJSONString(gaiParams, new SerializerFeature[] { SerializerFeature.WriteMapNullValue }));
    }

    /**
     * 构建action的configParams
     */
    private static void buildConfigVar(Map<String, String> varMaps,JSONArray configParams){
        // The configName/configValue pairs are collapsed into one JSON object string, and a
        // repeated configName keeps its last value. With null or empty configParams, the
        // configParams entry is still added as "{}".
        JSONObject config = new JSONObject();
        if(configParams != null && !configParams.isEmpty()){
            for (int i = 0; i < configParams.size(); i++) {
                JSONObject param = configParams.getJSONObject(i);
                String name = param.getString("configName");
                String value = param.getString("configValue");
                config.put(name,value);
            }
        }
        varMaps.put("configParams", JSONObject.toJSONString(config, new SerializerFeature[] { SerializerFeature.WriteMapNullValue }));
    }

    /**
     * Only names declared in outputParams are copied, so extra keys in data are dropped. Basic
     * types are copied as the raw string. For an array, the string is parsed as JSON into a typed
     * array chosen by items.paramType. An array item type outside the four handled leaves the name
     * out of the result entirely. For example, an integer array whose data value is "[1,2]"
     * becomes Integer[]{1, 2}, while the float case yields a primitive float[].
     */
    private static JSONObject handlerOutput(Map<String, String> data, JSONArray outputParams) {
        JSONObject resultData = new JSONObject();
        if (outputParams != null && !outputParams.isEmpty()) {
            for (int i = 0; i < outputParams.size(); i++) {
                JSONObject param = outputParams.getJSONObject(i);
                String paramName = param.getString("paramName");
                String paramType = param.getString("paramType");
                //基本类型 str,int,boolean,float
                if (ParamType.isBasicType(paramType.toLowerCase(Locale.ROOT))) {
                    resultData.put(paramName, data.get(paramName));
                }else if (StringUtils.equalsIgnoreCase(paramType, ParamType.ARRAY.getName())) {
                    //暂不支持定义数组中的object类型
                    JSONObject items = param.getJSONObject("items");
                    String arrayType = items.getString("paramType");
                    String paramValue = data.get(paramName);
                    //当前支持str,int,boolean,float 4种类型
                    if(StringUtils.equalsIgnoreCase(arrayType.toLowerCase(Locale.ROOT), ParamType.STRING.getName())){
                        String[] arrays = JsonUtil.fromJson(paramValue,String[].class);
                        resultData.put(paramName,arrays);
                    }else if(StringUtils.equalsIgnoreCase(arrayType.toLowerCase(Locale.ROOT), ParamType.INTEGER.getName())){
                        Integer[] arrays = JsonUtil.fromJson(paramValue,Integer[].class);
                        resultData.put(paramName,arrays);
                    }else if(StringUtils.equalsIgnoreCase(arrayType.toLowerCase(Locale.ROOT), ParamType.BOOLEAN.getName())){
                        Boolean[] arrays = JsonUtil.fromJson(paramValue,Boolean[].class);
                        resultData.put(paramName,arrays);
                    }else if(StringUtils.equalsIgnoreCase(arrayType.toLowerCase(Locale.ROOT), ParamType.FLOAT.getName())){
                        float[] arrays = JsonUtil.fromJson(paramValue,float[].class);
                        resultData.put(paramName,arrays);
                    }
                }
            }
        }
        return resultData;
    }
}
