/*
 * Fetches the approval window records for a batch of bills and renders each bill's workflow as a
 * Mermaid flowchart inside Markdown. invokeAction pairs the JSON arrays in "ids" and "billnos" by
 * position and queries WorkflowServiceHelper.getProcessWindowRecords for each id. It fills five
 * outputs in the caller's map: raw records keyed by bill number, one chart per bill number, all
 * charts concatenated, bill numbers with no records, and single-entry bill-number-to-id maps. toMD
 * draws one chart by calling buildMermaid for each node in order, passing along a flag that
 * records whether the previous node was executed.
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

/**
 * 查询流程审批记录
 */
public class WorkFlowProcessWindowRecordsAction implements IGPTAction {
    private static Log logger = LogFactory.getLog(WorkFlowProcessWindowRecordsAction.class);
    // 单据 id
    private static final String PARAM_BUSINESS_KEY = "ids";
    private static final String PARAM_BILLNOS_KEY = "billnos";


    private static final String RESULT_WORK_FLOW = "workFlowProcessWindowRecordsResult";
    /**
     * 所有记录的流程图
     */
    private static final String RESULT_WORK_FLOW_MARKDOWN_ALL = "workFlowProcessMarkdownAll";
    /**
     * 根据编号，返回每个单据的流程图
     */
    private static final String RESULT_WORK_FLOW_MARKDOWN_MAP = "workFlowProcessMarkdownMap";
    /**
     * 没有查询到的单据编号
     */
    private static final String RESULT_WORK_FLOW_NOt_EXIT = "workFlowProcessNotExit";
    /**
     * 单据编号与业务主键的对应关系，如：
     * [{"billNo_1":"id1"},{"billNo_2":"id2"}]
     */
    private static final String RESULT_WORK_FLOW_BILLNO_MAP = "workFlowProcessBillnoMap";


    private static final String NODE_STATUS_RUNNING = "running";
    private static final String NODE_STATUS_APPROVE = "approve";
    private static final String NODE_STATUS_REJECT = "reject";
    private static final String NODE_STATUS_WAIT = "wait";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        if (params == null) {
            logger.warn("【WorkFlowProcessWindowRecordsAction】Input parameters are null");
            return Collections.emptyMap();
        }

        // 单据 id
        String businessKey = params.get(PARAM_BUSINESS_KEY);
        // 单据编号
        String billnosKey = params.get(PARAM_BILLNOS_KEY);

        List<Map<String, String>> billnoMaps = null;
        List<String> notExitbillnos = null;
        // Starts as an immutable empty map so it serializes as {} when no lookup runs; it is only
        // written to after being replaced by a HashMap below.
        Map<String, String> markdownMap = Collections.emptyMap();

        StringBuilder markdownALL = new StringBuilder();

        Map<String, List<Map<String, Object>>> result;

        if (StringUtils.isNotEmpty(businessKey)) {
            logger.info("【WorkFlowProcessWindowRecordsAction】Input parameters:{}", JsonUtil.toJson(params));
            // 根据 businessKey（form id） 查询审批流程
            TypeReference<List<String>> typeRef = new TypeReference<List<String>>() {};
            List<String> idList = JSON.parseObject(businessKey, typeRef);
            // Bill numbers are matched to ids by index, so both arrays must list the bills in the
            // same order.
            List<String> billnos = JSON.parseObject(billnosKey, typeRef);

            if (idList == null || idList.isEmpty() || billnos == null || billnos.isEmpty()) {
                logger.error("【WorkFlowProcessWindowRecordsAction】id List or billno list is Empty");
                result = Collections.emptyMap();
            } else {
                billnoMaps = new ArrayList<>(idList.size());
                // 根据 id 查询审批流程
                result = new HashMap<>(idList.size());
                markdownMap = new HashMap<>(idList.size());
                notExitbillnos = new ArrayList<>(idList.size());
                for (int i = 0; i < idList.size(); i++) {
                    String id = idList.get(i);
                    // Falls back to the id when the bill number list is shorter: for ids
                    // ["a","b","c"] and billnos ["B1","B2"], the keys are B1, B2 and c.
                    String billno = i < billnos.size() ? billnos.get(i) : id;
                    List<Map<String, Object>> processWindowRecords = WorkflowServiceHelper.getProcessWindowRecords(id);
                    if (processWindowRecords != null && !processWindowRecords.isEmpty()) {
                        // Keyed by bill number, so two ids that share a bill number keep only the
                        // later records here and in markdownMap, while markdownALL and billnoMaps
                        // keep both.
                        result.put(billno, processWindowRecords);
                        // 单据编号关联业务主键
                        Map<String, String> billObj = new HashMap<String, String>(1);
                        billObj.put(billno, id);
                        billnoMaps.add(billObj);

                        String md = toMD(billno, processWindowRecords);
                        markdownALL.append(md);
                        markdownMap.put(billno, md);
                    } else {
                        logger.warn("【WorkFlowProcessWindowRecordsAction】participants is null");
                        notExitbillnos.add(billno);
                    }
                }
                // Fires when some ids had no records or when duplicate bill numbers collapsed
                // entries.
                if (markdownMap.size() != idList.size()) {
                    logger.warn("【WorkFlowProcessWindowRecordsAction】markdownMap size is not equals idList size");
                }
            }
        } else {
            logger.info("【WorkFlowProcessWindowRecordsAction】bizId is Empty");
            result = Collections.emptyMap();
        }

        // All five outputs are written even on the empty-input paths, so callers always find every
        // key.
        params.put(RESULT_WORK_FLOW, JsonUtil.toJson(result));
        
        params.put(RESULT_WORK_FLOW_MARKDOWN_MAP, JsonUtil.toJson(markdownMap));
        params.put(RESULT_WORK_FLOW_MARKDOWN_ALL, markdownALL.toString());

        params.put(RESULT_WORK_FLOW_NOt_EXIT, JsonUtil.toJson(notExitbillnos));
        params.put(RESULT_WORK_FLOW_BILLNO_MAP, JsonUtil.toJson(billnoMaps));

        logger.info("【WorkFlowProcessWindowRecordsAction】response params :{}", JsonUtil.toJson(params));
        return params;
    }

    /**
     * 绘制 markdown 流程图
     *
     * @param billno 单据编号
     * @param processWindowRecords 流程节点记录，每个节点读取 nodeId（节点编号）、nodeName（节点名称）、
     *        assignee（参与人）、assigneeName（参与人名称）、executed（是否被指派过任务）、nextNode（下一节点）
     * @return 流程图
     */
    private String toMD(String billno, List<Map<String, Object>> processWindowRecords) {
        // Relies on a non-empty record list, which invokeAction checks before calling.
        StringBuilder markdown = new StringBuilder();
        // 流程图标题
        markdown.append(ResManager.loadKDString("单据[", "WorkFlowApprovalRecordsAction_3", "ai-gai-core", new Object[] {}))
            .append(billno).append(ResManager.loadKDString("]的流程图：", "WorkFlowApprovalRecordsAction_4", "ai-gai-core", new Object[] {}))
            .append("\n");
        markdown.append("```mermaid\n");

        StringBuilder mermaidDefinition = new StringBuilder("graph TD\n");

        // The class names match the NODE_STATUS constants, so the class lines produced by
        // buildMermaid pick up these styles.
        mermaidDefinition.append("classDef running fill:#e3f2fd,stroke:#2196f3,stroke-width:2px,color:#000,rx:10px,ry:10px\n");
        mermaidDefinition.append("classDef wait fill:#eeeeee,stroke:#9e9e9e,stroke-width:1px,color:#666,rx:10px,ry:10px\n");
        mermaidDefinition.append("classDef reject fill:#fffde7,stroke:#4caf50,stroke-width:2px,color:#000,rx:10px,ry:10px\n");
        mermaidDefinition.append("classDef approve fill:#d4edda,stroke:#4caf50,stroke-width:2px,color:#000,rx:10px,ry:10px\n\n\n");

        // Separate ordered sets keep node definitions, edges and class assignments in three
        // groups, preserve first-seen order and drop exact duplicates.
        Set<String> mermaidLines = new LinkedHashSet<>();
        Set<String> nodeInfos = new LinkedHashSet<>();
        // 节点状态与节点信息分开输出
        Set<String> nodeStatuss = new LinkedHashSet<>();

        int processSize = processWindowRecords.size();
        // 第一个节点
        Map<String, Object> startNode = processWindowRecords.get(0);
        // The start node is always drawn as if its predecessor had run, and its returned flag is
        // discarded, so the loop below also starts from true.
        buildMermaid(startNode, nodeInfos, true, nodeStatuss, mermaidLines);

        // 节点状态标识
        boolean preRunNodeStatus = true;
        // [开始..结束]之间的
        if (processSize > 2) {
            // Each middle node receives the executed flag of the node before it: with nodes A
            // (executed), B (not executed) and C, A is approve, B is running and C is wait.
            for (int j = 1; j < processSize - 1; j++) {
                Map<String, Object> node = processWindowRecords.get(j);
                preRunNodeStatus = buildMermaid(node, nodeInfos, preRunNodeStatus, nodeStatuss, mermaidLines);
            }
        }

        // 最后一个节点
        Map<String, Object> endNode = processWindowRecords.get(processSize - 1);
        // With a single record, the start and end are the same map and both calls pass true, so
        // the sets absorb the identical second output.
        buildMermaid(endNode, nodeInfos, preRunNodeStatus, nodeStatuss, mermaidLines);

        // 节点信息
        nodeInfos.forEach(nodeInfo -> mermaidDefinition.append(nodeInfo).append("\n"));
        mermaidDefinition.append("\n");
        // 线段
        mermaidLines.forEach(mermaidLine -> mermaidDefinition.append(mermaidLine).append("\n"));

        mermaidDefinition.append("\n");
        // 节点状态
        nodeStatuss.forEach(nodeStatusInfo -> mermaidDefinition.append(nodeStatusInfo).append("\n"));

        // The fence is closed with trailing blank lines so that the charts concatenated in
        // markdownALL stay apart.
        markdown.append(mermaidDefinition).append("```").append("\n\n\n");

        return markdown.toString();
    }

    /**
     * Adds one node's label, status class and outgoing edges to the shared sets, and returns
     * whether this node was executed, which becomes preRunNodeStatus for the next node.
     */
    private static boolean buildMermaid(Map<String, Object> node, Set<String> nodeInfos, boolean preRunNodeStatus, Set<String> nodeStatuss,
        Set<String> mermaidLines) {
        Object nodeId = node.get("nodeId");
        Object nodeName = node.get("nodeName");

        // 是否被指派过任务
        boolean executed = (boolean)node.get("executed");
        Object assignee = node.get("assignee");
        String assigneeName = (String)node.get("assigneeName");
        // An assignee that is null or an empty list clears the displayed name; any other value
        // keeps assigneeName as given.
        if (assignee == null) {
            assigneeName = "";
        } else if (assignee instanceof List) {
            @SuppressWarnings("unchecked")
            List<Object> assigneeList = (List<Object>)assignee;
            assigneeName = assigneeList.size() > 0 ? assigneeName : "";
        }

        String nodeStatus;
        String remark = "";
        // A node is approve if both it and its predecessor ran, running if only its predecessor
        // ran, and wait if its predecessor did not run, whatever its own flag.
        if (preRunNodeStatus) {
            if (executed) {
                nodeStatus = NODE_STATUS_APPROVE;
            } else {
                nodeStatus = NODE_STATUS_RUNNING;

                // For the running node, the localized estimated-participant prefix is replaced
                // with a plain participant prefix; replaceAll treats its first argument as a
                // regular expression.
                assigneeName = assigneeName.replaceAll(
                    ResManager.loadKDString("预估的参与人:", "WorkFlowProcessWindowRecordsAction_0", "ai-gai-core", new Object[] {}), "参与人:");
                remark = ResManager.loadKDString("<br>处理中", "WorkFlowProcessWindowRecordsAction_1", "ai-gai-core", new Object[] {});
            }
        } else {
            nodeStatus = NODE_STATUS_WAIT;
        }

        // Produces a Mermaid rectangle node: for nodeId n2, nodeName Review, assigneeName
        // "Participant: Bob" and no remark, the text is n2[Review Participant: Bob].
        nodeInfos.add(String.format("%s[%s %s%s]", nodeId, nodeName, assigneeName, remark));
        // For the same node this gives "class n2 approve", which links it to the classDef of that
        // name.
        nodeStatuss.add(String.format("class %s %s", nodeId, nodeStatus));

        // 绘制线段
        Object nextNodeObj = node.get("nextNode");
        // Set before the nextNode check so the flag is returned even for nodes with no list of
        // successors.
        preRunNodeStatus = executed;
        // A nextNode that is null or not a List means the node draws no edges.
        if (!(nextNodeObj instanceof List)) {
            return preRunNodeStatus;
        }

        @SuppressWarnings("unchecked")
        List<Object> nextNode = (List<Object>)nextNodeObj;
        if (!nextNode.isEmpty()) {
            for (Object nextNodeId : nextNode) {
                StringBuilder mermaidLine = new StringBuilder();
                // 起始节点 --> 目标节点
                mermaidLine.append(nodeId).append(" --> ").append(nextNodeId).append("\n");

                mermaidLines.add(mermaidLine.toString());
            }
        }
        return preRunNodeStatus;
    }
}
