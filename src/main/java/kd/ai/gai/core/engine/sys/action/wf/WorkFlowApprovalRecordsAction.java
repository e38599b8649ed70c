/*
 * Turns the workflow approval records of one or more bills into data and Mermaid flowcharts for
 * the caller. invokeAction parses the JSON arrays of ids and bill numbers from the input map and
 * fetches the approval record groups for each id. It hands each non-empty result to toMD, which
 * uses escape to sanitise every label. All results are written back as strings into the same input
 * map, which is then returned, so callers see their own map changed.
 */
package kd.ai.gai.core.engine.sys.action.wf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

/**
 * @description:获取流程审批记录流树图表
 **/
public class WorkFlowApprovalRecordsAction implements IGPTAction {

    private static Log logger = LogFactory.getLog(kd.ai.gai.core.engine.sys.action.wf.WorkFlowApprovalRecordsAction.class);
    private static final String PARAM_ENTITY_NUMBER = "entityNumber";
    private static final String PARAM_BUSINESS_KEY = "ids";
    private static final String PARAM_NUMBER_KEY = "billnos";
    private static final String PARAM_ALL_RECORDS = "allRecords";
    private static final String RESULT_WORK_FLOW_APPROVAL_RECORDS = "workFlowApprovalRecords";
    private static final String RESULT_WORK_FLOW_MARKDOWN_ALL = "workFlowApprovalRecordsMarkdownAll";
    private static final String RESULT_WORK_FLOW_MARKDOWN_MAP = "workFlowApprovalRecordsMarkdownMap";
    private static final String RESULT_WORK_FLOW_NOt_EXIT = "workFlowProcessNotExit";
    private static final String RESULT_WORK_FLOW_BILLNO_MAP = "workFlowProcessBillnoMap";
    private static final String node_submit = "submit";
    private static final String node_wait = "wait";
    private static final String node_reject = "reject";
    /**
     * Decision type that counts as approved; toMD compares the last group's decision type with it
     * to decide whether the chart reaches the end node.
     */
    private static final String node_approve = "approve";


    /**
     * Returns the caller's own map with the result keys added, or an empty immutable map when
     * params is null.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        if (params == null) {
            logger.warn("【WorkFlowApprovalRecordsAction】Input parameters are null");
            return Collections.emptyMap();
        }

        String entityNumber = params.get(PARAM_ENTITY_NUMBER);
        String businessKey = params.get(PARAM_BUSINESS_KEY);
        String billnos = params.get(PARAM_NUMBER_KEY);
        // Boolean.parseBoolean yields true only for the text true in any letter case, so a missing
        // or malformed flag means false.
        boolean allRecords = Boolean.parseBoolean(params.get(PARAM_ALL_RECORDS));


        // Stays an empty list when ids is empty or parses to an empty array, so the
        // approval-records entry is always written.
        List<List<IApprovalRecordGroup>> workFlowResult = Collections.emptyList();
        if (StringUtils.isNotEmpty(businessKey)) {
            logger.info("【WorkFlowApprovalRecordsAction】Input allRecords:{},parameters:{}", allRecords, JsonUtil.toJson(params));


            TypeReference<List<String>> typeRef = new TypeReference<List<String>>() {
            };

            List<String> idList = JSON.parseObject(businessKey, typeRef);
            List<String> numberList = JSON.parseObject(billnos, typeRef);
            if (idList != null && !idList.isEmpty()) {
                workFlowResult = new ArrayList<>(idList.size());
                Map<String, String> markdownMap = new HashMap<>(idList.size());
                StringBuilder markdownALL = new StringBuilder();

                List<String> notExitbillnos = new ArrayList<>(idList.size());
                List<Map<String, String>> billnoMaps = new ArrayList<>(idList.size());
                for (int i = 0; i < idList.size(); i++) {
                    String id = idList.get(i);
                    // Bill numbers pair with ids by position and fall back to the id itself; with
                    // ids ["1001","1002"] and billnos ["A"], the second bill is labelled 1002.
                    String billno = (numberList != null && i < numberList.size()) ? numberList.get(i) : id;
                    List<IApprovalRecordGroup> approvalRecords = WorkflowServiceHelper.getApprovalRecords(entityNumber, id, allRecords);
                    // An id without records is listed by bill number under the not-exist key and
                    // skipped. workFlowResult, the markdown outputs and billnoMaps therefore hold
                    // only ids that have records, and may be shorter than idList.
                    if (approvalRecords == null || approvalRecords.isEmpty()) {
                        logger.warn("【WorkFlowApprovalRecordsAction】approvalRecords is null");
                        notExitbillnos.add(billno);
                        continue;
                    }

                    //生成markdown格式的审批流程记录
                    String md = toMD(billno, approvalRecords);
                    workFlowResult.add(approvalRecords);
                    markdownALL.append(md);
                    markdownMap.put(billno, md);
                    // Each bill-number-to-id pair goes into its own one-entry map, so the list
                    // keeps input order and keeps repeated bill numbers.
                    HashMap<String, String> obj = new HashMap<>(1);
                    obj.put(billno, id);
                    billnoMaps.add(obj);
                }
                // These four keys are only written when the ids array is non-empty; otherwise only
                // the approval-records key is added.
                params.put(RESULT_WORK_FLOW_MARKDOWN_ALL, markdownALL.toString());
                params.put(RESULT_WORK_FLOW_MARKDOWN_MAP, JsonUtil.toJson(markdownMap));
                params.put(RESULT_WORK_FLOW_NOt_EXIT, JsonUtil.toJson(notExitbillnos));
                params.put(RESULT_WORK_FLOW_BILLNO_MAP, JsonUtil.toJson(billnoMaps));
            }
        } else {
            logger.info("【WorkFlowApprovalRecordsAction】ids is Empty");

        }

        params.put(RESULT_WORK_FLOW_APPROVAL_RECORDS, JsonUtil.toJson(workFlowResult));
        logger.info("【WorkFlowApprovalRecordsAction】response params :{}", JsonUtil.toJson(params));
        return params;
    }

    /**
     * Builds a heading with the bill number, followed by a fenced mermaid block that draws a
     * top-down graph of start, every approval item and, for approved flows, end.
     */
    private String toMD(String billno, List<IApprovalRecordGroup> approvalRecords) {
        StringBuilder markdown = new StringBuilder();
        markdown.append(ResManager.loadKDString("单据[", "WorkFlowApprovalRecordsAction_3", "ai-gai-core"))
                .append(billno)
                .append(ResManager.loadKDString("]的流程图：", "WorkFlowApprovalRecordsAction_4", "ai-gai-core"))
                .append("\n");
        markdown.append("```mermaid\n");

        // 初始化存储结构
        Set<String> mermaidLines = new LinkedHashSet<>(approvalRecords.size());
        Set<String> nodeInfos = new LinkedHashSet<>(approvalRecords.size());
        Set<String> nodeStatuss = new LinkedHashSet<>(approvalRecords.size());

        // 开始和结束节点ID
        String startNodeId = "start";
        String endNodeId = "end";

        // Markdown格式的Mermaid定义
        StringBuilder mermaidDefinition = new StringBuilder();
        mermaidDefinition.append("graph TD\n");
        mermaidDefinition.append("classDef submit fill:#d4edda,stroke:#4caf50,stroke-width:2px,color:#000,rx:10px,ry:10px\n");
        mermaidDefinition.append("classDef wait fill:#eeeeee,stroke:#9e9e9e,stroke-width:1px,color:#666,rx:10px,ry:10px\n");
        mermaidDefinition.append("classDef reject fill:#fffde7,stroke:#4caf50,stroke-width:2px,color:#000,rx:10px,ry:10px\n");
        mermaidDefinition.append("classDef done fill:#d4edda,stroke:#4caf50,stroke-width:2px,color:#000,rx:10px,ry:10px\n");
        mermaidDefinition.append("classDef approve fill:#d4edda,stroke:#4caf50,stroke-width:2px,color:#000,rx:10px,ry:10px\n\n\n");


        // 添加开始节点和结束节点
        nodeInfos.add(String.format("%s[%s]\n", startNodeId, ResManager.loadKDString("开始", "WorkFlowApprovalRecordsAction_1", "ai-gai-core")));
        nodeInfos.add(String.format("%s[%s]\n", endNodeId, ResManager.loadKDString("结束", "WorkFlowApprovalRecordsAction_2", "ai-gai-core")));


        // 连接开始节点到第一个节点
        String previousNode = startNodeId;
        for (int i = 0; i < approvalRecords.size(); i++) {
            IApprovalRecordGroup group = approvalRecords.get(i);
            String nodeId = group.getGroup();
            String nodeStatus = group.getGroupDecisionType();

            for (IApprovalRecordItem child : group.getChildren()) {
                String currenNodeId = child.getActivityId();
                String assigeeHeader = ResManager.loadKDString("<br>审批人:", "WorkFlowApprovalRecordsAction_0", "ai-gai-core");
                String message = child.getMessage();
                String assigeeMsg = "";
                if (StringUtils.isNotEmpty(message)) {
                    assigeeMsg = String.format("%s%s", ResManager.loadKDString("<br>审批建议:", "WorkFlowApprovalRecordsAction_0", "ai-gai-core"), escape(message));
                }
                // The node label combines the activity name, the approver header, the assignee
                // and, when present, the approval suggestion. An activity id that repeats with
                // different text yields two declarations for the same id.
                nodeInfos.add(String.format("%s[%s %s%s %s]",
                        currenNodeId, escape(child.getActivityName()), assigeeHeader, escape(child.getAssignee()), assigeeMsg));

                String lineRemark = child.getResult();
                // The item result becomes the edge label between the pipes, which is why escape
                // replaces any pipe in it.
                String mermaidLine = previousNode + " --> |" + escape(lineRemark) + "|" + currenNodeId + "\n";
                mermaidLines.add(mermaidLine);
                previousNode = currenNodeId;
            }
            // The group id gets its decision type as a Mermaid class; only submit, wait, reject,
            // done and approve have styles defined above.
            nodeStatuss.add(String.format("class %s %s\n", nodeId, nodeStatus));
        }

        // 检查最后一个节点的状态是否为APPROVED
        IApprovalRecordGroup lastNode = approvalRecords.get(approvalRecords.size() - 1);
        boolean done = node_approve.equals(lastNode.getGroupDecisionType());
        if (done) {
            // This edge goes straight into the definition, ahead of the node declarations and the
            // other edges appended below.
            mermaidDefinition.append(previousNode).append(" --> ").append(endNodeId).append("\n");
            nodeStatuss.add(String.format("class %s %s\n", endNodeId, node_approve));
        }

        // The definition is assembled as node declarations, then edges, then class assignments,
        // with a blank line between blocks.
        nodeInfos.forEach(nodeInfo -> mermaidDefinition.append(nodeInfo).append("\n"));
        mermaidDefinition.append("\n");
        mermaidLines.forEach(mermaidLine -> mermaidDefinition.append(mermaidLine).append("\n"));
        mermaidDefinition.append("\n");
        nodeStatuss.forEach(nodeStatusInfo -> mermaidDefinition.append(nodeStatusInfo).append("\n"));
        markdown.append(mermaidDefinition);
        markdown.append("```\n\n\n");

        return markdown.toString();

    }


    /**
     * Returns an empty string for null or empty text. Otherwise it escapes double quotes, turns
     * newlines into spaces and turns pipes into hyphens, so the text fits on one Mermaid line and
     * inside a pipe-delimited edge label; for example ok|go becomes ok-go.
     */
    private String escape(String text) {
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        return text.replace("\"", "\\\"")
                .replace("\n", " ")
                .replace("|", "-");

    }
}
