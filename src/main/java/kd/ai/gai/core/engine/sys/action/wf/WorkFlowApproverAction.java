/*
 * Looks up the current approvers of each business key in a JSON array under ids. It adds a JSON
 * map from each key to its approver id list back into the input map under workFlowApprover, and
 * returns that map.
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
 *@description: 获取流程办理人
 **/
public class WorkFlowApproverAction implements IGPTAction {

    private static Log logger = LogFactory.getLog(WorkFlowApproverAction.class);
    private static final String PARAM_BUSINESS_KEY = "ids";
    private static final String RESULT_WORK_FLOW_RUN_NODE_INFO = "workFlowApprover";

    /**
     * Returns the caller's map with one key added, or an empty immutable map when params is null.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        if (params == null) {
            logger.warn("【WorkFlowApproverAction】Input parameters are null");
            return Collections.emptyMap();
        }

        String businessKey = params.get(PARAM_BUSINESS_KEY);
        // Stays null when ids is present but parses to nothing, unlike the missing-ids branch,
        // which uses an empty map; both cases are still serialized into the result key.
        Map<String, List<Long>> workFlowResult = null;
        if (StringUtils.isNotEmpty(businessKey)) {
            logger.info("【WorkFlowApproverAction】Input parameters:{}", JsonUtil.toJson(params));

            TypeReference<List<String>> typeRef = new TypeReference<List<String>>() {
            };

            List<String> idList = JSON.parseObject(businessKey, typeRef);
            if (idList != null && !idList.isEmpty()) {
                workFlowResult = new HashMap<>(idList.size());
                for (String id : idList) {
                    List<Long> participants = WorkflowServiceHelper.getApproverByBusinessKey(id);
                    // Keys without approvers are logged and left out of the map, so a key's
                    // absence means no approver was found.
                    if (participants == null || participants.isEmpty()) {
                        logger.warn("【WorkFlowApproverAction】participants is null");
                        continue;
                    }

                    workFlowResult.put(id, participants);
                }
            }
        } else {
            logger.info("【WorkFlowApproverAction】bizId is Empty");
            workFlowResult = Collections.emptyMap();
        }
        params.put(RESULT_WORK_FLOW_RUN_NODE_INFO, JsonUtil.toJson(workFlowResult));
        logger.info("【WorkFlowApproverAction】response params :{}", JsonUtil.toJson(params));
        return params;
    }
}
