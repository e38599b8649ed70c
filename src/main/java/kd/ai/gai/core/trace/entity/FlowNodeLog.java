/*
 * Records one flow node's run for the trace. create fills the id, the step type and the flow,
 * session and node info, and stamps the start time. The node then adds inputs, outputs and
 * metadata through the IFlowNodeLog methods, and can open child logs for sub-runs. logEnd stamps
 * the end time and the error code. The build methods turn this state into the JSON text stored
 * with the step. Children share their parent's info objects by reference, so they are not copies.
 */
package kd.ai.gai.core.trace.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.biz.IFlowNodeLog;
import kd.ai.gai.core.trace.constant.Constant;

import lombok.Getter;
import lombok.Setter;

/**
 * 任务流（参数模式）一个节点的执行日志，保存为 gai_log 的一个步骤。
 * id 按层级拼接：顶层节点为节点号，子日志为 "父id.子id"，例如循环节点 5 的第 1 轮为 "5.index_0"，
 * 该轮内节点 7 为 "5.index_0.7"。它随执行属性一起进入流程运行时文档，所以保持为普通的可序列化 bean。
 */
@Getter
@Setter
public class FlowNodeLog implements IFlowNodeLog, Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String parentId;
    private Constant.StepType stepType;
    private FlowInfo flowInfo;
    private SessionInfo sessionInfo;
    private NodeInfo nodeInfo;
    /**
     * Insertion order is kept, so the saved JSON lists values in the order they were logged.
     * Logging the same name again overwrites the earlier value.
     */
    private Map<String, Object> inputs = new LinkedHashMap<>();
    private Map<String, Object> outputs = new LinkedHashMap<>();
    private Map<String, Object> metaData = new LinkedHashMap<>();
    private long startTime;
    /**
     * 0 until logEnd
     */
    private long endTime;
    /**
     * errorCode stays null until logEnd, and isError treats null as success.
     */
    private String errorCode;
    private String errorMsg;
    /**
     * Keyed by the child id given to createChildLog, in creation order.
     */
    private Map<String, FlowNodeLog> childLogs = new LinkedHashMap<>();

    public FlowNodeLog() {
    }

    public static FlowNodeLog create(String parentId, Context context, Flow flow, Action action) {
        FlowNodeLog log = new FlowNodeLog();
        String nodeId = String.valueOf(action.getId());
        // For example, parentId "5.index_0" and action id 7 give "5.index_0.7", while a top-level
        // node with no parent gets just "7".
        log.setId(parentId == null ? nodeId : parentId + "." + nodeId);
        log.setParentId(parentId);
        log.setName(action.getName());
        log.setStepType(toStepType(action.getNodeType()));

        FlowInfo flowInfo = new FlowInfo();
        flowInfo.setFlowId(flow.getId());
        flowInfo.setDefId(flow.getDefId());
        flowInfo.setNumber(flow.getNumber());
        flowInfo.setName(flow.getName());
        log.setFlowInfo(flowInfo);

        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.setChatSessionId(context.getChatSessionId());
        sessionInfo.setUserId(context.getUserId());
        log.setSessionInfo(sessionInfo);

        NodeInfo nodeInfo = new NodeInfo();
        nodeInfo.setNodeId(action.getId());
        nodeInfo.setNodeName(action.getName());
        // A node without a type gets a null nodeType and, through toStepType, the OTHER step type.
        nodeInfo.setNodeType(action.getNodeType() == null ? null : action.getNodeType().name());
        log.setNodeInfo(nodeInfo);

        log.setStartTime(System.currentTimeMillis());
        return log;
    }

    /**
     * Step type shown for a node type; types without their own step type are OTHER.
     */
    private static Constant.StepType toStepType(ProcessNodeType nodeType) {
        if (nodeType == null) {
            return Constant.StepType.OTHER;
        }
        switch (nodeType) {
            case Start:
                return Constant.StepType.GPT_PROCESS_START;
            case End:
                return Constant.StepType.GPT_PROCESS_END;
            case Llm:
                return Constant.StepType.GPT_PROMPT;
            case PresetOption:
            // Both option node types share one step type.
            case CusOption:
                return Constant.StepType.GPT_PROCESS_ACTION;
            case Message:
                return Constant.StepType.GPT_PROCESS_MESSAGE;
            case AskUser:
                return Constant.StepType.ASK_USER;
            case Repo:
                return Constant.StepType.REPO;
            case RepoReply:
                return Constant.StepType.REPO_REPLY;
            case Loop:
                return Constant.StepType.LOOP;
            case Code:
                return Constant.StepType.CODE;
            case Parallel:
                return Constant.StepType.BATCH_PROCESS;
            case Tool:
                return Constant.StepType.TOOL;
            case RecommendQuestion:
                return Constant.StepType.RECOMMEND;
            default:
                return Constant.StepType.OTHER;
        }
    }

    @Override
    public void logInputParams(final Map<String, Object> params) {
        // A null map is ignored, and keys that are already present are overwritten.
        if (params != null) {
            inputs.putAll(params);
        }
    }

    @Override
    public void logOutputParams(final Map<String, Object> params) {
        if (params != null) {
            outputs.putAll(params);
        }
    }

    @Override
    public void logInput(final String name, final Object value) {
        inputs.put(name, value);
    }

    @Override
    public void logOutput(final String name, final Object value) {
        outputs.put(name, value);
    }

    @Override
    public void logMetaData(final String name, final Object value) {
        metaData.put(name, value);
    }

    /**
     * Closes the log now; a null result or a result without error code counts as OK.
     */
    @Override
    public void logEnd(Result result) {
        endTime = System.currentTimeMillis();
        // After logEnd, errorCode is never null. Without an error code it holds OK's code and
        // message.
        if (result != null && result.getErrorCode() != null) {
            errorCode = result.getErrorCode().getCode();
            errorMsg = result.getErrorCode().getMessage();
        } else {
            errorCode = Errors.OK.getCode();
            errorMsg = Errors.OK.getMessage();
        }
    }

    /**
     * The child shares this log's flow, session, node and step type; its id is "&lt;this id&gt;.&lt;nodeId&gt;"
     * and nodeType becomes its name. A second child with the same id replaces the first.
     */
    @Override
    public IFlowNodeLog createChildLog(String nodeId, String nodeType) {
        FlowNodeLog child = new FlowNodeLog();
        // For example, a log with id "5" and nodeId "index_0" gives the child id "5.index_0".
        child.setId(id + "." + nodeId);
        child.setParentId(id);
        child.setName(nodeType);
        child.setStepType(stepType);
        // The parent's objects are reused, so a change made through one log, such as filling
        // sessionId, is seen by the parent and all its children.
        child.setFlowInfo(flowInfo);
        child.setSessionInfo(sessionInfo);
        child.setNodeInfo(nodeInfo);
        // The child's endTime stays 0 until the child's own logEnd is called, since nothing here
        // closes it.
        child.setStartTime(System.currentTimeMillis());
        // The map is keyed by the short nodeId, not the full child id.
        childLogs.put(nodeId, child);
        return child;
    }

    /**
     * Logged inputs as JSON text
     */
    public String buildInput() {
        // DisableCircularReferenceDetect makes fastjson write a repeated object in full instead of
        // as a "$ref" reference.
        return JSON.toJSONString(inputs, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * The error message when the node failed, otherwise the logged outputs as JSON text
     */
    public String buildOutput() {
        if (isError()) {
            // A failed node yields its raw error message, which is not JSON.
            return errorMsg;
        }
        return JSON.toJSONString(outputs, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * {"process":{"number","name"},"result":{"errCode"}}, as the other flow steps are tagged
     */
    public String buildTags() {
        // new JSONObject(true) keeps insertion order, so "process" comes before "result".
        JSONObject tags = new JSONObject(true);
        if (flowInfo != null) {
            JSONObject process = new JSONObject(true);
            process.put("number", flowInfo.getNumber());
            process.put("name", flowInfo.getName());
            tags.put("process", process);
        }
        JSONObject result = new JSONObject(true);
        result.put("errCode", errorCode);
        tags.put("result", result);
        return tags.toJSONString();
    }

    /**
     * nodeName and flowId (the trace view groups flow steps by flowId), the log ids, then the
     * logged metadata such as a taskId.
     */
    public String buildMetaData() {
        JSONObject meta = new JSONObject(true);
        meta.put(Constant.NODE_NAME, name);
        if (flowInfo != null) {
            meta.put(Constant.PROCESS_FLOW_ID, flowInfo.getFlowId());
        }
        meta.put("logId", id);
        meta.put("parentLogId", parentId);
        // Logged metadata is put last, so a metadata key named like nodeName, flowId, logId or
        // parentLogId overwrites that value.
        meta.putAll(metaData);
        return JSON.toJSONString(meta, SerializerFeature.DisableCircularReferenceDetect);
    }

    private boolean isError() {
        // Both a null code and the OK code count as success.
        return errorCode != null && !Errors.OK.getCode().equals(errorCode);
    }

    @Getter
    @Setter
    public static class FlowInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private long flowId;
        private long defId;
        private long processId;
        private String number;
        private String name;
    }

    @Getter
    @Setter
    public static class SessionInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private String chatSessionId;
        /**
         * The monitor session id cached for the chat session, filled when the log is saved
         */
        private String sessionId;
        private long userId;
    }

    @Getter
    @Setter
    public static class NodeInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private int nodeId;
        private String nodeName;
        private String nodeType;
    }
}
