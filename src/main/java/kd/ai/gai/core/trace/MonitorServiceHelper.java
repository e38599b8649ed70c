/*
 * Writes trace, step and event records for the AI runtime into the gai_log entity and reads them
 * back as preview JSON. The save methods share one pattern: fill any missing session, trace or
 * step id from the LogUtil generators, look up the stored trace or step by id, build the new
 * entities against either the loaded trace object or a newly created one, and save that trace
 * object in one call. Save failures are caught and only logged, so callers still receive the
 * computed ids. queryTraceLogs groups the steps of one trace and passes each group to
 * handlerLLMNodes or handlerStepNodes to build the preview list.
 */
package kd.ai.gai.core.trace;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.trace.constant.Constant;
import kd.ai.gai.core.trace.entity.EventLog;
import kd.ai.gai.core.trace.entity.EventLogResult;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.trace.entity.StepLogResult;
import kd.ai.gai.core.trace.util.CommonUtil;
import kd.ai.gai.core.trace.util.LogUtil;
import kd.ai.gai.core.trace.util.SessionLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 监控服务类
 */
public class MonitorServiceHelper {

    /**
     * log
     */
    private static final Log logger = LogFactory.getLog(MonitorServiceHelper.class);

    /**
     * 保存TraceStep日志
     *
     * @param sessionId sessionId
     * @param traceId   traceId
     * @param logs      step步骤集合
     */
    public static void saveTraceSteps(long sessionId, long traceId, List<StepLog> logs) {
        // The lookup uses the traceId argument, not the ids carried by the StepLog entries, so
        // every entry in logs is stored under the trace found or created here. Any exception from
        // the lookup, the entity building or the save is caught below and only logged.
        logger.info("sessionId:{},traceId:{}", sessionId, traceId);
        try {
            // 根据Trace查StepLog
            QFilter filter = new QFilter("traceid", "=", traceId);
            QFilter[] filters = new QFilter[]{filter};
            // loadSingle returns null when no gai_log row has this traceid, which picks the create
            // branch below.
            DynamicObject traceObject = BusinessDataServiceHelper.loadSingle("gai_log", filters);
            if (traceObject == null) {
                logger.info("trace is not exist,traceId({})", traceId);
                // trace不存在
                StepLog traceLog = logs.get(0);
                // Model names for the new trace header are collected from the whole batch, not
                // only from the first entry.
                Map<String, String> models = findTraceModel(logs);
                logger.info("models:{}", models);
                DynamicObject trace = LogUtil.createTraceEntity(traceLog, models);
                // Every entry gets a freshly generated step id, so sending the same batch twice
                // stores its steps twice.
                for (StepLog log : logs) {
                    long stepId = LogUtil.genStepId();
                    LogUtil.createStepEntityByStep(trace, log, stepId);
                }
                // 保存
                SaveServiceHelper.save(new DynamicObject[] {trace});
            } else {
                logger.info("trace is exist,create step,traceId({})", traceId);
                // trace存在，added step下
                for (StepLog log : logs) {
                    long stepId = LogUtil.genStepId();
                    LogUtil.createStepEntityByStep(traceObject, log, stepId);
                }
                // 保存
                SaveServiceHelper.save(new DynamicObject[] {traceObject});
            }
        } catch (Exception e) {
            logger.error(String.format("save step log error : %s", CommonUtil.getStackTrace(e)));
        }
    }

    /**
     * 从单个TraceStep里面获取保存的模型
     *
     * @param logs step
     * @return 模型Map
     */
    private static Map<String, String> findTraceModel(List<StepLog> logs) {
        // Both keys are always returned: a batch without a retriever or prompt step leaves that
        // model as an empty string, and a null or empty list returns both empty.
        String vector = "";
        String llm = "";
        Map<String, String> models = new HashMap<>(0);
        if (logs == null || logs.isEmpty()) {
            models.put("vectormodel", vector);
            models.put("generationmodel", llm);
            return models;
        }
        // Step types are compared case-insensitively, and when several steps share a type the
        // later one wins, e.g. two retriever steps naming m1 then m2 give vectormodel=m2.
        for (StepLog log : logs) {
            final String stepType = log.getStepType();
            if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_VECTOR_RETRIEVER.getType())) {
                vector = log.getModelName();
            }
            if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_PROMPT.getType())) {
                llm = log.getModelName();
            }
        }
        models.put("vectormodel", vector);
        models.put("generationmodel", llm);
        return models;
    }

    /**
     * 保存自定义Step日志
     *
     * @param log 日志实体
     * @return 结果结构体
     */
    public static StepLogResult saveStepLog(StepLog log) {
        // The whole StepLog is logged as JSON before any id is filled in, so this line shows the
        // ids exactly as the caller sent them.
        logger.info(String.format("保存Step日志参数 : %s", JSONObject.toJSONString(log)));
        logger.info("save step db origin sessionId({}),traceId({})", log.getSessionId(), log.getTraceId());
        // A null or zero id is replaced by a generated one; e.g. sessionId=0 and traceId=42 keep
        // trace 42 with a new session id. The step id is always generated, so each call adds a new
        // step.
        long sessionId = (log.getSessionId() == null || log.getSessionId() == 0) ? LogUtil.genSessionId() : log.getSessionId();
        long traceId = (log.getTraceId() == null || log.getTraceId() == 0) ? LogUtil.genTraceId() : log.getTraceId();
        long stepId = LogUtil.genStepId();
        logger.info("save step db final sessionId({}),traceId({}),stepId({})", sessionId, traceId, stepId);
        // The result is built from the final ids before any database work, so it is returned
        // unchanged even if the save below fails.
        StepLogResult result = new StepLogResult(sessionId, traceId, stepId);
        // The final ids are written back into the caller's StepLog, so the entity builders below
        // receive them and the caller's object is changed as a side effect.
        log.setSessionId(sessionId);
        log.setTraceId(traceId);

        try {
            // 根据Trace查StepLog
            QFilter filter = new QFilter("traceid", "=", traceId);
            QFilter[] filters = new QFilter[]{filter};
            DynamicObject traceObject = BusinessDataServiceHelper.loadSingle("gai_log", filters);
            // When no trace matches, a new trace is built from this single step log, the step is
            // created on it, and both go to the database in one save.
            if (traceObject == null) {
                logger.info("trace is not exist,traceId({})", traceId);
                // trace不存在
                logger.info("trace input :{},models:{}", log.getStepInput(), log.getModelName());
                DynamicObject trace = LogUtil.createTraceEntity(log);
                LogUtil.createStepEntityByStep(trace, log, stepId);
                // 保存
                SaveServiceHelper.save(new DynamicObject[] {trace});
            } else {
                logger.info("trace is exist,create step,traceId({}),stepId({})", traceId, stepId);
                // trace存在，added step下
                LogUtil.createStepEntityByStep(traceObject, log, stepId);
                // 保存
                SaveServiceHelper.save(new DynamicObject[] {traceObject});
            }
        } catch (Exception e) {
            logger.error(String.format("save step log error : %s", CommonUtil.getStackTrace(e)));
        }
        logger.info(String.format("save step log return : %s", JSONObject.toJSONString(result)));
        return result;
    }

    /**
     * 保存Step日志
     *
     * @param log Agent单步日志
     */
    public static StepLogResult saveAgentStepLog(StepLog log) {
        // Follows the same flow as saveStepLog, without its extra log line of trace input and
        // model name.
        logger.info(String.format("保存Step日志参数 : %s", JSONObject.toJSONString(log)));
        logger.info("save step db origin sessionId({}),traceId({})", log.getSessionId(), log.getTraceId());
        // A null or 0 id counts as absent, as in saveStepLog.
        long sessionId = (log.getSessionId() == null || log.getSessionId() == 0) ? LogUtil.genSessionId() : log.getSessionId();
        long traceId = (log.getTraceId() == null || log.getTraceId() == 0) ? LogUtil.genTraceId() : log.getTraceId();
        long stepId = LogUtil.genStepId();
        logger.info("save step db final sessionId({}),traceId({}),stepId({})", sessionId, traceId, stepId);
        StepLogResult result = new StepLogResult(sessionId, traceId, stepId);
        log.setSessionId(sessionId);
        log.setTraceId(traceId);

        try {
            // 根据Trace查StepLog
            QFilter filter = new QFilter("traceid", "=", traceId);
            QFilter[] filters = new QFilter[]{filter};
            DynamicObject traceObject = BusinessDataServiceHelper.loadSingle("gai_log", filters);
            if (traceObject == null) {
                logger.info("trace is not exist,traceId({})", traceId);
                // trace不存在
                DynamicObject trace = LogUtil.createTraceEntity(log);
                LogUtil.createStepEntityByStep(trace, log, stepId);
                // 保存
                SaveServiceHelper.save(new DynamicObject[] {trace});
            } else {
                logger.info("trace is exist,create step,traceId({}),stepId({})", traceId, stepId);
                // trace存在，added step下
                LogUtil.createStepEntityByStep(traceObject, log, stepId);
                // 保存
                SaveServiceHelper.save(new DynamicObject[] {traceObject});
            }
        } catch (Exception e) {
            logger.error(String.format("save step log error : %s", CommonUtil.getStackTrace(e)));
        }
        logger.info(String.format("save step log return : %s", JSONObject.toJSONString(result)));
        return result;
    }

    /**
     * 保存Event日志
     *
     * @param log Event日志
     */
    public static EventLogResult saveEventLog(EventLog log) {
        // Picks where the event goes in order of preference: an existing step receives the event;
        // else an existing trace receives a new step plus the event; else a new trace, step and
        // event are created together.
        logger.info(String.format("保存Event日志参数 : %s", JSONObject.toJSONString(log)));
        long sessionId = (log.getSessionId() == null || log.getSessionId() == 0) ? LogUtil.genSessionId() : log.getSessionId();
        long traceId = (log.getTraceId() == null || log.getTraceId() == 0) ? LogUtil.genTraceId() : log.getTraceId();
        // The event id is always generated; step and trace ids are generated only when absent, and
        // these resolved values are what the result reports.
        long stepId = (log.getStepId() == null || log.getStepId() == 0) ? LogUtil.genStepId() : log.getStepId();
        long eventId = LogUtil.genEventId();

        try {
            // Only the session id is written back before the lookups; trace and step ids stay as
            // supplied so the checks below can still tell whether the caller gave them.
            log.setSessionId(sessionId);
            // 没有stepId则生成，有stepId则校验是否存在
            DynamicObject dbStepEntity = null;
            DynamicObject dbStepTraceEntity = null;
            Boolean existStep;
            if (log.getStepId() == null || log.getStepId() == 0) {
                existStep = Boolean.FALSE;
            } else {
                // LogUtil returns the stored step together with its owning trace; when the step
                // exists the trace, not the step, is what gets saved.
                Map<String, DynamicObject> map = LogUtil.getExistStepEntity(log.getStepId());
                dbStepTraceEntity = map.get("trace");
                dbStepEntity = map.get("step");
                // A supplied stepId with no stored step counts as absent, yet its value stays in
                // stepId and becomes the id of the step created in the later branches.
                existStep = (dbStepEntity == null) ? Boolean.FALSE : Boolean.TRUE;
            }

            // 没有traceId则生成，有traceId则校验是否存在
            DynamicObject dbTraceEntity = null;
            Boolean existTrace;
            if (log.getTraceId() == null || log.getTraceId() == 0) {
                existTrace = Boolean.FALSE;
            } else {
                // A supplied traceId that is not stored counts as absent and sends the call to the
                // branch that builds a new trace.
                dbTraceEntity = LogUtil.getExistTraceEntity(log.getTraceId());
                existTrace = (dbTraceEntity == null) ? Boolean.FALSE : Boolean.TRUE;
            }

            // Step existence is tested first, so when both ids are given and the step exists, the
            // trace lookup result is not used.
            if (existStep) {
                // 事件入库
                LogUtil.createEventEntity(dbStepEntity, log, eventId);
                SaveServiceHelper.save(new DynamicObject[] {dbStepTraceEntity});
            } else if (existTrace) {
                // 步骤入库下的事件入库
                log.setStepId(stepId);
                LogUtil.createStepAndEventEntity(dbTraceEntity, log, eventId);
                SaveServiceHelper.save(new DynamicObject[] {dbTraceEntity});
            } else {
                // traceId is either the caller's unmatched id or a generated one; e.g. traceId=7
                // not stored and no stepId means the log carries traceId=7 and a generated step id
                // into createTraceEntity.
                log.setTraceId(traceId);
                log.setStepId(stepId);
                // 追踪入库下的步骤和事件入库
                DynamicObject trace = LogUtil.createTraceEntity(log);
                LogUtil.createStepAndEventEntity(trace, log, eventId);
                SaveServiceHelper.save(new DynamicObject[] {trace});
            }
        } catch (Exception e) {
            logger.error(String.format("save event log error : %s", CommonUtil.getStackTrace(e)));
        }

        // The result is built after the try block, so the ids are returned even when saving failed
        // and only the error log records it.
        EventLogResult result = new EventLogResult(sessionId, traceId, stepId, eventId);
        logger.info(String.format("save event log return : %s", JSONObject.toJSONString(result)));
        return result;
    }

    /**
     * 保存Agent单步中的event日志
     *
     * @param log Event日志
     */
    public static EventLogResult saveAgentEventLog(EventLog log) {
        // Same id resolution and the same three save branches as saveEventLog, used for events
        // inside an agent step.
        logger.info(String.format("保存Event日志参数 : %s", JSONObject.toJSONString(log)));
        long sessionId = (log.getSessionId() == null || log.getSessionId() == 0) ? LogUtil.genSessionId() : log.getSessionId();
        long traceId = (log.getTraceId() == null || log.getTraceId() == 0) ? LogUtil.genTraceId() : log.getTraceId();
        long stepId = (log.getStepId() == null || log.getStepId() == 0) ? LogUtil.genStepId() : log.getStepId();
        long eventId = LogUtil.genEventId();

        try {
            log.setSessionId(sessionId);
            // 没有stepId则生成，有stepId则校验是否存在
            DynamicObject dbStepEntity = null;
            DynamicObject dbStepTraceEntity = null;
            Boolean existStep;
            if (log.getStepId() == null || log.getStepId() == 0) {
                existStep = Boolean.FALSE;
            } else {
                Map<String, DynamicObject> map = LogUtil.getExistStepEntity(log.getStepId());
                dbStepTraceEntity = map.get("trace");
                dbStepEntity = map.get("step");
                existStep = (dbStepEntity == null) ? Boolean.FALSE : Boolean.TRUE;
            }

            // 没有traceId则生成，有traceId则校验是否存在
            DynamicObject dbTraceEntity = null;
            Boolean existTrace;
            if (log.getTraceId() == null || log.getTraceId() == 0) {
                existTrace = Boolean.FALSE;
            } else {
                dbTraceEntity = LogUtil.getExistTraceEntity(log.getTraceId());
                existTrace = (dbTraceEntity == null) ? Boolean.FALSE : Boolean.TRUE;
            }

            if (existStep) {
                // 事件入库
                LogUtil.createEventEntity(dbStepEntity, log, eventId);
                SaveServiceHelper.save(new DynamicObject[] {dbStepTraceEntity});
            } else if (existTrace) {
                // 步骤入库下的事件入库
                log.setStepId(stepId);
                LogUtil.createStepAndEventEntity(dbTraceEntity, log, eventId);
                SaveServiceHelper.save(new DynamicObject[] {dbTraceEntity});
            } else {
                log.setTraceId(traceId);
                log.setStepId(stepId);
                // 追踪入库下的步骤和事件入库
                DynamicObject trace = LogUtil.createTraceEntity(log);
                LogUtil.createStepAndEventEntity(trace, log, eventId);
                // 保存
                SaveServiceHelper.save(new DynamicObject[] {trace});
            }
        } catch (Exception e) {
            logger.error(String.format("save event log error : %s", CommonUtil.getStackTrace(e)));
        }

        EventLogResult result = new EventLogResult(sessionId, traceId, stepId, eventId);
        logger.info(String.format("save event log return : %s", JSONObject.toJSONString(result)));
        return result;
    }

    /**
     * 根据traceId查询轨迹
     *
     * @param traceId 追踪ID
     * @return 轨迹
     */
    public static JSONObject queryTraceLogs(long traceId) {
        // Returns an empty JSON object when the trace is not found; otherwise traceid is sent as a
        // string and list holds the preview entries.
        logger.info("Agent日志预览，traceId:{}", traceId);
        JSONObject trace = SessionLogUtil.querySingleTraceDetail(traceId);
        JSONObject data = new JSONObject();
        if (trace != null) {
            data.put("traceid", String.valueOf(trace.getLong("traceid")));
            JSONArray steps = new JSONArray();
            data.put("list", steps);

            // A trace without steps yields traceid with an empty list.
            JSONArray stepArray = trace.getJSONArray("steps");
            if (stepArray != null && !stepArray.isEmpty()) {
                /*
                 * 针对相同的stepTaskId,需要单独组装
                 * {"step_1", [startStep, input_step1, input_step2, input_step3, input_step4, endStep]}
                 * {"step_2", [startStep, input_step1, input_step2, input_step3, input_step4, endStep]}
                 */
                Map<String, List<JSONObject>> stepMaps = new LinkedHashMap<>();
                // Groups keep the order in which their first step appears, since the map is a
                // LinkedHashMap.
                String stepKey = null;
                for (int j = 0; j < stepArray.size(); j++) {
                    JSONObject step = stepArray.getJSONObject(j);
                    String stepType = step.getString("steptype");
                    String metadata = step.getString("metadata_tag");
                    // metadata_tag is an optional JSON string; an empty value becomes an empty
                    // object so the key lookups below return null instead of failing.
                    JSONObject metadataJo = StringUtils.isEmpty(metadata) ? new JSONObject() : JSONObject.parseObject(metadata);

                    // Tool steps are renamed for display: with TOOL's display name N and metadata
                    // toolName "search" the title becomes "N(search)"; without toolName the stored
                    // steptype_name goes inside the parentheses.
                    if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.TOOL.getType())) {
                        // 工具节点，展示工具名称
                        String name = metadataJo.getString("toolName");
                        String toolName = StringUtils.isEmpty(name) ? step.getString("steptype_name") : name;
                        step.put("steptype_name", String.format("%s(%s)", Constant.StepType.TOOL.getName(), toolName));
                    }

                    // LLM steps group by taskId and process steps by flowId; a missing id formats
                    // as "null", so all such steps share one LLM_null or PROCESS_null group. Other
                    // steps key on their own stepid and normally stay alone.
                    if (Constant.StepType.isLLMStep(stepType)) {
                        stepKey = String.format("LLM_%s", metadataJo.getString("taskId"));
                    } else if (Constant.StepType.isProcessStep(stepType)) {
                        stepKey = String.format("PROCESS_%s", metadataJo.getString("flowId"));
                    } else {
                        stepKey = String.format("OTHER_%s", step.get("stepid"));
                    }

                    if (!stepMaps.containsKey(stepKey)) {
                        List<JSONObject> taskSteps = new ArrayList<>();
                        taskSteps.add(step);
                        stepMaps.put(stepKey, taskSteps);
                    } else {
                        stepMaps.get(stepKey).add(step);
                    }
                }

                for (Map.Entry<String, List<JSONObject>> entry : stepMaps.entrySet()) {
                    String stepTaskId = entry.getKey();
                    List<JSONObject> taskSteps = entry.getValue();
                    // Only LLM groups are merged into one preview entry; process and other groups
                    // still expand to one entry per step, so for them grouping only moves
                    // same-flow steps next to the first one.
                    if (stepTaskId.startsWith("LLM")) {
                        JSONObject stepData = handlerLLMNodes(taskSteps);
                        steps.add(stepData);
                    } else if (stepTaskId.startsWith("PROCESS")) {
                        JSONArray stepsArray = handlerStepNodes(taskSteps);
                        steps.addAll(stepsArray);
                    } else {
                        JSONArray stepsArray = handlerStepNodes(taskSteps);
                        steps.addAll(stepsArray);
                    }
                }
            }
        }
        logger.info("Agent日志预览，返回data:{}", JSONObject.toJSONString(data));
        return data;
    }

    /**
     * LLM节点，数据拼装
     *
     * @param taskSteps taskId相同的数据集合
     * @return LLM节点数据
     */
    private static JSONObject handlerLLMNodes(List<JSONObject> taskSteps) {
        // Merges all steps of one LLM task into a single preview entry titled with the LLM step
        // name and carrying four logs: input, output, thought and conversation.
        JSONObject stepData = new JSONObject();
        LinkedList<String> inputs = new LinkedList<>();
        LinkedList<String> outputs = new LinkedList<>();
        JSONObject traceInputObj = new JSONObject();
        traceInputObj.put("role", "input");
        JSONObject traceOutputObj = new JSONObject();
        traceOutputObj.put("role", "output");
        JSONObject thoughtObj = new JSONObject();
        thoughtObj.put("role", "thought");
        JSONObject conversationObj = new JSONObject();
        conversationObj.put("role", "conversation");

        stepData.put("title", Constant.StepType.LLM.getName());
        for (int k = 0; k < taskSteps.size(); k++) {
            JSONObject step = taskSteps.get(k);
            String stepType = step.getString("steptype");
            // Only the vector retrieval step sets stepId and date; a group without such a step has
            // neither key.
            if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_VECTOR_RETRIEVER.getType())) {
                // 使用向量检索的stepId
                stepData.put("stepId", String.valueOf(step.get("stepid")));
                Date date = step.getDate("step_createtime");
                String dateTime = DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss");
                stepData.put("date", dateTime);
            }

            // Every step adds to inputs and outputs, but only the first input and the last output
            // are used below, e.g. steps [retrieve, prompt, generate] show retrieve's input and
            // generate's output.
            String input = step.getString("stepinput");
            String output = step.getString("stepoutput");
            inputs.add(input);
            outputs.add(output);
            // Thought and conversation come from the generation step; with several, the last one
            // overwrites, and with none these entries hold only their role.
            if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_GENERATION.getType())) {
                thoughtObj.put("content", step.getString("thought_tag"));
                conversationObj.put("content", step.getString("conversation_tag"));
            }
        }
        // The list is never empty here, because queryTraceLogs creates each group with its first
        // step before calling this method.
        traceInputObj.put("content", inputs.get(0));
        traceOutputObj.put("content", outputs.get(outputs.size() - 1));

        JSONArray logs = new JSONArray();
        logs.add(traceInputObj);
        logs.add(traceOutputObj);
        logs.add(thoughtObj);
        logs.add(conversationObj);
        stepData.put("logs", logs);
        return stepData;
    }

    /**
     * 组织Step节点的数据
     *
     * @param taskSteps taskId一样的Step节点数据
     */
    private static JSONArray handlerStepNodes(List<JSONObject> taskSteps) {
        // Turns each step into its own preview entry with the same four-role log layout as
        // handlerLLMNodes, taking title, id and creation time from that step alone.
        JSONArray steps = new JSONArray();
        for (int k = 0; k < taskSteps.size(); k++) {
            JSONObject step = taskSteps.get(k);
            JSONObject stepData = new JSONObject();
            stepData.put("title", step.getString("steptype_name"));
            // stepid is sent as a string, matching how queryTraceLogs sends traceid.
            stepData.put("stepId", String.valueOf(step.get("stepid")));
            Date date = step.getDate("step_createtime");
            String dateTime = DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss");
            stepData.put("date", dateTime);

            JSONObject traceInputObj = new JSONObject();
            traceInputObj.put("role", "input");
            JSONObject traceOutputObj = new JSONObject();
            traceOutputObj.put("role", "output");
            JSONObject thoughtObj = new JSONObject();
            thoughtObj.put("role", "thought");
            JSONObject conversationObj = new JSONObject();
            conversationObj.put("role", "conversation");

            traceInputObj.put("content", step.getString("stepinput"));
            traceOutputObj.put("content", step.getString("stepoutput"));
            thoughtObj.put("content", step.getString("thought_tag"));
            conversationObj.put("content", step.getString("conversation_tag"));

            JSONArray logs = new JSONArray();
            logs.add(traceInputObj);
            logs.add(traceOutputObj);
            logs.add(thoughtObj);
            logs.add(conversationObj);
            stepData.put("logs", logs);
            steps.add(stepData);
        }
        return steps;
    }

    /**
     * 根据ChatSessionId查询会话轨迹
     *
     * @param chatSessionId 会话轨迹
     */
    public static JSONObject queryStepLogsByChatSessionId(String chatSessionId) {
        // Filters the logs by chat session id and leaves the shape of the result to
        // SessionLogUtil.queryLogs.
        QFilter chatSessionFilter = new QFilter("chatsessionid", "=", chatSessionId);
        List<QFilter> filters = new ArrayList<>();
        filters.add(chatSessionFilter);
        return SessionLogUtil.queryLogs(filters.toArray(new QFilter[0]));
    }

    /**
     * 根据SessionId查询会话轨迹
     *
     * @param sessionId 轨迹
     */
    public static JSONObject queryStepLogsBySessionId(long sessionId) {
        // Same query as queryStepLogsByChatSessionId, filtered on the numeric sessionid instead.
        QFilter sessionFilter = new QFilter("sessionid", "=", sessionId);
        QFilter[] filters = new QFilter[] {sessionFilter};
        return SessionLogUtil.queryLogs(filters);
    }
}
