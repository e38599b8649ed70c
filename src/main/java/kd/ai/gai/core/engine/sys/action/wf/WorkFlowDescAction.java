/*
 * Describes every workflow process bound to an entity as a Markdown table and as JSON. The headers
 * map fixes the columns: each key names a ProcessModel getter that is called by reflection for
 * every model, and the ordered values form the header row. Both outputs are added to the input
 * map, which is returned.
 */
package kd.ai.gai.core.engine.sys.action.wf;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;

/**
 *@description: 提供实体的流程信息
 **/
public class WorkFlowDescAction implements IGPTAction {
    private static Log logger = LogFactory.getLog(WorkFlowDescAction.class);
    private static final String PARAM_ENTITYNUMBER = "entityNumber";
    private static final String RESULT_WORK_FLOW_DESC = "workFlowDesc";
    private static final String RESULT_WORK_FLOW_DESC_MD = "workFlowDescMD";
    /**
     * Insertion order is column order; each key must match a ProcessModel getter once it is
     * capitalized and prefixed with get.
     */
    private static final LinkedHashMap<String, String> headers = new LinkedHashMap<>(13);

    static {
        headers.put("number", "流程编码");
        headers.put("name", "流程名称");
        headers.put("description", "流程描述");
        headers.put("entityNumber", "流程的实体编码");
        headers.put("type", "流程类型");
        headers.put("operation", "流程触发操作");
        headers.put("id", "流程模型ID");
        headers.put("cloudId", "流程所属的云ID");
        headers.put("appId", "流程所属的应用ID");
        headers.put("entityId", "流程的实体ID");
        headers.put("businessId", "流程标识");
        headers.put("orgId", "流程所属组织");
        headers.put("data", "流程数据(JSON格式)");
    }


    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        if (params == null) {
            logger.warn("【WorkFlowDescAction】Input parameters are null");
            return Collections.emptyMap();
        }

        String entityNumber = params.get(PARAM_ENTITYNUMBER);
        List<ProcessModel> processModels = WorkflowServiceHelper.getProcessesByEntityNumber(entityNumber);
        if (processModels == null || processModels.isEmpty()) {
            logger.warn("【WorkFlowDescAction】processModels is empty");
            // When the entity has no processes the result is an empty map, not the input map.
            return Collections.emptyMap();
        }

        StringBuilder markdownTable = new StringBuilder();
        markdownTable.append("| ").append(String.join(" | ", headers.values())).append(" |\n");
        markdownTable.append("|");
        // One separator cell per header, 13 in all, so the row lines up with the header row.
        for (int i = 0; i < headers.size(); i++) {
            markdownTable.append(" - |");
        }
        markdownTable.append("\n");

        for (ProcessModel model : processModels) {
            markdownTable.append("| ");
            for (String key : headers.keySet()) {
                try {
                    // For the key entityNumber this calls getEntityNumber. A null value is
                    // appended as the text null, and any reflection failure, such as a missing
                    // getter, leaves a blank cell instead.
                    markdownTable.append(ProcessModel.class.getMethod("get" + capitalize(key)).invoke(model));
                } catch (Exception e) {
                    markdownTable.append(" ");
                }
                markdownTable.append(" | ");
            }
            markdownTable.append("\n");
        }
        params.put(RESULT_WORK_FLOW_DESC, JsonUtil.toJson(processModels));
        params.put(RESULT_WORK_FLOW_DESC_MD, markdownTable.toString());
        logger.info("【WorkFlowDescAction】response params :{}", JsonUtil.toJson(params));
        return params;
    }

    /**
     * Upper-cases only the first character, so cloudId becomes CloudId; null or empty input is
     * returned as is.
     */
    private static String capitalize(String str) {
        if (str == null || str.isEmpty()) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

}
