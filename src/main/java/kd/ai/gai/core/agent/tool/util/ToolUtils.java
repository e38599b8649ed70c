/*
 * Reads and writes per-tool authorization records in the gai_tool_auth entity, keyed by the tool's
 * id. It also turns a tool's stored JSON config into ToolAPIInfo objects carrying nested ToolParam
 * trees. The three handler methods each load the auth row by toolid and parse its auth_tag JSON:
 * two copy chosen sections into a JSONObject the caller passes in, and one returns the parsed
 * object in place of its fallback. updateToolAuthInfo writes that same auth_tag column and inserts
 * a row when none exists. For API parsing, the Long overload loads the tool and hands its config
 * to the String overload, which branches on tool type; object and array schemas are walked
 * recursively by buildToolParams, buildObjectParams and buildArrayParams.
 */
package kd.ai.gai.core.agent.tool.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.ToolConstant.ParamType;
import kd.ai.gai.core.agent.tool.ToolConstant.ToolType;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.domain.dto.agent.AgentTool;
import kd.ai.gai.core.domain.dto.agent.ToolAPIInfo;
import kd.ai.gai.core.domain.dto.agent.ToolParam;
import kd.ai.gai.core.service.agent.AgentToolService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ToolUtils {

    private static final Log logger = LogFactory.getLog(ToolUtils.class);


    /**
     * 从工具中获取授权配置信息，写入swaggerConfig
     * @param toolId
     * @param swaggerConfig
     */
    public static void handlerOpenAPIAuthInfo(Object toolId, JSONObject swaggerConfig) {
        //从工具授权表中获取授权信息
        QFilter filter = new QFilter("toolid", "=", toolId);

        // Loads the auth row whose toolid matches; when none is found, swaggerConfig is left
        // exactly as passed in.
        DynamicObject authDo = BusinessDataServiceHelper.loadSingleFromCache("gai_tool_auth",
                "id,toolid,auth_tag",
                new QFilter[]{filter});

        if(authDo != null){
            // The auth type comes from the caller's swaggerConfig, not from the auth row, and it
            // only selects which auth section is copied; the comparison ignores case.
            String authType = swaggerConfig.getString("authtype");
            String authTag = authDo.getString("auth_tag");
            logger.info("get tool auth info, toolId:{}", toolId);
            JSONObject authObj = JSONObject.parseObject(authTag);

            // Only the section that matches the auth type is copied. An unrecognised type copies
            // none of the three, but headerList and bodyParamList below are still copied.
            if(StringUtils.equalsIgnoreCase(authType, AuthType.SERVICE.getType())){
                swaggerConfig.put("serviceConfig",authObj.getJSONObject("serviceConfig"));
            }else if(StringUtils.equalsIgnoreCase(authType, AuthType.OAUTH.getType())){
                swaggerConfig.put("oauthConfig",authObj.getJSONObject("oauthConfig"));
            }else if(StringUtils.equalsIgnoreCase(authType, AuthType.COSMIC_ACCESS_TOKEN.getType())){
                swaggerConfig.put("cosmicAccessTokenConfig",authObj.getJSONObject("cosmicAccessTokenConfig"));

            }
            // Both lists are put for any matching row regardless of auth type; if auth_tag lacks a
            // key, a null value is stored under it, replacing whatever swaggerConfig held there.
            JSONArray headers = authObj.getJSONArray("headerList");
            swaggerConfig.put("headerList",headers);

            JSONArray bodyParmas = authObj.getJSONArray("bodyParamList");
            swaggerConfig.put("bodyParamList",bodyParmas);

        }

    }

    /**
     * 从工具中获取授权配置参数，写入ca
     * @param toolId
     * @param ca
     */
    public static void handlerCosmicToolAuthInfo(Object toolId, JSONObject ca) {
        //从工具授权表中获取授权信息
        QFilter filter = new QFilter("toolid", "=", toolId);

        // Same lookup by toolid; with no row, ca is not touched.
        DynamicObject authDo = BusinessDataServiceHelper.loadSingleFromCache("gai_tool_auth",
                "id,toolid,auth_tag",
                new QFilter[]{filter});

        if(authDo != null){
            String authTag = authDo.getString("auth_tag");
            logger.info("get tool auth info, toolId:{}", toolId);
            JSONObject authObj = JSONObject.parseObject(authTag);


            // Only configParams is copied into ca, as null when auth_tag has no such key; every
            // other auth_tag entry is ignored.
            JSONArray configParams = authObj.getJSONArray("configParams");
            ca.put("configParams",configParams);
        }
    }

    /**
     * 从工具中获取授权配置信息，无授权信息时返回swaggerConfig
     * @param toolId
     * @param swaggerConfig
     * @return
     */
    public static JSONObject handlerToolParam(Object toolId, JSONObject swaggerConfig) {
        //从工具授权表中获取授权信息
        QFilter filter = new QFilter("toolid", "=", toolId);

        DynamicObject authDo = BusinessDataServiceHelper.loadSingleFromCache("gai_tool_auth",
                "id,toolid,auth_tag",
                new QFilter[]{filter});

        // When a row exists, the parsed auth_tag is returned as a whole and swaggerConfig is
        // neither merged nor modified; swaggerConfig is returned unchanged only when the tool has
        // no auth row.
        if(authDo != null){
            String authTag = authDo.getString("auth_tag");
            logger.info("get tool auth info, toolId:{}", toolId);
            JSONObject authObj = JSONObject.parseObject(authTag);
            return authObj;

        }

        return swaggerConfig;

    }

    /**
     * 更新工具授权信息，不存在时新建
     * @param tool
     * @param authObj
     */
    public static void updateToolAuthInfo(DynamicObject tool, JSONObject authObj) {
        // The tool's number names the auth row on insert; for example, number "T001" yields number
        // and name "T001-auth".
        long toolId = tool.getLong("id");
        String number = tool.getString("number");
        // WriteMapNullValue keeps keys whose values are null in the stored text, so they are still
        // present when auth_tag is parsed back; WriteDateUseDateFormat writes dates as formatted
        // strings instead of epoch millis.
        String authJson = JSON.toJSONString(authObj, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat);

        //从工具授权表中获取授权信息
        QFilter filter = new QFilter("toolid", "=", toolId);

        DynamicObject authDo = BusinessDataServiceHelper.loadSingleFromCache("gai_tool_auth",
                "id,toolid,auth_tag",
                new QFilter[]{filter});

        // No existing row means insert: status "C" and enable "1" are set alongside auth_tag and
        // the row goes through save. An existing row only has auth_tag replaced in full, not
        // merged, and goes through update.
        if(authDo == null){
            authDo = BusinessDataServiceHelper.newDynamicObject("gai_tool_auth");
            authDo.set("toolid", toolId);
            authDo.set("number", String.format("%s-auth", number));
            authDo.set("name", String.format("%s-auth", number));
            authDo.set("status", "C");
            authDo.set("enable", "1");
            authDo.set("auth_tag", authJson);
            SaveServiceHelper.save(new DynamicObject[]{authDo});

        }else{
            authDo.set("auth_tag", authJson);
            SaveServiceHelper.update(new DynamicObject[]{authDo});
        }


    }

    /**
     * 从工具的config中解析出apiInfo
     * @param toolId
     * @param operationIds
     * @return
     */
    public static List<ToolAPIInfo> parserToolAPIList(Long toolId, String[] operationIds){
        List<ToolAPIInfo> apiInfoList = new ArrayList<>(0);

        AgentTool tool = AgentToolService.getAgentTool(toolId);

        // An unknown tool id gives an empty list rather than null.
        if(tool == null){
            return apiInfoList;
        }
        String toolConfig = tool.getConfig();
        String toolType = tool.getType();


        return parserToolAPIList(toolConfig, toolType, operationIds);

    }

    /**
     * 从工具的config中解析出apiInfo
     * @param toolConfig 工具定义配置
     * @param toolType 工具类型
     * @param operationIds 操作名（api名）
     * @return
     */
    public static List<ToolAPIInfo> parserToolAPIList(String toolConfig, String toolType, String[] operationIds){
        List<ToolAPIInfo> apiInfoList = new ArrayList<>(0);
        // OrderedField keeps keys in the order written in the config, so the parameter maps
        // iterated by buildToolParams yield ToolParams in that same order.
        JSONObject configJo = JSONObject.parseObject(toolConfig, Feature.OrderedField);
        ToolAPIInfo apiInfo = null;
        // These two types, and any type matched by no branch, return an empty list.
        if(StringUtils.equalsIgnoreCase(toolType, ToolType.THIRD_OPENAPI.getType())
         || StringUtils.equalsIgnoreCase(toolType, ToolType.AGENT_PRESET.getType())){
            //内置工具和openapi工具不处理



        }else if(StringUtils.equalsIgnoreCase(toolType, ToolType.RESTFUL_API.getType())
                || StringUtils.equalsIgnoreCase(toolType, ToolType.MCP_TOOL.getType())
                || StringUtils.equalsIgnoreCase(toolType, ToolType.INTERNAL_MCP.getType())){
            JSONArray apiList = configJo.getJSONArray("apiList");
            // A missing or empty apiList returns the empty list at once.
            if(apiList == null || apiList.isEmpty()){
                return apiInfoList;
            }
            for (int i = 0; i < apiList.size(); i++) {
                JSONObject api = apiList.getJSONObject(i);

                String operationId = api.getString("operationId");

                //操作名（api名）为空，表示全量取所有api
                if(operationIds == null || operationIds.length <= 0 ||
                        //不为空，则取指定名称的api
                        Arrays.asList(operationIds).contains(operationId)){

                    apiInfo = new ToolAPIInfo();

                    String path = api.getString("location");
                    String description = api.getString("description");
                    String name = api.getString("name");
                    apiInfo.setName(name);
                    apiInfo.setDescription(description);
                    apiInfo.setOperationId(operationId);
                    apiInfo.setEnable(api.getString("enable"));
                    //存放api地址
                    apiInfo.setLocation(path);
                    //api测试状态
                    apiInfo.setTestStatus(api.getString("testStatus"));
                    //处理输入参数
                    JSONObject inputParams = api.getJSONObject("inputParams");
                    // A missing or empty inputParams map leaves the input params unset on apiInfo
                    // rather than setting an empty list; outputParams below are handled the same
                    // way.
                    if(inputParams != null && !inputParams.isEmpty()){
                        List<ToolParam> inputs = buildToolParams(inputParams);
                        apiInfo.setInputParams(inputs);
                    }

                    JSONObject outputParams = api.getJSONObject("outputParams");
                    if(outputParams != null && !outputParams.isEmpty()){
                        List<ToolParam> outputs = buildToolParams(outputParams);
                        apiInfo.setOutputParams(outputs);
                    }

                    //添加当前api到列表中
                    apiInfoList.add(apiInfo);
                }

            }

        }else if(StringUtils.equalsIgnoreCase(toolType, ToolType.COSMIC_ACTION.getType())) {
            //处理苍穹动作
            apiInfo = new ToolAPIInfo();
            // A cosmic action always yields exactly one ToolAPIInfo carrying only input and output
            // params, with no name or operationId; operationIds is not consulted. Missing arrays
            // become empty lists.
            JSONArray inputParams = configJo.getJSONArray("inputParams");
            JSONArray outputParams = configJo.getJSONArray("outputParams");
            apiInfo.setInputParams(buildCosmicActionParams(inputParams));
            apiInfo.setOutputParams(buildCosmicActionParams(outputParams));

            //添加当前api到列表中
            apiInfoList.add(apiInfo);

        }



        return apiInfoList;
    }

    /**
     * 构建苍穹动作的入参出参
     * @param params
     * @return
     */
    private static List<ToolParam> buildCosmicActionParams(JSONArray params){

        List<ToolParam> toolParams = new ArrayList<>(0);
        // Null or empty input yields an empty list, which is why the cosmic action branch can pass
        // absent arrays straight in.
        if(params == null || params.isEmpty()){
            return toolParams;
        }
        ToolParam toolParam = null;
        for (int i = 0; i< params.size(); i++){
            JSONObject param = params.getJSONObject(i);
            // Entries are read flat from paramName, paramType and paramDesc; no nested schema is
            // followed here.
            String varName = param.getString("paramName");
            String varType = param.getString("paramType");
            String varDesc = param.getString("paramDesc");
            toolParam = new ToolParam(varName, varType, varDesc);
            toolParams.add(toolParam);
        }



        return toolParams;
    }


    /**
     * Converts a top-level map of parameter name to schema object into ToolParams. Null or empty
     * input gives an empty list; entries whose type is neither basic, object nor array are
     * dropped.
     */
    private static List<ToolParam> buildToolParams(JSONObject params){

        List<ToolParam> toolParams = new ArrayList<>(0);
        if(params == null || params.isEmpty()){
            return toolParams;
        }

        ToolParam toolParam = null;
        for(String propName : params.keySet()){
            JSONObject propJo = params.getJSONObject(propName);
            String paramType = propJo.getString("type");
            String paramDesc = propJo.getString("desc");
            // Prefers desc and falls back to description when desc is null or empty; nested levels
            // built by buildBasicParam read desc only.
            if(kd.bos.dataentity.utils.StringUtils.isEmpty(paramDesc)){
                paramDesc = propJo.getString("description");
            }


            toolParam = new ToolParam(propName, paramType, paramDesc);

            if(ParamType.isBasicType(paramType)){
                // 基本类型
                toolParams.add(toolParam);
            }else if(StringUtils.equalsIgnoreCase(paramType, ParamType.OBJECT.getName())){
                //object
                JSONObject propertiesJo = propJo.getJSONObject("properties");
                // An object parameter gets its children from the schema's properties map, built
                // recursively.
                List<ToolParam> subParams = buildObjectParams(propertiesJo);
                toolParam.setSubParams(subParams);
                toolParams.add(toolParam);
            }else if(StringUtils.equalsIgnoreCase(paramType, ParamType.ARRAY.getName())){
                //array
                JSONObject itemsJo = propJo.getJSONObject("items");
                // buildArrayParams rewrites toolParam's type, and for object items its sub params,
                // before the parameter is added.
                buildArrayParams(itemsJo, toolParam);
                toolParams.add(toolParam);
            }

        }

        return toolParams;
    }

    /**
     * 构建基本参数
     * @param propJo
     * @return
     */
    private static ToolParam buildBasicParam(JSONObject propJo){
        // Reads only type and desc, so a nested property that has just description ends up with a
        // null description.
        ToolParam param = new ToolParam();
        param.setType(propJo.getString("type"));
        param.setDescription(propJo.getString("desc"));
        return param;
    }

    /**
     * 构建对象参数
     * @param objPropertiesJo
     * @return
     */
    private static List<ToolParam> buildObjectParams(JSONObject objPropertiesJo){
        List<ToolParam> toolParams = new ArrayList<>(0);

        ToolParam param = null;
        // Recurses once per nested object or array-of-object level, so depth follows the nesting
        // of the schema.
        for(String propName : objPropertiesJo.keySet()){
            JSONObject propJo = objPropertiesJo.getJSONObject(propName);
            String paramType = propJo.getString("type");
            // The param is built before the type check, and it is dropped if its type matches none
            // of the three branches.
            param = buildBasicParam(propJo);
            param.setName(propName);

            if(ParamType.isBasicType(paramType)){
                // 基本类型
                toolParams.add(param);
            }else if(StringUtils.equalsIgnoreCase(paramType, ParamType.OBJECT.getName())){
                //对象类型
                JSONObject propertiesJo = propJo.getJSONObject("properties");
                List<ToolParam> subObjParams = buildObjectParams(propertiesJo);
                param.setSubParams(subObjParams);
                toolParams.add(param);
            }else if(StringUtils.equalsIgnoreCase(paramType, ParamType.ARRAY.getName())){
                //数组类型
                JSONObject itemsJo = propJo.getJSONObject("items");

                buildArrayParams(itemsJo, param);
                toolParams.add(param);
            }

        }

        return toolParams;
    }


    /**
     * 构建数组参数
     * @param itemsJo
     * @param toolParam
     */
    private static void buildArrayParams(JSONObject itemsJo, ToolParam toolParam){

        // If isBasicType accepts the item type, for example "string", the parameter's type becomes
        // "Array<string>". Object items get children from items.properties and an Array<...> type
        // built from OBJECT.getType(). Any other item type, such as a nested array, leaves the
        // type and sub params as they were.
        String paramType = itemsJo.getString("type");
        if(ParamType.isBasicType(paramType)){
            //如果为基本类型： Array<string>
            toolParam.setType(String.format("Array<%s>", paramType));

        }else if(StringUtils.equalsIgnoreCase(paramType, ParamType.OBJECT.getName())){
            //对象类型
            JSONObject propertiesJo = itemsJo.getJSONObject("properties");
            List<ToolParam> subObjParams = buildObjectParams(propertiesJo);
            toolParam.setSubParams(subObjParams);
            //对象类型： Array<object>
            toolParam.setType(String.format("Array<%s>", ParamType.OBJECT.getType()));
        }

    }






}
