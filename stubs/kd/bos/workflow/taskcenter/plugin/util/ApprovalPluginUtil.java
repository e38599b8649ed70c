// Stand-in of the host platform API (kd.bos): task reminders. There is no task center or message channel: a
// reminder to the current approvers of a process instance (read from host entity wf_processnode) is logged.
package kd.bos.workflow.taskcenter.plugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ApprovalPluginUtil {
    private static final Log log = LogFactory.getLog(ApprovalPluginUtil.class);

    /**
     * Reminds the assignees of the instance's waiting node. The answer has "success" (Boolean), "showMsg" (the
     * text to show) and "assignees" (user ids reminded).
     */
    public static Map<String, Object> showTaskReminderResult(Long processInstanceId, LocaleString message, String operation) {
        Map<String, Object> result = new HashMap<>();
        List<Long> assignees = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (processInstanceId != null) {
            Integer seq = null;
            for (DynamicObject row : QueryServiceHelper.query("wf_processnode", "seq,executed,assigneeids,assigneename",
                    new QFilter[]{new QFilter("processinstanceid", "=", processInstanceId)}, "seq")) {
                if (row.getBoolean("executed") || (seq != null && seq != row.getInt("seq"))) {
                    continue;
                }
                seq = row.getInt("seq");
                for (String id : String.valueOf(row.getString("assigneeids")).split(",")) {
                    if (!id.trim().isEmpty() && !"null".equals(id.trim())) {
                        assignees.add(Long.valueOf(id.trim()));
                    }
                }
                if (row.getString("assigneename") != null && !row.getString("assigneename").isEmpty()) {
                    names.add(row.getString("assigneename"));
                }
            }
        }
        String text = message == null ? "" : message.getLocaleValue();
        if (assignees.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("showMsg", processInstanceId == null ? "没有找到流程实例，无法催办。" : "流程没有待处理的任务，无需催办。");
        } else {
            log.info("task reminder ({}) for process instance {} to users {}: {}", operation, processInstanceId, assignees, text);
            result.put("success", Boolean.TRUE);
            result.put("showMsg", "已向处理人" + (names.isEmpty() ? assignees.toString() : String.join("、", names)) + "发送催办提醒。");
        }
        result.put("assignees", assignees);
        return result;
    }
}
