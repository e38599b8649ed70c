/*
 * Sends a fixed "urgent, please handle" task reminder for each bill in the "billInfos" JSON, which
 * maps bill number to business id. For each bill, it resolves the process instance from the id and
 * the entityNumber parameter, and passes it to ApprovalPluginUtil.showTaskReminderResult. That
 * call's "showMsg" text becomes one line of a combined message. The results are written back into
 * the caller's params map: a JSON list of bill number and process instance id, and the joined
 * message text.
 */
package kd.ai.gai.core.engine.sys.action.wf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 工作流待办发起提醒action插件
 */
public class WorkflowTaskRemindersAction implements IGPTAction {
    private static Log logger = LogFactory.getLog(WorkflowTaskRemindersAction.class);
    private static final String PARAM_BUSINESS_KEY = "ids";
    private static final String PARAM_NUMBER_KEY = "billnos";
    private static final String PARAM_BILL_KEY = "billInfos";
    private static final String PARAM_ENTITY_NUMBER = "entityNumber";
    private static final String RESULT_WORK_FLOW_MSG = "taskRemindersResultMsg";
    private static final String RESULT_WORK_FLOW = "taskRemindersResult";

    /**
     * @param actionName action方法名称
     * @param params     参数
     * @return 单据信息和发起提醒结果信息
     */
    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> params) {
        if (params == null) {
            logger.warn("【WorkflowTaskRemindersAction】Input parameters are null");
            return Collections.emptyMap();
        }
        String entityNumber = params.get(PARAM_ENTITY_NUMBER);
        String billInfoStr = params.get(PARAM_BILL_KEY);
        StringBuilder workFlowResultMsg = new StringBuilder();
        // Starts as the immutable empty list so that, with no bills, an empty JSON list is still
        // written. It is replaced by a sized ArrayList before any add.
        List<Map<String, Object>> workFlowResult = Collections.emptyList();
        if (StringUtils.isNotEmpty(billInfoStr)) {
            logger.info("【WorkflowTaskRemindersAction】Input parameters:{}", JsonUtil.toJson(params));
            TypeReference<Map<String, String>> typeRef = new TypeReference<Map<String, String>>() {};
            Map<String, String> billInfos = JSON.parseObject(billInfoStr, typeRef);
            if (billInfos != null && !billInfos.isEmpty()) {
                workFlowResult = new ArrayList<>(billInfos.size());
                // 提醒
                for (Map.Entry<String, String> bill : billInfos.entrySet()) {
                    String billno = bill.getKey();
                    String id = bill.getValue();
                    // The business id and entity number together identify the process instance
                    // whose pending tasks receive the reminder.
                    Long proInsId = WorkflowServiceHelper.getProInsIdByBusinessKeyAndEntityNumber(id, entityNumber);
                    // Every bill gets the same localized reminder text.
                    LocaleString reminderMsg = new LocaleString(ResManager.loadKDString("你好，事情紧急，请尽快处理，谢谢。", "WorkflowTaskRemindersAction_2", "ai-gai-core"));
                    Map<String, Object> returnInfo = ApprovalPluginUtil.showTaskReminderResult(proInsId, reminderMsg, "submit");
                    // The reminder outcome text is read from the "showMsg" key of the returned map
                    // and cast to String.
                    String showMsg = (String) returnInfo.get("showMsg");
                    StringBuilder msg = new StringBuilder();
                    // Produces one line per bill, for example 单据[BX001] followed by the showMsg
                    // text and a newline.
                    msg.append(ResManager.loadKDString("单据[", "WorkflowTaskRemindersAction_0", "ai-gai-core")).append(billno).append(ResManager.loadKDString("]", "WorkflowTaskRemindersAction_1", "ai-gai-core")).append(showMsg).append("\n");
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("billno", billno);
                    // The process instance id is stored as returned, so the JSON holds whatever
                    // the lookup gave for that bill.
                    resultMap.put("proInsId", proInsId);
                    workFlowResultMsg.append(msg);
                    workFlowResult.add(resultMap);
                }
            }
        } else {
            logger.info("【WorkflowTaskRemindersAction】ids is Empty");
        }
        // Both result keys are always written, so callers see an empty list and empty message when
        // billInfos is missing or empty.
        params.put(RESULT_WORK_FLOW, JsonUtil.toJson(workFlowResult));
        params.put(RESULT_WORK_FLOW_MSG, workFlowResultMsg.toString());
        logger.info("【WorkflowTaskRemindersAction】response params :{}", JsonUtil.toJson(params));
        return params;
    }
}
