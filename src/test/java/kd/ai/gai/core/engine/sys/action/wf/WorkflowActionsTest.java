/*
 * Tests the workflow approval-record, assignee-info and approver actions by invoking them through
 * ActionCalls with parameters read from JSON resources, on process rows stored once for the whole
 * class. Each action returns a map of strings that hold JSON or Markdown, and the tests check them
 * by parsing or by substring matching.
 */
package kd.ai.gai.core.engine.sys.action.wf;

import static kd.ai.gai.core.engine.sys.action.ActionCalls.invoke;
import static kd.ai.gai.core.engine.sys.action.ActionCalls.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.ai.gai.core.engine.sys.action.ActionCalls;

/** The workflow actions, called as the host's GPT layer calls them, on the stored process model and instance nodes. */
class WorkflowActionsTest {

    @BeforeAll
    static void storeProcess() {
        // Runs once before any test, since @BeforeAll is static, so every test reads these rows;
        // only the assignee test stores further rows.
        ActionCalls.storeRows("wf-rows.json");
    }

    @Test
    void approvalRecordsDrawTheHandledAndWaitingStepsOfEachBill() {
        Map<String, String> result = invoke(WorkFlowApprovalRecordsAction.class.getName(), "records",
                params("wf-approval-records.json"));

        // The output is JSON text; element 0 of the outer array is the first bill's list of step
        // groups, where the second group was approved and the third still waits.
        JSONArray groups = JSON.parseArray(result.get("workFlowApprovalRecords")).getJSONArray(0);
        assertEquals(3, groups.size());
        assertEquals("approve", groups.getJSONObject(1).getString("groupDecisionType"));
        assertEquals("wait", groups.getJSONObject(2).getString("groupDecisionType"));
        // PA-0001 never went into a process
        assertEquals("[\"PA-0001\"]", result.get("workFlowProcessNotExit"));
        // The Markdown map is keyed by bill number; the checked lines are edges with the decision
        // type between bars, plus a class line that marks the waiting node.
        String md = JSON.parseObject(result.get("workFlowApprovalRecordsMarkdownMap")).getString("PA-0003");
        assertTrue(md.contains("submit --> |approve|manager"), md);
        assertTrue(md.contains("manager --> |wait|finance"), md);
        assertTrue(md.contains("class finance wait"), md);
    }

    @Test
    void approvalRecordsWithoutBillNumbersAreLabelledByTheirIds() {
        Map<String, String> p = params("wf-approval-records.json");
        // Without billnos the same bills are reported by their ids, so the not-in-process list and
        // the Markdown map keys become id strings.
        p.remove("billnos");
        Map<String, String> result = invoke(WorkFlowApprovalRecordsAction.class.getName(), "records", p);
        assertEquals("[\"220001\"]", result.get("workFlowProcessNotExit"));
        assertTrue(JSON.parseObject(result.get("workFlowApprovalRecordsMarkdownMap")).containsKey("220003"));
    }

    @Test
    void assigneeInfoMarkdownIsAPlainTable() {
        // Adds the user rows the assignee lookup reads; only the table's header line is checked.
        ActionCalls.storeRows("bill-rows.json"); // the user 张三
        Map<String, String> p = new java.util.HashMap<>();
        p.put("assignees", "[\"110101\"]");
        Map<String, String> result = invoke(WorkFlowAssigneeInfoAction.class.getName(), "assignee", p);
        assertTrue(result.get("assigneeInfoMD").startsWith("|姓名|工号|手机号|邮箱|\n"), result.get("assigneeInfoMD"));
    }

    @Test
    void approverIsTheAssigneesOfTheWaitingNode() {
        Map<String, String> result = invoke(WorkFlowApproverAction.class.getName(), "approver", params("wf-approver.json"));
        // The expected JSON maps the instance id to the assignee ids of its waiting node, in the
        // order the action returns them.
        assertEquals("{\"220003\":[110101,100001]}", result.get("workFlowApprover"));
    }
}
