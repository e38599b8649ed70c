/*
 * Loads a tool record from the gai_tool entity by id and turns it into an AgentTool whose config
 * and configTag depend on the tool type. Third-party OpenAPI tools keep the raw config and expose
 * its llmSchema part. Custom action tools expose a reduced action description built by
 * getCustomActionToolConfig. RESTful, MCP and internal MCP tools are rewritten by
 * ToolUtils.handlerToolParam.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.domain.dto.agent.AgentTool;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class AgentToolService {
    private static final Log log = LogFactory.getLog(AgentToolService.class);


    /**
     * 获取工具信息
     *
     * @param id
     * @return
     */
    public static AgentTool getAgentTool(long id) {
        AgentTool tool = null;
        // When no record matches, the else branch throws KDBizException, so this method never
        // returns null.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "gai_tool");
        if (dynamicObject != null) {
            tool = new AgentTool();
            String toolType = dynamicObject.getString("tool_type");
            // Tool type comparisons here ignore case.
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                String allConfig = dynamicObject.getString("config_tag");
                JSONObject obj = JSONObject.parseObject(allConfig);
                // The auth handler works on the parsed object before llmSchema is taken from it,
                // while config keeps the original string allConfig, so any change the handler
                // makes does not reach config.
                ToolUtils.handlerOpenAPIAuthInfo(id, obj);
                JSONObject swaggerConfig = obj.getJSONObject("llmSchema");
                tool.setConfigTag(swaggerConfig);
                tool.setConfig(allConfig);
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                String allConfig = dynamicObject.getString("config_tag");
                JSONObject actionConfig = getCustomActionToolConfig(allConfig);
                // The reduced action description, not the raw config, goes through
                // handlerCosmicToolAuthInfo, and config again keeps the unmodified string.
                ToolUtils.handlerCosmicToolAuthInfo(id, actionConfig);
                log.info("自定义操作描述信息 : {}", JSONObject.toJSONString(actionConfig));
                tool.setConfigTag(actionConfig);
                tool.setConfig(allConfig);
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())
                    || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())
                    || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType())) {
                String allConfig = dynamicObject.getString("config_tag");
                // For these types config is serialised again from the object returned by
                // handlerToolParam, so config and configTag hold the same content.
                JSONObject obj = ToolUtils.handlerToolParam(id, JSONObject.parseObject(allConfig));
                tool.setConfigTag(obj);
                tool.setConfig(JSONObject.toJSONString(obj));
            }

            // For any other tool type config and configTag stay unset, but the common fields below
            // are still filled.
            tool.setType(toolType);
            tool.setToolId(dynamicObject.getLong("id"));
            tool.setNumber(dynamicObject.getString("number"));
            tool.setName(dynamicObject.getString("name"));
            tool.setDescription(dynamicObject.getString("description"));
            tool.setSource(dynamicObject.getString("source"));

            log.info("获取工具详情 : {}", JSONObject.toJSONString(tool));
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("工具不存在或已被删除。", "AgentToolService_1", "ai-gai-core", new Object[]{}));
        }

        return tool;

    }


    /**
     * 获取自定义工具明细
     *
     * @param config
     * @return
     */
    public static JSONObject getCustomActionToolConfig(String config) {
        // Null or empty input gives an empty JSONObject rather than null.
        if (StringUtils.isEmpty(config)) {
            return new JSONObject();
        }
        JSONObject actionConfig = JSONObject.parseObject(config);
        // Only inputParams, outputParams, configParams, action, appId and serviceName are kept.
        // Other keys are dropped, and any of these six that are absent are put as null values.
        JSONObject data = new JSONObject();
        // 输入参数
        JSONArray inputs = actionConfig.getJSONArray("inputParams");
        // 输出参数
        JSONArray outputs = actionConfig.getJSONArray("outputParams");
        // 配置参数
        JSONArray configParams = actionConfig.getJSONArray("configParams");

        data.put("inputParams", inputs);
        data.put("outputParams", outputs);
        data.put("configParams", configParams);
        data.put("action", actionConfig.getString("action"));
        data.put("appId", actionConfig.getString("appId"));
        data.put("serviceName", actionConfig.getString("serviceName"));
        return data;
    }
}
