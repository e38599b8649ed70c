/*
 * Builds and looks up "gai_log" records, which form a three-level structure: a trace header, step
 * rows in its "entryentity" collection, and event rows in each step's "subentryentity" collection.
 * The create methods only fill objects in memory, and nothing in this class saves them. A caller
 * creates the trace first and then adds steps to it. Events go under the step row that
 * createStepEntityByEvent returns. The lookup methods reload saved traces by trace id or by step
 * id, and every id generator delegates to ID.genLongId.
 */
package kd.ai.gai.core.trace.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.trace.constant.Constant;
import kd.ai.gai.core.trace.entity.BaseLog;
import kd.ai.gai.core.trace.entity.EventLog;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 日志工具类
 */
public class LogUtil {

    /**
     * Shared by the class, but only the two createTraceEntity overloads and createStepEntityByStep
     * log their input, serialized as JSON.
     */
    private final static Log logger = LogFactory.getLog(LogUtil.class);

    /**
     * 创建轨迹实体
     * @param log 基础日志信息
     * @return 轨迹实体
     */
    public static DynamicObject createTraceEntity(BaseLog log) {
        logger.info("create trace entity params:{}", JSONObject.toJSONString(log));
        // newDynamicObject gives a blank header with no step rows, and the rest of the method
        // fills it field by field.
        DynamicObject trace = BusinessDataServiceHelper.newDynamicObject("gai_log");
        // 设置基本信息
        trace.set("chatsessionid", log.getChatSessionId());
        trace.set("sessionid", log.getSessionId());
        trace.set("traceid", log.getTraceId());
        // The raw user id is stored even when it is null or 0, so userid can differ from creator,
        // which falls back to the current user below.
        trace.set("userid", log.getUserId());
        trace.set("cloudid", log.getCloudId());
        trace.set("appid", log.getAppId());

        // 生成时间戳
        LocalDateTime now = LocalDateTime.now();

        // 格式化为 yyyyMMddHHmmssSSS 格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
        // The pattern gives 17 digits: four for the year, then two each for month, day, hour,
        // minute and second, then three for milliseconds. Two traces built in the same millisecond
        // therefore share a number and name.
        String currentDateTime = now.format(formatter);

        trace.set("number", String.format("TRACE-%s", currentDateTime));
        trace.set("name", String.format("TRACE-%s", currentDateTime));

        // 设置默认值
        trace.set("status", Constant.BillStatus.AUDIT.getStatus());
        // Status and enable always take these constant values, whatever the log holds.
        trace.set("enable", Constant.Enable.ENABLE.getEnable());

        // 添加创建人信息
        if (log.getUserId() == null) {
            trace.set("creator", UserServiceHelper.getCurrentUserId());
        } else {
            // The null check must come first, because unboxing a null Long into long uid would
            // throw NullPointerException.
            long uid = log.getUserId();
            if (uid == 0) {
                trace.set("creator", UserServiceHelper.getCurrentUserId());
            } else {
                trace.set("creator", uid);
            }
        }

        // A missing create time falls back to the moment the entity is built.
        trace.set("createtime", log.getCreateTime() != null ? log.getCreateTime() : new Date());
        // The use, create and owning org all take the main org of the creator's user id.
        long useOrg = UserServiceHelper.getUserMainOrgId(log.getUserId() == null || log.getUserId() == 0
                ? UserServiceHelper.getCurrentUserId() : log.getUserId());
        trace.set("useorg", useOrg);
        trace.set("createorg", useOrg);
        trace.set("org", useOrg);

        // 设置链路信息
        trace.set("monitortraceid", log.getMonitorTraceId());

        // 设置助理、智能体、提示词、流程信息
        trace.set("assistant", log.getAssistantId());
        trace.set("agent", log.getAgentId());
        trace.set("prompt", log.getPromptId());
        trace.set("process", log.getGptProcessId());

        // The trace is returned unsaved and has no step rows yet.
        return trace;

    }

    /**
     * 创建轨迹实体
     * 
     * @param log    基础日志信息
     * @param models 模型信息
     * @return 轨迹实体
     */
    public static DynamicObject createTraceEntity(BaseLog log, Map<String, String> models) {
        // Fills the same header fields as the single-argument overload, then adds the two model
        // names from models.
        logger.info("create trace entity params:{}", JSONObject.toJSONString(log));
        DynamicObject trace = BusinessDataServiceHelper.newDynamicObject("gai_log");
        // 设置基本信息
        trace.set("chatsessionid", log.getChatSessionId());
        trace.set("sessionid", log.getSessionId());
        trace.set("traceid", log.getTraceId());
        trace.set("userid", log.getUserId());
        trace.set("cloudid", log.getCloudId());
        trace.set("appid", log.getAppId());

        // 生成时间戳
        LocalDateTime now = LocalDateTime.now();

        // 格式化为 yyyyMMddHHmmssSSS 格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
        String currentDateTime = now.format(formatter);

        trace.set("number", String.format("TRACE-%s", currentDateTime));
        trace.set("name", String.format("TRACE-%s", currentDateTime));

        // 设置默认值
        trace.set("status", Constant.BillStatus.AUDIT.getStatus());
        trace.set("enable", Constant.Enable.ENABLE.getEnable());

        // 添加创建人信息
        if (log.getUserId() == null) {
            trace.set("creator", UserServiceHelper.getCurrentUserId());
        } else {
            long uid = log.getUserId();
            if (uid == 0) {
                trace.set("creator", UserServiceHelper.getCurrentUserId());
            } else {
                trace.set("creator", uid);
            }
        }

        trace.set("createtime", log.getCreateTime() != null ? log.getCreateTime() : new Date());
        long useOrg = UserServiceHelper.getUserMainOrgId(log.getUserId() == null || log.getUserId() == 0
                ? UserServiceHelper.getCurrentUserId() : log.getUserId());
        trace.set("useorg", useOrg);
        trace.set("createorg", useOrg);
        trace.set("org", useOrg);

        // 设置链路信息
        trace.set("monitortraceid", log.getMonitorTraceId());

        // 设置助理、智能体、提示词、流程信息
        trace.set("assistant", log.getAssistantId());
        trace.set("agent", log.getAgentId());
        trace.set("prompt", log.getPromptId());
        trace.set("process", log.getGptProcessId());

        // 设置模型信息
        String vectorModel = models.get("vectormodel");
        String generationModel = models.get("generationmodel");

        // A missing key stores null in its field, while a null models map throws
        // NullPointerException at the get calls above, before either field is set.
        trace.set("vectormodel", vectorModel);
        trace.set("generationmodel", generationModel);
        return trace;

    }

    /**
     * 创建步骤实体
     * @param trace  轨迹实体
     * @param log    步骤日志信息
     * @param stepId 步骤ID
     */
    public static void createStepEntityByStep(DynamicObject trace, StepLog log, Long stepId) {
        logger.info("create step entity params:{},stepId:{}", JSONObject.toJSONString(log), stepId);
        DynamicObjectCollection collection = trace.getDynamicObjectCollection("entryentity");
        // addNew appends the row to the trace's own collection, so the step is attached without a
        // return value. Nothing checks for duplicates, so two calls with the same stepId give two
        // rows.
        DynamicObject step = collection.addNew();
        // 设置步骤基本信息
        step.set("step_traceid", trace.getLong("traceid"));
        step.set("stepid", stepId);
        step.set("steptype", log.getStepType());
        step.set("parentstepid", log.getParentStepId());

        // 设置步骤输入输出
        step.set("stepinput", "步骤输入");
        // Each content pair follows one pattern: the plain field holds a fixed label and the _tag
        // field holds the real content. Input, output, metadata, thought and conversation all work
        // this way.
        step.set("stepinput_tag", log.getStepInput());

        step.set("stepoutput_tag", log.getStepOutput());
        step.set("stepoutput", "步骤输出");
        step.set("gptprocessid", log.getGptProcessId());
        step.set("gptprocessnodeid", log.getGptProcessNodeId());
        step.set("modelname", log.getModelName());
        step.set("tags", log.getTags());
        step.set("metadata", "元数据");
        step.set("metadata_tag", log.getMetadata());

        // 设置步骤时间和令牌
        step.set("totaltoken", log.getTotalToken());

        // Missing begin or finish times are stored as the current time.
        step.set("stepbegintime",
                log.getStepBeginTime() == null ? new Date() : log.getStepBeginTime());
        step.set("stepfinishtime",
                log.getStepFinishTime() == null ? new Date() : log.getStepFinishTime());
        // The raw, possibly null times are passed on, and parseLatency fills in its own current
        // time for any that are missing.
        step.set("latency",
                parseLatency(log.getStepBeginTime(), log.getStepFinishTime(), log.getLatency()));
        step.set("step_createtime",
                log.getCreateTime() == null ? new Date() : log.getCreateTime());

        step.set("thought", "thought");
        step.set("thought_tag", log.getThought());

        step.set("conversation", "conversation");
        step.set("conversation_tag", log.getConversationRecords());
        step.set("errorcode", log.getErrorCode());
        step.set("firsttokentime", log.getFirstTokenTime());

    }

    /**
     * 计算步骤耗时
     * 
     * @param stepBeginTime  步骤开始时间
     * @param stepFinishTime 步骤结束时间
     * @param latency        耗时
     * @return 耗时
     */
    private static BigDecimal parseLatency(Date stepBeginTime, Date stepFinishTime, BigDecimal latency) {
        // A given latency wins only if it is non-null and non-zero. compareTo is used so that
        // values like 0.00 also count as zero, which equals would not do.
        if (latency != null && BigDecimal.ZERO.compareTo(latency) != 0) {
            return latency;
        }
        // 计算步骤耗时
        Date nowDate = new Date();
        // With both times missing, each becomes the same nowDate and the result is 0.
        if (stepBeginTime == null) {
            stepBeginTime = nowDate;
        }
        if (stepFinishTime == null) {
            stepFinishTime = nowDate;
        }

        // 计算步骤耗时
        long time = stepFinishTime.getTime() - stepBeginTime.getTime();
        BigDecimal timeCost = new BigDecimal(time);
        return timeCost;
    }

    /**
     * Adds a step row built from an event log, with the step id taken from the log. Unlike
     * createStepEntityByStep, it sets no parent step, input, output, begin/finish times or
     * latency. It returns the row so events can be nested under it.
     */
    public static DynamicObject createStepEntityByEvent(DynamicObject trace, EventLog log) {
        DynamicObjectCollection collection = trace.getDynamicObjectCollection("entryentity");
        DynamicObject step = collection.addNew();
        // 设置步骤基本信息
        step.set("step_traceid", trace.getLong("traceid"));
        step.set("stepid", log.getStepId());
        step.set("steptype", log.getStepType());
        step.set("gptprocessid", log.getGptProcessId());
        step.set("gptprocessnodeid", log.getGptProcessNodeId());
        step.set("modelname", log.getModelName());
        step.set("tags", log.getTags());
        step.set("metadata", "元数据");
        step.set("metadata_tag", log.getMetadata());

        // 设置步骤时间和令牌
        step.set("totaltoken", log.getTotalToken());
        // Creation time is always the current time, and no log value is used for it.
        step.set("step_createtime", new Date());
        return step;
    }

    /**
     * Appends one event row under the given step, so the step must already carry its stepid,
     * because event_stepid is copied from it.
     */
    public static void createEventEntity(DynamicObject step, EventLog log, Long eventId) {
        DynamicObjectCollection collection = step.getDynamicObjectCollection("subentryentity");
        DynamicObject event = collection.addNew();
        event.set("event_stepid", step.getLong("stepid"));
        event.set("event_eventinput_tag", log.getEventInput());
        event.set("event_eventoutput_tag", log.getEventOutput());
        event.set("event_eventinput", "事件输入");
        event.set("event_eventoutput", "事件输出");
        event.set("event_eventid", eventId);
        event.set("event_eventname", log.getEventName());
        event.set("event_steptype", log.getStepType());
        event.set("event_gptprocessid", log.getGptProcessId());
        event.set("event_gptprocessnodeid", log.getGptProcessNodeId());
        event.set("event_modelname", log.getModelName());
        event.set("event_tags", log.getTags());
        event.set("event_metadata_tag", log.getMetadata());
        event.set("event_metadata", "元数据");
        event.set("event_totaltoken", log.getTotalToken());
        // The event time is stored as given and may be null, while only the create time is filled
        // with the current time.
        event.set("event_eventtime", log.getEventTime());
        event.set("event_createtime", new Date());
    }

    /**
     * 创建步骤和事件实体
     *
     * @param trace   轨迹实体
     * @param log     事件日志信息
     * @param eventId 事件ID
     */
    public static void createStepAndEventEntity(DynamicObject trace, EventLog log, long eventId) {
        // 创建步骤实体
        DynamicObject step = createStepEntityByEvent(trace, log);
        // 创建事件实体
        createEventEntity(step, log, eventId);
    }

    /**
     * 获取已存在的步骤实体
     *
     * @param stepId 步骤ID
     * @return 步骤实体
     */
    public static Map<String, DynamicObject> getExistStepEntity(long stepId) {
        // The filter matches on the step-id field inside the step entries, so any trace holding
        // that step is loaded.
        QFilter stepFilter = new QFilter(Constant.Trace.ENTRYENTITY_STEP_ID, "=", stepId);
        QFilter[] stepFilters = new QFilter[] { stepFilter };
        // Only the header id and the step-id field are requested, which keeps this first query
        // light.
        String fields = StringUtils.join(Arrays.asList(new String[] { "id", Constant.Trace.ENTRYENTITY_STEP_ID }), ",");
        // 查询包含该步骤的轨迹
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("gai_log", fields,
                stepFilters);

        // The matches are confirmed by scanning each loaded trace's rows. break leaves only the
        // inner loop, so if several traces match, tracePkValue ends up holding the last one.
        Boolean existStep = false;
        Object tracePkValue = null;
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject traceEntity : dynamicObjects) {
                DynamicObjectCollection steps = traceEntity.getDynamicObjectCollection("entryentity");
                for (DynamicObject step : steps) {
                    long sid = step.getLong("stepid");
                    if (sid == stepId) {
                        existStep = true;
                        tracePkValue = traceEntity.getPkValue();
                        break;
                    }
                }
            }
        }

        // With no match, an empty map is returned rather than null, so callers test for the
        // "trace" key.
        if (existStep == false) {
            return new HashMap<>();
        }

        // 查询步骤实体
        DynamicObject trace = BusinessDataServiceHelper.loadSingle(tracePkValue, "gai_log");
        // The trace is reloaded in full by primary key, because the first query held only two
        // fields. The step row is then located again within it.
        DynamicObjectCollection stepCollection = trace.getDynamicObjectCollection("entryentity");
        DynamicObject stepDynamicObj = null;
        for (DynamicObject step : stepCollection) {
            long sid = step.getLong("stepid");
            if (sid == stepId) {
                stepDynamicObj = step;
                break;
            }
        }

        // The map holds the step row under "step" and the full trace under "trace", and the step
        // is the same object as an entry in that trace's collection.
        Map<String, DynamicObject> map = new HashMap<>();
        map.put("step", stepDynamicObj);
        map.put("trace", trace);
        return map;
    }

    /**
     * 获取轨迹实体
     * 
     * @param traceId 轨迹ID
     * @return 轨迹实体
     */
    public static DynamicObject getExistTraceEntity(long traceId) {
        // The method returns whatever loadSingle yields for this trace id; the same call in
        // PermUtils is null-checked for the case where no row matches.
        QFilter traceFilter = new QFilter("traceid", "=", traceId);
        DynamicObject trace = BusinessDataServiceHelper.loadSingle("gai_log", traceFilter.toArray());
        return trace;
    }

    /**
     * 生成会话ID
     */
    public static long genSessionId() {
        // This and every generator below call the same source, so the id kinds differ only in how
        // they are used and not in how they are made.
        return ID.genLongId();
    }

    /**
     * 生成轨迹ID
     */
    public static long genTraceId() {
        return ID.genLongId();
    }

    /**
     * 生成步骤ID
     */
    public static long genStepId() {
        return ID.genLongId();
    }

    /**
     * 生成事件ID
     */
    public static long genEventId() {
        return ID.genLongId();
    }

    /**
     * 生成ID
     */
    public static long genId() {
        return ID.genLongId();
    }

}
