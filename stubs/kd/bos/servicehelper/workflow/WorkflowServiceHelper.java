// Stand-in of the host platform API (kd.bos): there is no process engine; the workflow questions are answered
// from the store: process models (host entity wf_processmodel) and the nodes of process instances (host entity
// wf_processnode, one row per node and assignee group of an instance). Nothing stored: empty answers / null.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.engine.task.Comment;

/**
 * Most answers are worked out from wf_processnode rows, read through latestInstance, nodes and
 * pending and ordered by seq then id, rather than asked of a running process engine as in the
 * platform class. The latest instance is the highest processinstanceid among the matching rows.
 * Rows that share a seq form one node step, and the executed flag on each row decides whether that
 * step has been handled or is still waiting. Only getProcessesByEntityNumber reads wf_processmodel
 * instead.
 */
public class WorkflowServiceHelper {
    static final String MODEL = "wf_processmodel";
    static final String NODE = "wf_processnode";
    static final String NODE_FIELDS = "id,processinstanceid,businesskey,entitynumber,seq,activityid,activityname,nodegroup,"
            + "executed,result,assigneeids,assigneename,message,nextnodes,handletime";

    /** The process models stored for the entity. */
    public static List<ProcessModel> getProcessesByEntityNumber(String entityNumber) {
        List<ProcessModel> list = new ArrayList<>();
        if (entityNumber == null) {
            return list;
        }
        for (DynamicObject row : QueryServiceHelper.query(MODEL, "id,number,name,description,entitynumber,type,operation,"
                + "cloudid,appid,entityid,businessid,orgid,data", new QFilter[]{new QFilter("entitynumber", "=", entityNumber)}, "number")) {
            ProcessModel m = new ProcessModel();
            m.setId(row.getLong("id"));
            m.setNumber(row.getString("number"));
            m.setName(row.getString("name"));
            m.setDescription(row.getString("description"));
            m.setEntityNumber(row.getString("entitynumber"));
            m.setType(row.getString("type"));
            m.setOperation(row.getString("operation"));
            m.setCloudId(row.getString("cloudid"));
            m.setAppId(row.getString("appid"));
            m.setEntityId(row.getString("entityid"));
            m.setBusinessId(row.getString("businessid"));
            m.setOrgId(row.getLong("orgid"));
            m.setData(row.getString("data"));
            list.add(m);
        }
        return list;
    }

    /** The nodes of the entity's latest stored process instance, in order (the option argument is not used). */
    public static List<WFFlowElement> getProcessElements(String entityNumber, Object option) {
        List<WFFlowElement> list = new ArrayList<>();
        if (entityNumber == null) {
            return list;
        }
        Long instance = latestInstance(new QFilter("entitynumber", "=", entityNumber));
        Map<String, WFFlowElement> byId = new LinkedHashMap<>();
        for (DynamicObject row : nodes(instance)) {
            WFFlowElement e = byId.computeIfAbsent(row.getString("activityid"), id -> new WFFlowElement());
            e.setId(row.getString("activityid"));
            e.setName(row.getString("activityname"));
            // In this stub every element gets the type UserTask, and only activities that have
            // stored rows appear. Unlike the platform's process graph, start, end and gateway
            // elements are never returned.
            e.setType("UserTask");
            for (String next : split(row.getString("nextnodes"))) {
                if (!e.getNextNodes().contains(next)) {
                    e.getNextNodes().add(next);
                }
            }
        }
        list.addAll(byId.values());
        return list;
    }

    /** The latest process instance of the bill, or null. */
    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        return businessKey == null ? null : latestInstance(new QFilter("businesskey", "=", businessKey));
    }

    /** The latest process instance of the bill of that entity, or null. */
    public static Long getProInsIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber) {
        if (businessKey == null) {
            return null;
        }
        QFilter filter = new QFilter("businesskey", "=", businessKey);
        if (entityNumber != null && !entityNumber.isEmpty()) {
            filter.and(new QFilter("entitynumber", "=", entityNumber));
        }
        return latestInstance(filter);
    }

    /**
     * The approval record of the bill, one group per node step in order: the handled steps plus the current
     * (waiting) one. allRecords: every instance of the bill, else the latest only.
     */
    public static List<IApprovalRecordGroup> getApprovalRecords(String entityNumber, String businessKey, boolean allRecords) {
        List<IApprovalRecordGroup> groups = new ArrayList<>();
        if (businessKey == null) {
            return groups;
        }
        QFilter filter = new QFilter("businesskey", "=", businessKey);
        if (entityNumber != null && !entityNumber.isEmpty()) {
            filter.and(new QFilter("entitynumber", "=", entityNumber));
        }
        List<Long> instances = new ArrayList<>();
        if (allRecords) {
            for (DynamicObject row : QueryServiceHelper.query(NODE, "processinstanceid", new QFilter[]{filter}, "processinstanceid")) {
                if (!instances.contains(row.getLong("processinstanceid"))) {
                    instances.add(row.getLong("processinstanceid"));
                }
            }
        } else {
            Long latest = latestInstance(filter);
            if (latest != null) {
                instances.add(latest);
            }
        }
        for (Long instance : instances) {
            List<DynamicObject> rows = nodes(instance);
            List<DynamicObject> current = pending(rows);
            RecordGroup group = null;
            for (DynamicObject row : rows) {
                boolean executed = row.getBoolean("executed");
                if (!executed && !current.contains(row)) {
                    continue;
                }
                String key = row.getString("nodegroup");
                if (key == null || key.isEmpty()) {
                    key = row.getString("activityid");
                }
                if (group == null || !group.group.equals(key)) {
                    group = new RecordGroup(key);
                    groups.add(group);
                }
                group.children.add(new RecordItem(row.getString("activityid"), row.getString("activityname"),
                        row.getString("assigneename"), row.getString("message"), executed ? row.getString("result") : "wait"));
                group.groupDecisionType = executed ? row.getString("result") : "wait";
            }
        }
        return groups;
    }

    /** The users of the current (first waiting) node of the bill's latest instance. */
    public static List<Long> getApproverByBusinessKey(String businessKey) {
        List<Long> users = new ArrayList<>();
        for (DynamicObject row : pending(nodes(getProcessInstanceIdByBusinessKey(businessKey)))) {
            for (String id : split(row.getString("assigneeids"))) {
                Long uid = Long.valueOf(id);
                if (!users.contains(uid)) {
                    users.add(uid);
                }
            }
        }
        return users;
    }

    /** The opinions left on the last handled node of the bill's latest instance. */
    public static List<Comment> getLastNodesComment(String businessKey) {
        List<Comment> comments = new ArrayList<>();
        Long instance = getProcessInstanceIdByBusinessKey(businessKey);
        List<DynamicObject> handled = new ArrayList<>();
        for (DynamicObject row : nodes(instance)) {
            if (row.getBoolean("executed")) {
                if (!handled.isEmpty() && handled.get(0).getInt("seq") != row.getInt("seq")) {
                    handled.clear();
                }
                handled.add(row);
            }
        }
        for (DynamicObject row : handled) {
            Comment c = new Comment();
            c.setProcessInstanceId(instance);
            c.setBusinessKey(businessKey);
            c.setActivityId(row.getString("activityid"));
            c.setActivityName(row.getString("activityname"));
            List<String> ids = split(row.getString("assigneeids"));
            c.setUserId(ids.isEmpty() ? null : Long.valueOf(ids.get(0)));
            c.setUserName(row.getString("assigneename"));
            c.setDecisionType(row.getString("result"));
            c.setMessage(row.getString("message"));
            c.setTime(row.getDate("handletime"));
            comments.add(c);
        }
        return comments;
    }

    /** The next (first waiting) user-task nodes of the bill's latest instance: activityId, activityName, assignee (ids), assigneeName. */
    public static List<Map<String, Object>> getNextUserTaskNodeByBusinessKey(String businessKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : pending(nodes(getProcessInstanceIdByBusinessKey(businessKey)))) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("activityId", row.getString("activityid"));
            node.put("activityName", row.getString("activityname"));
            node.put("assignee", ids(row.getString("assigneeids")));
            node.put("assigneeName", row.getString("assigneename"));
            list.add(node);
        }
        return list;
    }

    /** The remaining (not yet handled) nodes of the instance and their participants; null when the instance has no nodes. */
    public static IPreComputorRecord getPreComputorRecord(Long processInstanceId) {
        List<DynamicObject> rows = nodes(processInstanceId);
        if (rows.isEmpty()) {
            return null;
        }
        PreComputorRecord record = new PreComputorRecord(processInstanceId);
        for (DynamicObject row : rows) {
            if (!row.getBoolean("executed")) {
                record.pcrData.add(new PreComputorItem(row.getString("activityid"), row.getString("activityname"),
                        ids(row.getString("assigneeids")), row.getString("assigneename")));
            }
        }
        return record;
    }

    /**
     * Every node of the bill's latest instance in order: nodeId, nodeName, executed (Boolean), assignee (ids),
     * assigneeName, nextNode (node ids).
     */
    public static List<Map<String, Object>> getProcessWindowRecords(String businessKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : nodes(getProcessInstanceIdByBusinessKey(businessKey))) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("nodeId", row.getString("activityid"));
            node.put("nodeName", row.getString("activityname"));
            node.put("executed", row.getBoolean("executed"));
            node.put("assignee", ids(row.getString("assigneeids")));
            String name = row.getString("assigneename");
            node.put("assigneeName", name == null ? "" : name);
            node.put("nextNode", split(row.getString("nextnodes")));
            list.add(node);
        }
        return list;
    }

    // ---- store access (package-private: ApprovalPluginUtil uses them too) ----

    static Long latestInstance(QFilter filter) {
        Long latest = null;
        for (DynamicObject row : QueryServiceHelper.query(NODE, "processinstanceid", new QFilter[]{filter}, "processinstanceid desc", 1)) {
            latest = row.getLong("processinstanceid");
        }
        return latest;
    }

    static List<DynamicObject> nodes(Long processInstanceId) {
        if (processInstanceId == null) {
            return Collections.emptyList();
        }
        return new ArrayList<>(QueryServiceHelper.query(NODE, NODE_FIELDS,
                new QFilter[]{new QFilter("processinstanceid", "=", processInstanceId)}, "seq,id"));
    }

    /** The rows of the first node step not yet handled. */
    static List<DynamicObject> pending(List<DynamicObject> rows) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (!row.getBoolean("executed")) {
                if (!list.isEmpty() && list.get(0).getInt("seq") != row.getInt("seq")) {
                    break;
                }
                list.add(row);
            }
        }
        return list;
    }

    static List<String> split(String csv) {
        List<String> list = new ArrayList<>();
        if (csv != null) {
            for (String s : csv.split(",")) {
                if (!s.trim().isEmpty()) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }

    static List<Long> ids(String csv) {
        List<Long> list = new ArrayList<>();
        for (String s : split(csv)) {
            list.add(Long.valueOf(s));
        }
        return list;
    }

    private static final class RecordItem implements IApprovalRecordItem {
        private final String activityId;
        private final String activityName;
        private final String assignee;
        private final String message;
        private final String result;

        RecordItem(String activityId, String activityName, String assignee, String message, String result) {
            this.activityId = activityId;
            this.activityName = activityName;
            this.assignee = assignee;
            this.message = message;
            this.result = result;
        }

        public String getActivityId() { return activityId; }
        public String getActivityName() { return activityName; }
        public String getAssignee() { return assignee; }
        public String getMessage() { return message; }
        public String getResult() { return result; }
    }

    private static final class RecordGroup implements IApprovalRecordGroup {
        private final String group;
        private String groupDecisionType;
        private final List<IApprovalRecordItem> children = new ArrayList<>();

        RecordGroup(String group) {
            this.group = group;
        }

        public String getGroup() { return group; }
        public String getGroupDecisionType() { return groupDecisionType; }
        public List<IApprovalRecordItem> getChildren() { return children; }
    }

    private static final class PreComputorItem implements IPreComputorRecordItem {
        private final String activityId;
        private final String activityName;
        private final List<Long> participants;
        private final String participantNames;

        PreComputorItem(String activityId, String activityName, List<Long> participants, String participantNames) {
            this.activityId = activityId;
            this.activityName = activityName;
            this.participants = participants;
            this.participantNames = participantNames;
        }

        public String getActivityId() { return activityId; }
        public String getActivityName() { return activityName; }
        public List<Long> getParticipants() { return participants; }
        public String getParticipantNames() { return participantNames; }
    }

    private static final class PreComputorRecord implements IPreComputorRecord {
        private final Long processInstanceId;
        private final List<IPreComputorRecordItem> pcrData = new ArrayList<>();

        PreComputorRecord(Long processInstanceId) {
            this.processInstanceId = processInstanceId;
        }

        public Long getProcessInstanceId() { return processInstanceId; }
        public List<IPreComputorRecordItem> getPcrData() { return pcrData; }
    }
}
