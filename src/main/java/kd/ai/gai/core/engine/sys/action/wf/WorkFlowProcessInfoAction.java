/*
 * Fetches the flow elements of the workflow defined for an entity and returns them as JSON in the
 * caller's parameter map. The "entityNumber" entry is passed to
 * WorkflowServiceHelper.getProcessElements with a null second argument, and a non-empty list is
 * stored under "workFlowProcessInfo".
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
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;

/**
 * 查询实体的工作流程
 */
public class WorkFlowProcessInfoAction implements IGPTAction {
    private static Log logger = LogFactory.getLog(WorkFlowProcessInfoAction.class);
    // 实体标识
    private static final String PARAM_ENTITYNUMBER = "entityNumber";


    private static final String RESULT_WORK_FLOW_DESC = "workFlowProcessInfo";

    private static final String RESULT_WORK_FLOW_DESC_MD = "workFlowProcessInfoMD";
    private static final LinkedHashMap<String, String> headers = new LinkedHashMap<>(13);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        if (params == null) {
            logger.warn("【WorkFlowProcessInfoAction】Input parameters are null");
            return Collections.emptyMap();
        }

        // 实体标识
        String entityNumber = params.get(PARAM_ENTITYNUMBER);

        // No check is made on entityNumber here, so a missing entry is passed on as null.
        List<WFFlowElement> processModels = WorkflowServiceHelper.getProcessElements(entityNumber, null);
        if (processModels != null && !processModels.isEmpty()) {
            // JSON
            params.put(RESULT_WORK_FLOW_DESC, JsonUtil.toJson(processModels));

        } else {
            // On a null or empty list the map is returned without the result key, so callers must
            // treat a missing key as no process found.
            logger.warn("【WorkFlowProcessInfoAction】processModels is empty");
            return params;
        }

        logger.info("【WorkFlowProcessInfoAction】response params :{}", JsonUtil.toJson(params));
        return params;
    }
}
