/*
 * Gathers the precomputed participant records of each bill's workflow and returns them through the
 * parameter map. Each id from the JSON array in "ids" is resolved in three steps: business key to
 * process instance id, instance id to a precomputor record, and record to its list of items. Only
 * ids that pass all three steps with a non-empty item list end up in the result map, keyed by id;
 * every other id just logs a warning. The map is serialized under "workFlowPreComputorResult" in
 * the caller's map, which is returned.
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
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * 预估工作流节点的参与人
 */
public class WorkFlowPreComputorRecordAction implements IGPTAction {
    private static Log logger = LogFactory.getLog(WorkFlowPreComputorRecordAction.class);
    // 实体标识
    private static final String PARAM_ENTITYNUMBER = "entityNumber";
    private static final String PARAM_BUSINESS_KEY = "ids";


    private static final String RESULT_WORK_FLOW = "workFlowPreComputorResult";


    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        if (params == null) {
            logger.warn("【WorkFlowPreComputorRecordAction】Input parameters are null");
            return Collections.emptyMap();
        }

        // 单据 id
        String businessKey = params.get(PARAM_BUSINESS_KEY);
        // Null if "ids" parses to a null or empty list, an empty map if "ids" is empty text, and
        // otherwise a map that may still be empty when no id yields items.
        Map<String, List<IPreComputorRecordItem>> result = null;
        if (StringUtils.isNotEmpty(businessKey)) {
            logger.info("【WorkFlowPreComputorRecordAction】Input parameters:{}", JsonUtil.toJson(params));
            TypeReference<List<String>> typeRef = new TypeReference<List<String>>() {};
            List<String> idList = JSON.parseObject(businessKey, typeRef);
            if (idList != null && !idList.isEmpty()) {
                // 根据 id 查询审批流程
                result = new HashMap<>(idList.size());

                for (String id : idList) {
                    Long processInstanceId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(id);
                    // A bill with no process instance has no record to read, so the later lookups
                    // are skipped for it.
                    if (processInstanceId != null) {
                        IPreComputorRecord preComputorRecord = WorkflowServiceHelper.getPreComputorRecord(processInstanceId);
                        if (preComputorRecord != null) {
                            List<IPreComputorRecordItem> pcrData = preComputorRecord.getPcrData();
                            if (pcrData != null && !pcrData.isEmpty()) {
                                result.put(id, pcrData);
                            } else {
                                logger.warn("【WorkFlowPreComputorRecordAction】participants is null");
                            }
                        } else {
                            logger.warn("【WorkFlowPreComputorRecordAction】preComputorRecord is null");
                        }
                    } else {
                        // Only reached when the id has no process instance, so the logged value is
                        // always null.
                        logger.warn("【WorkFlowPreComputorRecordAction】processInstanceId:{}", processInstanceId);
                    }
                }
            }
        } else {
            logger.info("【WorkFlowPreComputorRecordAction】bizId is Empty");
            result = Collections.emptyMap();
        }

        params.put(RESULT_WORK_FLOW, JsonUtil.toJson(result));
        logger.info("【WorkFlowPreComputorRecordAction】response params :{}", JsonUtil.toJson(params));
        return params;
    }
}
