/*
 * Persists agent runs and their step entries to the GAI run form, reads them back with plain SQL
 * on the aidb route, and pushes step updates to the chat client through PushMsgService. saveRun
 * creates or updates the run header. saveJavaRunStep then adds or updates one step entry inside
 * that stored run, so a run must be saved with an id before its steps are. The push methods follow
 * the same chain: run, then user message, then message config, and they stop when pushing is
 * turned off there or in the step's stored chat message. expiredRunOrRunStep marks a session's
 * in-progress runs and steps as expired and pushes each expired step.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.GaiMsgConfig;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.MessageConfig;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.domain.dto.agent.RunStepMessage;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.enuz.agent.RunStepTypeEnum;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * All members are static and the class holds no state besides its logger; each call goes straight
 * to the platform services or the database, with nothing cached between calls.
 */
public class RunService {

    private static final Log log = LogFactory.getLog(RunService.class);

    /**
     * Only the fields of run that are set are saved: non-null values, non-empty strings and ids
     * above zero. A partial Run therefore updates just those columns of an existing record. A null
     * or non-positive runId creates a new record whose generated id is written back into run. A
     * positive id that is not yet stored creates the record under that id. The same run object is
     * returned in every case, including when the save reports failure.
     */
    public static Run saveRun(Run run) {
        Long runId = run.getRunId();
        DynamicObject runDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_RUN.getId());
        // The cancel check sits inside this branch, so a new run is saved even when its message
        // was cancelled, while an existing run whose user message was cancelled is returned with
        // no write at all.
        if (runId != null && runId > 0) {
            //已暂停的消息不进行保存运行信息
            if (MessageService.userMessageCancelled(run.getMessageId())) {
                log.info("user message cancelled : {}", run.getMessageId());
                return run;
            }
            // Loading the stored record means the fields skipped below keep their stored values;
            // when no record exists, a fresh object carrying the given id is saved instead.
            boolean exists = QueryServiceHelper.exists(GaiFormIdEnum.GAI_RUN.getId(), runId);
            if (exists) {
                runDo = BusinessDataServiceHelper.loadSingle(runId, GaiFormIdEnum.GAI_RUN.getId());
            } else {
                runDo.set("id", runId);
            }
        }
        log.info("triggerAgentStart runId 03 : {}", runId);
        if (StringUtils.isNotEmpty(run.getRunStatus())) {
            runDo.set("runstatus", run.getRunStatus());
        }

        if(run.getSessionId() != null && run.getSessionId() > 0) {
            runDo.set("sessionid", run.getSessionId());
        }

        if(run.getMessageId() != null && run.getMessageId() > 0) {
            runDo.set("messageid", run.getMessageId());
        }

        if(run.getAssistantMessageId() != null && run.getAssistantMessageId() > 0) {
            runDo.set("assistantmessageid", run.getAssistantMessageId());
        }

        if(StringUtils.isNotEmpty(run.getErrorMsgTag())) {
            runDo.set("errormsg_tag", run.getErrorMsgTag());
        }

        if(StringUtils.isNotEmpty(run.getErrorCode())) {
            runDo.set("errorcode", run.getErrorCode());
        }

        if(run.getExpiredAt() != null) {
            runDo.set("expiredat", run.getExpiredAt());
        }

        if(run.getStartedAt() != null) {
            runDo.set("startedat", run.getStartedAt());
        }

        if(run.getCancelledAt() != null) {
            runDo.set("cancelledat", run.getCancelledAt());
        }

        if(run.getFailedAt() != null) {
            runDo.set("failedat", run.getFailedAt());
        }

        if(run.getCompletedAt() != null) {
            runDo.set("completedat", run.getCompletedAt());
        }

        if (StringUtils.isNotEmpty(run.getToolIds())) {
            runDo.set("toolids", run.getToolIds());
        }

        if (StringUtils.isNotEmpty(run.getPromptIds())) {
            runDo.set("promptids", run.getPromptIds());
        }

        if (StringUtils.isNotEmpty(run.getProcessIds())) {
            runDo.set("processids", run.getProcessIds());
        }

        if (StringUtils.isNotEmpty(run.getFileIds())) {
            runDo.set("fileids", run.getFileIds());
        }

        if (StringUtils.isNotEmpty(run.getMetadataTag())) {
            runDo.set("metadata_tag", run.getMetadataTag());
        }

        if (StringUtils.isNotEmpty(run.getLlm())) {
            runDo.set("llm", run.getLlm());
        }

        if(run.getPromptTokens() != null) {
            runDo.set("prompttokens", run.getPromptTokens());
        }

        if(run.getCompletionTokens() != null) {
            runDo.set("completiontokens", run.getCompletionTokens());
        }

        // creatorid is set to the current request user on every save, not only on the first one,
        // so it ends up holding whoever saved the run last.
        RequestContext rc = RequestContext.get();
        runDo.set("creatorid", rc.getCurrUserId());

        DynamicObject[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{runDo});
        if (saveObjs != null && saveObjs.length > 0) {
            log.info("save success size: {}", saveObjs.length);
            // Reading the primary key after the save gives the generated id for a new run and the
            // unchanged id for an existing one.
            run.setRunId((Long) runDo.getPkValue());
        } else {
            log.info("save fail.");
        }

        return run;
    }

    /**
     * Adds or updates one step entry inside the run record named by runStep.getRunId(). It returns
     * null without writing when that id is null or zero, or when the run's user message has status
     * CANCELLED. Otherwise it returns runStep with its step id filled in; for a new step, the
     * saved message and its id are filled in too. A run record with this id must already exist,
     * since it is loaded by id below.
     */
    public static RunStep saveJavaRunStep(Context context, RunStep runStep) {
        final String chatSessionId = context.getChatSessionId();
        log.info("saveRunStep start ...{} - {}", chatSessionId, JSONObject.toJSONString(runStep));
        Long runId = runStep.getRunId();
        if (runId == null || runId == 0) {
            log.info("runId invaild : {}", runId);
            return null;
        }

        Run run = getRunById(runId);
        Message userMessage = MessageService.getMessageById(run.getMessageId());
        if(StringUtils.equalsIgnoreCase(userMessage.getMsgStatus(), RunStepStatusEnum.CANCELLED.getId())) {
            //已暂停的消息不进行保存运行步骤信息
            log.info("user message cancelled : {}", run.getMessageId());
            return null;
        }

        Message runStepMessage = null;
        Long runStepId = runStep.getRunStepId();
        // A missing or zero step id marks a new step. An id is generated here, and any message
        // attached to the step is saved first into the chat session with the user message's enable
        // flag. That way its message id can be stored in the entry's stepchatitemid below.
        if (runStepId == null || runStepId == 0) {
            runStepId = ID.genLongId();
            runStep.setRunStepId(runStepId);
            runStepMessage = runStep.getMessage();
            if(runStepMessage != null) {
                runStepMessage.setRunStepId(runStepId);
                runStepMessage.setEnable(userMessage.getEnable());
                runStepMessage = MessageService.saveJavaMessage(chatSessionId, runStepMessage);
                runStep.setMessageId(runStepMessage.getMessageId());
                runStep.setMessage(runStepMessage);
            }
        }
        DynamicObject runDo = BusinessDataServiceHelper.loadSingle(runId, GaiFormIdEnum.GAI_RUN.getId());
        DynamicObjectCollection runStepDoc = runDo.getDynamicObjectCollection("gai_run_step_entry");
        DynamicObject runStepDo = null;
        // seq is one past the current entry count, e.g. a run holding 3 entries gives a new entry
        // seq 4; it is only used when no entry matches the step id.
        int seq = 1;
        if (runStepDoc != null && runStepDoc.size() > 0) {
            seq = runStepDoc.size() + 1;
            // Matching compares each entry's primary key with runStepId, so a caller-supplied step
            // id that is not among the entries yet is appended as a new entry carrying that id.
            for (DynamicObject stepDo : runStepDoc) {
                long stepId = (long) stepDo.getPkValue();
                if (stepId == runStepId) {
                    runStepDo = stepDo;
                    break;
                }
            }
        }

        if(runStepDo == null) {
            runStepDo = runStepDoc.addNew();
            runStep.setRunStepId(runStepId);
            runStepDo.set("id", runStepId);
            runStepDo.set("seq", seq++);
        }

        // As in saveRun, only set values are copied, so repeated calls for the same step can
        // update status, times or tokens one at a time without clearing earlier values.
        if(runStep.getMessageId() != null && runStep.getMessageId() > 0) {
            runStepDo.set("stepchatitemid", runStep.getMessageId());
        }
        
        if(StringUtils.isNotEmpty(runStep.getType())) {
            runStepDo.set("type", runStep.getType());
        }

        if(StringUtils.isNotEmpty(runStep.getStepStatus())) {
            runStepDo.set("stepstatus", runStep.getStepStatus());
        }
        
        if(StringUtils.isNotEmpty(runStep.getStepDetailsTag())) {
            runStepDo.set("stepdetails_tag", runStep.getStepDetailsTag());
        }
        
        if(StringUtils.isNotEmpty(runStep.getStepErrorMsgTag())) {
            runStepDo.set("steperrormsg_tag", runStep.getStepErrorMsgTag());
        }

        if(StringUtils.isNotEmpty(runStep.getStepErrorCode())) {
            runStepDo.set("steperrorcode", runStep.getStepErrorCode());
        }
        
        if(runStep.getStepExpiredAt() != null) {
            runStepDo.set("stepexpiredat", runStep.getStepExpiredAt());
        }
        
        if(runStep.getStepStartedAt() != null) {
            runStepDo.set("stepstartedat", runStep.getStepStartedAt());
        }

        if(runStep.getStepCancelledAt() != null) {
            runStepDo.set("stepcancelledat", runStep.getStepCancelledAt());
        }
        
        if(runStep.getStepFailedAt() != null) {
            runStepDo.set("stepfailedat", runStep.getStepFailedAt());
        }

        if(runStep.getStepCompletedAt() != null) {
            runStepDo.set("stepcompletedat", runStep.getStepCompletedAt());
        }

        if(runStep.getStepPromptTokens() != null) {
            runStepDo.set("stepprompttokens", runStep.getStepPromptTokens());
        }

        if(runStep.getStepCompletionTokens() != null) {
            runStepDo.set("stepcompletiontokens", runStep.getStepCompletionTokens());
        }

        if(runStep.getAgentSkillType() != null) {
            runStepDo.set("agentskilltype", runStep.getAgentSkillType());
        }

        // The step entry lives in the run's collection, so the whole run record is saved to
        // persist it.
        runDo.set("gai_run_step_entry", runStepDoc);
        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{runDo});
        if (saveObjs != null && saveObjs.length > 0) {
            log.info("save success size: {}", saveObjs.length);
        } else {
            log.info("save fail.");
        }

        return runStep;
    }

    /**
     * Pushes one stored step entry to the chat client; expiredRunOrRunStep calls it for each step
     * it expires. Nothing is pushed when the user message's config, or the GaiMsgConfig parsed
     * from the step's stored chat message, turns pushing off. When a thought is found in the step
     * details, two pushes go out: first the thought, then the step itself.
     */
    private static void pushRunStepMessage(String chatSessionId, Context context, long runId, DynamicObject runStepDo, Message userMessage) {
        MessageConfig messageConfig = MessageService.getMessageConfig(userMessage);
        if(!messageConfig.getNeedPushMsg()) {
            return;
        }
        String thought = null;
        String stepDetailsTag = runStepDo.getString("stepdetails_tag");
        // Thought lookup order: take the body of the first tool_call block, or the whole details
        // when there is none, and look there for a think block. Failing that, use the thought or
        // Thought key of a fenced JSON object. A think block always wins over the JSON keys.
        if(stepDetailsTag != null && stepDetailsTag.length() > 0) {
            String text = null;
            //从stepDetailsTag取出<tool_call>{msg}</tool_call>的{msg}
            String toolRegex = "<tool_call>(.*?)</tool_call>";
            Pattern toolPattern = Pattern.compile(toolRegex, Pattern.DOTALL);
            Matcher toolMatcher = toolPattern.matcher(stepDetailsTag);
            if (toolMatcher.find()) {
                // 提取 {msg} 的内容
                text = toolMatcher.group(1);
            } else {
                text = stepDetailsTag;
            }
            //判断text中否包含<think>{msg}</think>,如果包含则提取{msg}
            String thoughtRegex = "<think>(.*?)</think>";
            Pattern thoughtPattern = Pattern.compile(thoughtRegex, Pattern.DOTALL);
            Matcher thoughtMatcher = thoughtPattern.matcher(text);
            if (thoughtMatcher.find()) {
                thought = thoughtMatcher.group(1);
            }
            log.info("thought:" + thought);
            //判断text中否包含```json {msg}```,如果包含则提取{msg}
            String regex = "```json.*?\\s+(.*?)```";
            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                // 提取 {msg} 的内容
                text = matcher.group(1);
            } else {
                // Without a fenced block, text falls back to the full step details rather than to
                // the tool_call body found above.
                text = stepDetailsTag;
            }
            //判断text是否为json格式
            if(isValidJson(text) && JSON.parse(text) instanceof JSONObject) {
                JSONObject json = JSONObject.parseObject(text);
                //从json中取键值为thought的值
                if(thought == null) {
                    thought = json.getString("thought");
                    if(thought == null) {
                        thought = json.getString("Thought");
                    }
                }
            }
        }
        String stepStatus = runStepDo.getString("stepstatus");
        RunStepMessage runStepMessage = new RunStepMessage();
        String stepType = runStepDo.getString("type");
        runStepMessage.setStepStatus(stepStatus);
        runStepMessage.setId(chatSessionId);
        runStepMessage.setStepType(stepType);
        runStepMessage.setStepTypeName(stepType);
        // Task id and run id both carry the run id as a string.
        runStepMessage.setRunId(StrUtils.longAsString(runId));
        runStepMessage.setRunStepId(StrUtils.longAsString((Long) runStepDo.getPkValue()));
        runStepMessage.setTaskId(StrUtils.longAsString(runId));
        runStepMessage.setType(ChatMessageTypeEnum.RUNSTEP.getId());
        runStepMessage.setStream(Boolean.FALSE);
        runStepMessage.setId(chatSessionId);
        runStepMessage.setStepDetails(stepDetailsTag);

        // The step's stored chat message, if any, supplies the text, message id and annotations;
        // when none is found, message stays null and the push carries no text.
        ChatMessageDTO chatMessageDTO = ChatService.getRunStepMessageByRunStepId(chatSessionId, (Long) runStepDo.getPkValue());
        String message = null;
        if(chatMessageDTO != null) {
            message = chatMessageDTO.getMessage();
            runStepMessage.setMessage(chatMessageDTO.getMessage());
            runStepMessage.setMessageId(chatMessageDTO.getMessageId());
            runStepMessage.setAnnotations(chatMessageDTO.getAnnotations());
        }
        //取出message中tag为messageConfig的配置,如果needPushMsg=false,则不推送消息
        GaiMsgConfig gaiMsgConfig = AnnotationService.parseGaiMsgConfig(message);
        if(gaiMsgConfig != null && !gaiMsgConfig.getNeedPushMsg()) {
            return;
        }
        // 添加一步thinking的推送
        if((thought != null && thought.length() > 0)) {
            runStepMessage.setMessage(thought);
            runStepMessage.setStepTypeName(RunStepTypeEnum.THOUGHT.getName());
            String runStepId = runStepMessage.getRunStepId();
            runStepMessage.setRunStepId(String.valueOf(ID.genLongId()));
            PushMsgService.pushResult(context, ResultActionType.runStepChat.name(), runStepMessage);
            //暂停100ms
            ThreadUtils.sleep(100);
            runStepMessage.setRunStepId(runStepId);
            runStepMessage.setMessage(message);
            runStepMessage.setStepTypeName(runStepDo.getString("type"));
        }
        PushMsgService.pushResult(context, ResultActionType.runStepChat.name(), runStepMessage);
    }

    /**
     * Pushes only the thought of a step, which is found the same way as in pushRunStepMessage.
     * Nothing is pushed when the details hold no thought or when either push config turns pushing
     * off. The run is looked up by runId, and its user message decides the first config check.
     */
    public static void pushRunStepThoughtMessage(String chatSessionId, Context context, long runId, RunStep runStepDo) {
        Run run = getRunById(runId);
        Message userMessage = MessageService.getMessageById(run.getMessageId());
        MessageConfig messageConfig = MessageService.getMessageConfig(userMessage);
        if(!messageConfig.getNeedPushMsg()) {
            return;
        }
        String thought = null;
        String stepDetailsTag = runStepDo.getStepDetailsTag();
        if(stepDetailsTag != null && stepDetailsTag.length() > 0) {
            String text = null;
            //从stepDetailsTag取出<tool_call>{msg}</tool_call>的{msg}
            String toolRegex = "<tool_call>(.*?)</tool_call>";
            Pattern toolPattern = Pattern.compile(toolRegex, Pattern.DOTALL);
            Matcher toolMatcher = toolPattern.matcher(stepDetailsTag);
            if (toolMatcher.find()) {
                // 提取 {msg} 的内容
                text = toolMatcher.group(1);
            } else {
                text = stepDetailsTag;
            }
            //判断text中否包含<think>{msg}</think>,如果包含则提取{msg}
            String thoughtRegex = "<think>(.*?)</think>";
            Pattern thoughtPattern = Pattern.compile(thoughtRegex, Pattern.DOTALL);
            Matcher thoughtMatcher = thoughtPattern.matcher(text);
            if (thoughtMatcher.find()) {
                thought = thoughtMatcher.group(1);
            }
            log.info("thought:" + thought);
            //判断text中否包含```json {msg}```,如果包含则提取{msg}
            String regex = "```json.*?\\s+(.*?)```";
            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                // 提取 {msg} 的内容
                text = matcher.group(1);
            } else {
                text = stepDetailsTag;
            }
            //判断text是否为json格式
            if(isValidJson(text) && JSON.parse(text) instanceof JSONObject) {
                JSONObject json = JSONObject.parseObject(text);
                //从json中取键值为thought的值
                if(thought == null) {
                    thought = json.getString("thought");
                    if(thought == null) {
                        thought = json.getString("Thought");
                    }
                }
            }
        }
        RunStepMessage runStepMessage = new RunStepMessage();
        String stepType = runStepDo.getType();
        // Status is fixed to COMPLETED here instead of being read from runStepDo.
        runStepMessage.setStepStatus(RunStepStatusEnum.COMPLETED.getId());
        runStepMessage.setId(chatSessionId);
        runStepMessage.setStepType(stepType);
        runStepMessage.setStepTypeName(stepType);
        runStepMessage.setRunId(StrUtils.longAsString(runId));
        runStepMessage.setRunStepId(StrUtils.longAsString(runStepDo.getRunStepId()));
        runStepMessage.setTaskId(StrUtils.longAsString(runId));
        runStepMessage.setType(ChatMessageTypeEnum.RUNSTEP.getId());
        runStepMessage.setStream(Boolean.FALSE);
        runStepMessage.setId(chatSessionId);

        ChatMessageDTO chatMessageDTO = ChatService.getRunStepMessageByRunStepId(chatSessionId, runStepDo.getRunStepId());
        String message = null;
        if(chatMessageDTO != null) {
            message = chatMessageDTO.getMessage();
            runStepMessage.setMessage(chatMessageDTO.getMessage());
            runStepMessage.setMessageId(chatMessageDTO.getMessageId());
            runStepMessage.setAnnotations(chatMessageDTO.getAnnotations());
        }
        //取出message中tag为messageConfig的配置,如果needPushMsg=false,则不推送消息
        GaiMsgConfig gaiMsgConfig = AnnotationService.parseGaiMsgConfig(message);
        if(gaiMsgConfig != null && !gaiMsgConfig.getNeedPushMsg()) {
            return;
        }
        // 添加一步thinking的推送
        if((thought != null && thought.length() > 0)) {
            runStepMessage.setMessage(thought);
            runStepMessage.setStepTypeName(RunStepTypeEnum.THOUGHT.getName());
            runStepMessage.setRunStepId(String.valueOf(ID.genLongId()));
            runStepMessage.setStepDetails(stepDetailsTag);
            PushMsgService.pushResult(context, ResultActionType.runStepChat.name(), runStepMessage);
        }
    }

    /**
     * Pushes a step's result. Status, type, details and time come from runStepDo, and the text
     * comes from the step's stored chat message. The run is found through runStepDo.getRunId(),
     * and its user message decides whether pushing is on.
     */
    public static void pushRunStepResultMessage(Context context, RunStep runStepDo) {
        Long runId = runStepDo.getRunId();
        Run run = getRunById(runId);
        String chatSessionId = context.getChatSessionId();
        Message userMessage = MessageService.getMessageById(run.getMessageId());
        MessageConfig messageConfig = MessageService.getMessageConfig(userMessage);
        if(!messageConfig.getNeedPushMsg()) {
            return;
        }

        String stepStatus = runStepDo.getStepStatus();
        RunStepMessage runStepMessage = new RunStepMessage();
        String stepType = runStepDo.getType();
        runStepMessage.setStepStatus(stepStatus);
        runStepMessage.setId(chatSessionId);
        runStepMessage.setStepType(stepType);
        runStepMessage.setStepTypeName(stepType);
        runStepMessage.setRunId(StrUtils.longAsString(runId));
        runStepMessage.setRunStepId(StrUtils.longAsString(runStepDo.getRunStepId()));
        runStepMessage.setTaskId(StrUtils.longAsString(runId));
        runStepMessage.setType(ChatMessageTypeEnum.RUNSTEP.getId());
        runStepMessage.setStream(Boolean.FALSE);
        runStepMessage.setId(chatSessionId);
        runStepMessage.setTime(runStepDo.getTime());

        ChatMessageDTO chatMessageDTO = ChatService.getRunStepMessageByRunStepId(chatSessionId, runStepDo.getRunStepId());
        String message = null;
        if(chatMessageDTO != null) {
            message = chatMessageDTO.getMessage();
            runStepMessage.setMessage(chatMessageDTO.getMessage());
            runStepMessage.setMessageId(chatMessageDTO.getMessageId());
            runStepMessage.setAnnotations(chatMessageDTO.getAnnotations());
        }
        //取出message中tag为messageConfig的配置,如果needPushMsg=false,则不推送消息
        GaiMsgConfig gaiMsgConfig = AnnotationService.parseGaiMsgConfig(message);
        if(gaiMsgConfig != null && !gaiMsgConfig.getNeedPushMsg()) {
            return;
        }
        String runStepId = runStepMessage.getRunStepId();
        runStepMessage.setRunStepId(runStepId);
        runStepMessage.setMessage(message);
        // stepDetailName keeps the full type, while stepTypeName below takes only the part after
        // the first bar when one follows.
        runStepMessage.setStepDetailName(runStepDo.getType());
        runStepMessage.setStepDetails(runStepDo.getStepDetailsTag());
        //当传递的runStepDo.getType()不为空时，它被按分隔符|分割
        if (runStepDo.getType() != null) {
            // split takes a regex, so the bar is escaped. "tool|Search" gives "Search" and
            // "tool|a|b" gives "a". "tool|" gives a single element because trailing empty strings
            // are dropped, so its type name stays "tool|".
            String[] typeNames = runStepDo.getType().split("\\|");
            //如果分割后的数组长度大于1，则取数组的第二个元素（索引为1）
            if (typeNames.length > 1) {
                runStepMessage.setStepTypeName(typeNames[1]);
            } else {
                // 当后面没有值时，取原来的type传递下去
                runStepMessage.setStepTypeName(runStepDo.getType());
            }
        }
        PushMsgService.pushResult(context, ResultActionType.runStepChat.name(), runStepMessage);
    }

    /**
     * Only JSONException counts as invalid; any other exception thrown while parsing reaches the
     * caller. Callers parse a valid string again afterwards.
     */
    public static boolean isValidJson(String jsonStr) {
        try {
            JSON.parse(jsonStr);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Marks every IN_PROGRESS run of the chat session's session as EXPIRED, along with each of its
     * IN_PROGRESS step entries, and pushes each expired step once its run is saved. Nothing
     * happens when the chat session is not found. The session id is parsed with Long.parseLong, so
     * a non-numeric value throws NumberFormatException.
     */
    public static void expiredRunOrRunStep(String chatSessionId) {
        ChatSessionDTO chatSession = ChatService.getChatSession(chatSessionId);
        if(chatSession != null) {
            long sessionId = Long.parseLong(chatSession.getSessionId());
            // This query loads only the id field; each run is reloaded in full below, so the
            // status change and the save act on the complete record with its step entries.
            DynamicObject[] runDoArr = BusinessDataServiceHelper.load(
                    GaiFormIdEnum.GAI_RUN.getId(),
                    "id",
                    new QFilter("sessionid", "=", sessionId)
                            .and("runstatus", "=", RunStepStatusEnum.IN_PROGRESS.getId())
                            .toArray()
            );
            if(runDoArr != null && runDoArr.length > 0) {
                // The flow context is looked up once and shared by every push in the loop.
                Context context = FlowCacheData.getContext(chatSessionId);
                for (DynamicObject runDo : runDoArr) {
                    if (runDo != null) {
                        long runId = (Long) runDo.getPkValue();
                        runDo = BusinessDataServiceHelper.loadSingle(runId, GaiFormIdEnum.GAI_RUN.getId());
                        runDo.set("runstatus", RunStepStatusEnum.EXPIRED.getId());
                        DynamicObjectCollection runStepDoc = runDo.getDynamicObjectCollection("gai_run_step_entry");
                        //进行中->超时。由于本次执行超时了，进行中的执行步骤也不会再推进了，因此都标记为超时。
                        List<DynamicObject> pushRunStepDoList = new ArrayList<>(1);
                        if (runStepDoc != null && runStepDoc.size() > 0) {
                            for (DynamicObject stepDo : runStepDoc) {
                                String stepStatus = stepDo.getString("stepstatus");
                                if(StringUtils.equalsIgnoreCase(stepStatus, RunStepStatusEnum.IN_PROGRESS.getId())) {
                                    stepDo.set("stepstatus", RunStepStatusEnum.EXPIRED.getId());
                                    pushRunStepDoList.add(stepDo);
                                }
                            }
                        }

                        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{runDo});
                        if (saveObjs != null && saveObjs.length > 0) {
                            log.info("expiredRunOrRunStep sessionId:{} runId:{} success", sessionId, runDo.getPkValue());
                            // Pushes happen only after a successful save, and they use the run's
                            // user message for the push config; when a save fails, its steps are
                            // left unpushed.
                            Message userMessage = MessageService.getMessageById(runDo.getLong("messageid"));
                            if(CollectionUtils.isNotEmpty(pushRunStepDoList)) {
                                for(DynamicObject runStepDo: pushRunStepDoList) {
                                    pushRunStepMessage(chatSessionId, context, runId, runStepDo, userMessage);
                                }
                            }
                        } else {
                            log.info("expiredRunOrRunStep sessionId:{} runId:{} fail", sessionId, runDo.getPkValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads step entries straight from t_gai_run_step_entry on the aidb route, keyed by entry id.
     * Only run id, step id, chat item id, type, status and details are filled; other RunStep
     * fields stay unset. A null or empty set returns an empty map without a query, and ids with no
     * row are simply absent.
     */
    public static Map<Long, RunStep> getIdRunStepMap(Set<Long> runStepIdList) {
        Map<Long, RunStep> idRunStepMap = new HashMap<>();
        if(CollectionUtils.isNotEmpty(runStepIdList)) {
            StringBuilder sql = new StringBuilder();
            sql.append("select fid,fentryid,fstepdetails_tag,fstepchatitemid,ftype,fstepstatus from t_gai_run_step_entry ");
            sql.append("where fentryid in (");
            // One placeholder per id, e.g. three ids give in (?,?,?), matched by the same number
            // of values from runStepIdList.toArray().
            sql.append(String.join(",", Collections.nCopies(runStepIdList.size(), "?")));
            sql.append(')');
            List<RunStep> runStepList = DB.query(DBRoute.of("aidb"), sql.toString(), runStepIdList.toArray(), rs -> {
                List<RunStep> runSteps = new ArrayList<>(runStepIdList.size());
                while (rs.next()) {
                    RunStep runStep = new RunStep();
                    runStep.setRunId(rs.getLong("fid"));
                    runStep.setRunStepId(rs.getLong("fentryid"));
                    // JDBC getLong returns 0 for an SQL NULL, so a step with no chat item gets
                    // message id 0 rather than null.
                    runStep.setMessageId(rs.getLong("fstepchatitemid"));
                    runStep.setType(rs.getString("ftype"));
                    runStep.setStepStatus(rs.getString("fstepstatus"));
                    runStep.setStepDetailsTag(rs.getString("fstepdetails_tag"));
                    runSteps.add(runStep);
                }
                return runSteps;
            });

            if(CollectionUtils.isNotEmpty(runStepList)) {
                // Collectors.toMap needs each step id to occur only once among the rows.
                idRunStepMap = runStepList.stream().collect(Collectors.toMap(RunStep::getRunStepId, Function.identity()));
            }
        }

        return idRunStepMap;
    }

    /**
     * Returns null when no run row has this id, since the lookup in the returned map then finds
     * nothing.
     */
    public static Run getRunById(Long runId) {
        Set<Long> runIdSet = new HashSet<>(1);
        runIdSet.add(runId);
        Map<Long, Run> idRunMap = getIdRunMap(runIdSet);
        Run run = idRunMap.get(runId);

        return run;
    }

    /**
     * Uses the same query pattern as getIdRunStepMap, against t_gai_run. Only status, session,
     * message, assistant message and metadata are read, and SQL NULL ids come back as 0.
     */
    public static Map<Long, Run> getIdRunMap(Set<Long> runIdList) {
        Map<Long, Run> idRunMap = new HashMap<>();
        if(CollectionUtils.isNotEmpty(runIdList)) {
            StringBuilder sql = new StringBuilder();
            sql.append("select fid,frunstatus,fsessionid,fmessageid,fassistantmessageid,fmetadata_tag from t_gai_run ");
            sql.append("where fid in (");
            sql.append(String.join(",", Collections.nCopies(runIdList.size(), "?")));
            sql.append(')');
            List<Run> runList = DB.query(DBRoute.of("aidb"), sql.toString(), runIdList.toArray(), rs -> {
                List<Run> runs = new ArrayList<>(runIdList.size());
                while (rs.next()) {
                    Run run = new Run();
                    run.setRunId(rs.getLong("fid"));
                    run.setRunStatus(rs.getString("frunstatus"));
                    run.setSessionId(rs.getLong("fsessionid"));
                    run.setMessageId(rs.getLong("fmessageid"));
                    run.setAssistantMessageId(rs.getLong("fassistantmessageid"));
                    run.setMetadataTag(rs.getString("fmetadata_tag"));
                    runs.add(run);
                }
                return runs;
            });

            if(CollectionUtils.isNotEmpty(runList)) {
                idRunMap = runList.stream().collect(Collectors.toMap(Run::getRunId, Function.identity()));
            }
        }

        return idRunMap;
    }

}
