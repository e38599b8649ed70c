/*
 * Finds, for each bill id, the user-task nodes the workflow would move to next, and returns them
 * to the caller through the parameter map. The "ids" entry is read as a JSON array of ids, and
 * each id goes to WorkflowServiceHelper.getNextUserTaskNodeByBusinessKey. Non-empty answers are
 * gathered in a map keyed by id. The map is written as JSON under
 * "workFlowNextNodePreCpmputorResult" in the same map that came in, and that map is returned.
 */
package kd.ai.gai.core.engine.sys.action.wf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 查询当前流程的下一个节点的参与人
 */
public class WorkFlowNextNodePreComputorAction implements IGPTAction {
    private static Log logger = LogFactory.getLog(WorkFlowNextNodePreComputorAction.class);
    // 实体标识
    private static final String PARAM_ENTITYNUMBER = "entityNumber";
    private static final String PARAM_BUSINESS_KEY = "ids";


    /**
     * Callers reading the result must use this exact key spelling.
     */
    private static final String RESULT_WORK_FLOW = "workFlowNextNodePreCpmputorResult";


    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        if (params == null) {
            logger.warn("【WorkFlowNextNodePreComputorAction】Input parameters are null");
            return Collections.emptyMap();
        }
        String entityNumber = params.get(PARAM_ENTITYNUMBER);
        // 单据 id
        String businessKey = params.get(PARAM_BUSINESS_KEY);
        // Stays null when "ids" parses to a null or empty list, and becomes an empty map when
        // "ids" itself is empty text, so the two cases serialize differently.
        Map<String, List<Map<String, Object>>> workFlowResult = null;
        if (StringUtils.isNotEmpty(businessKey)) {
            logger.info("【WorkFlowNextNodePreComputorAction】Input parameters:{}", JsonUtil.toJson(params));
            // 根据 businessKey（form id） 查询下一个审批节点
            TypeReference<List<String>> typeRef = new TypeReference<List<String>>() {};
            List<String> idList = JSON.parseObject(businessKey, typeRef);
            if (idList != null && !idList.isEmpty()) {
                // 根据 id 查询审批流程
                workFlowResult = new HashMap<>(idList.size());

                for (String id : idList) {
                    List<Map<String, Object>> preComputorNextNodeResult = WorkflowServiceHelper.getNextUserTaskNodeByBusinessKey(id);
                    // Bills whose next-node list is null or empty produce only a warning and no
                    // entry, so the result can hold fewer keys than there were ids.
                    if (preComputorNextNodeResult != null && !preComputorNextNodeResult.isEmpty()) {
                        workFlowResult.put(id, preComputorNextNodeResult);
                    } else {
                        logger.warn("【WorkFlowNextNodePreComputorAction】participants is null");
                    }
                }
            }
        } else {
            logger.info("【WorkFlowNextNodePreComputorAction】bizId is Empty");
            workFlowResult = Collections.emptyMap();
        }

        params.put(RESULT_WORK_FLOW, JsonUtil.toJson(workFlowResult));
        logger.info("【WorkFlowNextNodePreComputorAction】response params :{}", JsonUtil.toJson(params));
        return params;
    }
}
