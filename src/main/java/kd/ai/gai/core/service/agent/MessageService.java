/*
 * Stores and reads agent chat messages as GAI_CHAT_MESSAGE records and links them to chat
 * sessions, runs and run steps. New messages go from insertMessage through saveMessageInfo, which
 * first creates or updates the session and then hands a filled Message to saveJavaMessage;
 * saveMessage is a parallel write path that also records chat history. Saving a new user message
 * creates a Run with a fresh runId. Later assistant and run-step messages on that run copy skill,
 * assistant and creator from the run's user message. Each successful save links run steps, may
 * mark the latest user message completed, and updates the session row on a background thread.
 * Cancelling marks the latest user message cancelled and ends the agent's flows through
 * FlowCacheData, EngineCache and ClusterWaiter, and both save paths then skip writes for that run.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.constant.agent.AgentConstants;
import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.ApiChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.GaiMsgConfig;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.MessageConfig;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.plan.FunctionCallPlanner;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.GaiTableEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.helper.ClusterWaiter;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * All members are static and the only field is the logger. Shared state lives in the message,
 * session and run records and in the FlowCacheData and EngineCache caches keyed by chatSessionId.
 */
public class MessageService {

    private static final Log log = LogFactory.getLog(MessageService.class);

    /**
     * 判断用户消息是否被取消，当前是否返回SSE消息
     */
    public static boolean userMessageCancelled(Long userMessageId){
        // The exists check comes first so that only a stored record is loaded. A missing record,
        // or any status other than CANCELLED (compared ignoring case), gives false.
        if(QueryServiceHelper.exists(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), userMessageId)) {
            DynamicObject userMessageDo = BusinessDataServiceHelper.loadSingle(userMessageId,GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
            if(StringUtils.equalsIgnoreCase(userMessageDo.getString("msgstatus"), RunStepStatusEnum.CANCELLED.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取最后用户消息
     */
    public static Message getLastUserMessage(String chatSessionId, Long runId){
        // The external chatSessionId is resolved to its session DTO, whose getSessionId is the
        // numeric string stored in each message's sessionid. An unknown session returns null
        // instead of querying.
        ChatSessionDTO chatSessionDTO = ChatService.getChatSession(chatSessionId);
        if(chatSessionDTO==null) {
            return null;
        }

        Message message = null;
        // Only USER messages of the session match. A non-null runId narrows the match to the user
        // message of that one run.
        QFilter qFilter = new QFilter("sessionid", "=", Long.parseLong(chatSessionDTO.getSessionId()))
                .and("type", "=", ChatMessageTypeEnum.USER.getId());
        if(runId!=null) {
            qFilter.and("runid", "=", runId);
        }
        // Only the id column is loaded, sorted by id descending with a limit of 1, so the message
        // with the largest id counts as the last one. getMessageById then reloads the full record.
        DynamicObject[] messageDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), "id",
                qFilter.toArray(),"id desc",1);
        if(messageDoArr!=null && messageDoArr.length>0){
            message = getMessageById((Long)messageDoArr[0].getPkValue());
        }
        return message;
    }

    /**
     * 获取最后一条聊天消息（用户、助手、工具消息都可以），如果runId不为空，则表示获取该运行ID下的最后一条消息
     */
    public static Message getLastMessage(String chatSessionId, Long runId) {
        // The session must exist: the DTO is dereferenced without a null check. There is no type
        // filter, so user, assistant, tool and step messages all qualify.
        ChatSessionDTO chatSessionDTO = ChatService.getChatSession(chatSessionId);

        Message message = null;
        QFilter qFilter = new QFilter("sessionid", "=", Long.parseLong(chatSessionDTO.getSessionId()));
        if(runId!=null) {
            qFilter.and("runid", "=", runId);
        }
        DynamicObject[] messageDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), "id",
                qFilter.toArray(),"id desc",1);
        if(messageDoArr!=null && messageDoArr.length>0){
            message = getMessageById((Long)messageDoArr[0].getPkValue());
        }
        return message;
    }


    /**
     * Copies the stored fields of one message record into a new Message. Returns null when
     * loadSingle finds nothing.
     */
    public static Message getMessageById(long messageId) {
        Message message = null;
        DynamicObject messageDo = BusinessDataServiceHelper.loadSingle(messageId,GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
        if(messageDo!=null){
            message = new Message();
            message.setMessageId((Long)messageDo.getPkValue());
            message.setSkillId(messageDo.getLong("skillid"));
            message.setRunId(messageDo.getLong("runid"));
            // creatorid is a reference field, so the user id is the referenced object's primary
            // key, or null when no creator is stored.
            DynamicObject creatorDo = messageDo.getDynamicObject("creatorid");
            message.setUserId(creatorDo!=null ? (Long)creatorDo.getPkValue() : null);
            message.setSkillSrc(messageDo.getString("skillsrc"));
            message.setSkillType(messageDo.getString("skilltype"));
            message.setConfigTag(messageDo.getString("config_tag"));
            message.setRunStepId(messageDo.getLong("runstepid"));
            message.setContentTag(messageDo.getString("content_tag"));
            message.setSessionId(messageDo.getLong("sessionid"));
            message.setAssistantId(messageDo.getLong("assistantid"));
            message.setCreateTime(messageDo.getDate("createtime"));
            message.setType(messageDo.getLong("type"));
            message.setEnable(messageDo.getString("enable"));
            message.setMsgStatus(messageDo.getString("msgstatus"));
            message.setChatTraceId(messageDo.getString("chattraceid"));
            message.setTraceId(messageDo.getLong("traceid"));
        }
        return message;
    }

    /**
     * The assistant id comes from the session's cached Context, which must exist for
     * chatSessionId, and defaults to 0 when the context has no assistant. messageId is passed as
     * 0L, so saveMessageInfo never loads an existing record and every call writes a new message.
     */
    public static Message insertMessage(String chatSessionId, String content, String think, String config,
                                        Skill skill, ChatMessageTypeEnum chatMessageType, EnableEnum enable, long traceId) {
        Context context = FlowCacheData.getContext(chatSessionId);
        long assistantId = 0;
        if(context.getAssistant() != null) {
            assistantId = context.getAssistant().getId();
        }
        Message message;
        message = saveMessageInfo(chatSessionId,0L, assistantId, chatMessageType, content,
                think, config, enable, skill, traceId);
        return message;
    }

    /**
     * Same as the main overload, with traceId fixed at 0.
     */
    public static Message insertMessage(String chatSessionId, String content, String think, String config,
                                        Skill skill, ChatMessageTypeEnum chatMessageType, EnableEnum enable) {
        return insertMessage(chatSessionId, content, think, config, skill, chatMessageType, enable, 0);
    }

    /**
     * Builds a Message from the arguments and persists it through saveJavaMessage. The session is
     * saved first because its DTO supplies the numeric sessionId and the userId written into the
     * message record.
     */
    private static Message saveMessageInfo(String chatSessionId, Long messageId, Long assistantId, ChatMessageTypeEnum chatMessageTypeEnum,
                                           String contentTag, String thought, String configTag, EnableEnum enableEnum, Skill skill, long traceId) {

        Message message = new Message();

        ChatSessionDTO chatSessionDTO = doSaveChatSession(chatSessionId, assistantId, contentTag, enableEnum);
        if(chatSessionDTO != null) {
            message.setSessionId(Long.parseLong(chatSessionDTO.getSessionId()));
            String userId = chatSessionDTO.getUserId();
            // An empty session userId becomes 0L. saveJavaMessage writes any non-null userId as
            // creatorid, so 0 is stored rather than left unset.
            message.setUserId(StringUtils.isNotEmpty(userId) ? Long.parseLong(userId) : 0L);
        }

        DynamicObject chatMessageDo = null;
        // Only a positive id that resolves to a stored record is kept as the message id, with
        // createTime set to now. Otherwise the message id stays unset and saveJavaMessage creates
        // a new record.
        if(messageId!=null && messageId > 0){
            chatMessageDo = BusinessDataServiceHelper.loadSingle(messageId,
                    GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
            if(chatMessageDo!=null){
                message.setMessageId(messageId);
                message.setCreateTime(KDDateUtils.now());
            }
        }
        message.setEnable(enableEnum.getKeyStr());
        message.setType(chatMessageTypeEnum.getId());
        message.setContentTag(contentTag);
        message.setThought(thought);
        message.setAssistantId(assistantId);
        message.setConfigTag(configTag);
        if(skill!=null){
            // The skill id string is parsed to a Long, and an empty id becomes null. skillType
            // stores the enum constant name, and skillSrc stores the source's id.
            message.setSkillId(StringUtils.isNotEmpty(skill.getId()) ? Long.valueOf(Long.parseLong(skill.getId())):null);
            message.setSkillType(skill.getType()!=null ? skill.getType().name():null);
            message.setSkillSrc(skill.getSkillSrc()!=null ? skill.getSkillSrc().getId():null);
        }

        // saveJavaMessage returns the same Message instance after setting its id and createTime on
        // success.
        message = saveJavaMessage(chatSessionId, message);

        return message;
    }

    /**
     * 保存或更新会话信息
     */
    private static ChatSessionDTO doSaveChatSession(String chatSessionId, Long assistantId, String contentTag, EnableEnum enableEnum) {
        // Creates the session with the message content and assistant when none exists for
        // chatSessionId, and otherwise updates the existing one. Either way the caller gets the
        // DTO it uses for sessionId and userId.
        ChatSessionDTO chatSessionDTO = ChatService.getChatSession(chatSessionId);
        if(chatSessionDTO==null){
            return ChatService.saveChatSession(chatSessionId, contentTag, assistantId, enableEnum);
        }else{
            return ChatService.updateChatSession(chatSessionDTO, chatSessionId);
        }
    }

    /**
     * Parses the message's config_tag JSON into a MessageConfig. A null or empty tag gives a fresh
     * default MessageConfig, so callers get an object instead of null.
     */
    public static MessageConfig getMessageConfig(Message userMessage) {
        String configTag = userMessage.getConfigTag();
        if(StringUtils.isNotEmpty(configTag)) {
            return JSONObject.parseObject(configTag, MessageConfig.class);
        } else {
            return new MessageConfig();
        }
    }

    /**
     * Inserts or updates one message record and keeps runs, run steps, the user message status and
     * the session row in step with it. Unlike saveMessage, it checks existence before loading,
     * stamps traceid and chattraceid from the Context on new records, stores thought_tag, and
     * writes no chat history.
     */
    public static Message saveJavaMessage(String chatSessionId,Message message) {
        Long runId = message.getRunId();
        // Cancellation guard: when the message belongs to a run, that run's user message is
        // checked. If it was cancelled, the message is returned unsaved and its id stays as it
        // was. The run must exist, because getRunById's result is dereferenced.
        if (runId != null && runId > 0) {
            Run run = RunService.getRunById(message.getRunId());
            // 判断用户消息是否被取消，当前是否返回SSE消息
            if (userMessageCancelled(run.getMessageId())) {
                log.info("user message cancelled : {}", run.getMessageId());
                return message;
            }
        }

        Context context = FlowCacheData.getContext(chatSessionId);
        DynamicObject chatMessageDo = null;
        Long messageId = message.getMessageId();
        if(messageId!=null && messageId > 0 && QueryServiceHelper.exists(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),messageId)
        ){
            chatMessageDo = BusinessDataServiceHelper.loadSingle(messageId,
                    GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
        }
        // The id is generated before saving so that a new Run can reference this message. Trace
        // ids are taken from the session Context only when the record is created.
        if(chatMessageDo==null) {
            chatMessageDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
            long id = ID.genLongId();
            chatMessageDo.set("id", id);
            chatMessageDo.set("traceid", context.getTraceId());
            chatMessageDo.set("chattraceid", context.getChatTraceId());
            // Only a newly created USER message opens a run: a fresh runId is written onto the
            // message, and an IN_PROGRESS Run pointing at the pre-generated message id is saved
            // before the message record itself. Updating an existing user message creates no run.
            if(message.getType().intValue() == ChatMessageTypeEnum.USER.getId().longValue()) { // 只有用户消息需要生成runId
                runId = ID.genLongId();
                message.setRunId(runId);

                Run run = new Run();
                run.setSessionId(message.getSessionId());
                run.setMessageId(id);
                run.setStartedAt(KDDateUtils.now());
                run.setRunStatus(RunStepStatusEnum.IN_PROGRESS.getId());
                run.setRunId(runId);
                RunService.saveRun(run);
            }
        }
        // Each field is written only when present, meaning positive for ids and non-empty for
        // strings. An update therefore keeps the stored value of any field the Message leaves
        // unset.
        if(message.getAssistantId() != null && message.getAssistantId() > 0) {
            chatMessageDo.set("assistantid", message.getAssistantId());
        }
        if(StringUtils.isNotEmpty(message.getThought())) {
            chatMessageDo.set("thought_tag", message.getThought());
        }
        if(message.getRunId() != null && message.getRunId() > 0) {
            chatMessageDo.set("runid", message.getRunId());
        }
        if(message.getType() != null ) {
            chatMessageDo.set("type", message.getType());
        }

        if(message.getSessionId() != null && message.getSessionId() > 0) {
            chatMessageDo.set("sessionid", message.getSessionId());
        }
        if(message.getRunStepId() != null && message.getRunStepId() > 0) {
            chatMessageDo.set("runstepid", message.getRunStepId());
        }
        if(message.getConfigTag() != null && StringUtils.isNotEmpty(message.getConfigTag())) {
            chatMessageDo.set("config_tag", message.getConfigTag());
        }

        // enable is written on every save, even when null, and can still be turned off a few lines
        // below.
        chatMessageDo.set("enable", message.getEnable());
        if(message.getContentTag() != null && StringUtils.isNotEmpty(message.getContentTag())) {
            String contentTag = message.getContentTag();
            // The content is rewritten by AnnotationService using the chat session ids. The
            // rewritten text is both stored and copied back onto the Message, so the caller sees
            // exactly what was saved.
            contentTag = AnnotationService.parseTagAndAppendChatSessionId(
                    contentTag,chatSessionId,message.getSessionId());

            chatMessageDo.set("content_tag", contentTag);
            message.setContentTag(contentTag); // 更新消息内容
            // A message config in the content that says not to push the message overrides the
            // enable value written above and forces NO.
            GaiMsgConfig gaiMsgConfig = AnnotationService.parseGaiMsgConfig(contentTag);
            if(gaiMsgConfig!=null && !gaiMsgConfig.getNeedPushMsg()) {
                chatMessageDo.set("enable", EnableEnum.NO.getKeyStr());
            }
        }
        if(message.getSkillId() != null && message.getSkillId() > 0) {
            chatMessageDo.set("skillid", message.getSkillId());
        }
        if(message.getSkillType() != null && StringUtils.isNotEmpty(message.getSkillType())) {
            chatMessageDo.set("skilltype", message.getSkillType());
        }
        if (message.getSkillSrc() != null && StringUtils.isNotEmpty(message.getSkillSrc())) {
            chatMessageDo.set("skillsrc", message.getSkillSrc());
        }

        // 下面两个属性，优先取运行消息的assistantid，creatorid ，通过父消息关联取，RunStep消息没有保存下面两个属性
        fillSkillInfoForAssistantMessage(message, chatMessageDo, context);

        // This runs after fillSkillInfoForAssistantMessage, so a non-null userId on the message
        // replaces the creator copied from the run's user message.
        if(message.getUserId() != null) {
            chatMessageDo.set("creatorid", message.getUserId());
        }

        // createtime is reset to the current epoch milliseconds on every save, updates included.
        chatMessageDo.set("createtime", KDDateUtils.now().getTime());


        // A non-empty result array counts as success. Only then are the id read back and the
        // follow-up steps run.
        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{chatMessageDo});
        if (saveObjs != null && saveObjs.length > 0) {
            message.setMessageId((Long) chatMessageDo.getPkValue());
            log.info("saveMessage messageId:{}",message.getMessageId());
            message.setCreateTime(chatMessageDo.getDate("createtime"));
            // Order after saving: a RUNSTEP message is linked to its run step entry, an ASSISTANT
            // message marks the session's latest user message COMPLETED, and then the session row
            // is updated.
            updateMessageIdToRunStep(message);
            if(message.getType().longValue() == ChatMessageTypeEnum.ASSISTANT.getId().longValue()) {
                updateUserMessage2Completed(chatSessionId);
            }
            // The record is copied into an effectively final local so the lambda can capture it.
            DynamicObject finalChatMessageDo = chatMessageDo;
            // The session update runs on another thread and is not awaited. It may finish after
            // this method returns, and its failures do not reach the caller.
            ThreadUtils.execute(() -> updateLastMessageTime(finalChatMessageDo));
            log.info("save success size: {}", saveObjs.length);
        } else {
            log.info("sync fail.");
        }
        return message;
    }

    /**
     * 保存消息
     */
    public static Message saveMessage(String chatSessionId, Message message){
        // Same write flow as saveJavaMessage, with three differences: the record is loaded without
        // an exists check, new records get no traceid or chattraceid, and thought_tag is not
        // stored. The background task also appends the user and assistant pair to chat history.
        Long runId = message.getRunId();
        if(runId!=null && runId > 0){
            Run run = RunService.getRunById(message.getRunId());
            // 判断用户消息是否被取消，当前是否返回SSE消息
            if(userMessageCancelled(run.getMessageId())) {
                log.info("user message cancelled : {}", run.getMessageId());
                return message;
            }
        }

        Context context = FlowCacheData.getContext(chatSessionId);
        DynamicObject chatMessageDo = null;
        Long messageId = message.getMessageId();
        // A positive id goes straight to loadSingle. If nothing is found, a new record is created
        // below.
        if(messageId!=null && messageId > 0){
            chatMessageDo = BusinessDataServiceHelper.loadSingle(messageId,
                    GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
        }
        if(chatMessageDo==null) {
            chatMessageDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
            long id = ID.genLongId();
            chatMessageDo.set("id", id);
            // As in saveJavaMessage, only a newly created USER message gets a runId and a saved
            // IN_PROGRESS Run that points at the pre-generated message id.
            if(message.getType().intValue() == ChatMessageTypeEnum.USER.getId().longValue()) { // 只有用户消息需要生成runId
                runId = ID.genLongId();
                message.setRunId(runId);

                Run run = new Run();
                run.setSessionId(message.getSessionId());
                run.setMessageId(id);
                run.setStartedAt(KDDateUtils.now());
                run.setRunStatus(RunStepStatusEnum.IN_PROGRESS.getId());
                run.setRunId(runId);
                RunService.saveRun(run);
            }
        }
        if(message.getAssistantId() != null && message.getAssistantId() > 0) {
            chatMessageDo.set("assistantid", message.getAssistantId());
        }
        if(message.getRunId() != null && message.getRunId() > 0) {
            chatMessageDo.set("runid", message.getRunId());
        }
        if(message.getType() != null ) {
            chatMessageDo.set("type", message.getType());
        }

        if(message.getSessionId() != null && message.getSessionId() > 0) {
            chatMessageDo.set("sessionid", message.getSessionId());
        }
        if(message.getRunStepId() != null && message.getRunStepId() > 0) {
            chatMessageDo.set("runstepid", message.getRunStepId());
        }
        if(message.getConfigTag() != null && StringUtils.isNotEmpty(message.getConfigTag())) {
            chatMessageDo.set("config_tag", message.getConfigTag());
        }

        chatMessageDo.set("enable", message.getEnable());
        if(message.getContentTag() != null && StringUtils.isNotEmpty(message.getContentTag())) {
            String contentTag = message.getContentTag();
            contentTag = AnnotationService.parseTagAndAppendChatSessionId(
                    contentTag,chatSessionId,message.getSessionId());

            chatMessageDo.set("content_tag", contentTag);
            message.setContentTag(contentTag); // 更新消息内容
            GaiMsgConfig gaiMsgConfig = AnnotationService.parseGaiMsgConfig(contentTag);
            if(gaiMsgConfig!=null && !gaiMsgConfig.getNeedPushMsg()) {
                chatMessageDo.set("enable", EnableEnum.NO.getKeyStr());
            }
        }
        if(message.getSkillId() != null && message.getSkillId() > 0) {
            chatMessageDo.set("skillid", message.getSkillId());
        }
        if(message.getSkillType() != null && StringUtils.isNotEmpty(message.getSkillType())) {
            chatMessageDo.set("skilltype", message.getSkillType());
        }
        if (message.getSkillSrc() != null && StringUtils.isNotEmpty(message.getSkillSrc())) {
            chatMessageDo.set("skillsrc", message.getSkillSrc());
        }

        // 下面两个属性，优先取运行消息的assistantid，creatorid ，通过父消息关联取，RunStep消息没有保存下面两个属性
        fillSkillInfoForAssistantMessage(message, chatMessageDo, context);

        if(message.getUserId() != null) {
            chatMessageDo.set("creatorid", message.getUserId());
        }

        chatMessageDo.set("createtime", KDDateUtils.now().getTime());


        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{chatMessageDo});
        if (saveObjs != null && saveObjs.length > 0) {
            message.setMessageId((Long) chatMessageDo.getPkValue());
            log.info("saveMessage messageId:{}",message.getMessageId());
            message.setCreateTime(chatMessageDo.getDate("createtime"));
            updateMessageIdToRunStep(message);
            if(message.getType().longValue() == ChatMessageTypeEnum.ASSISTANT.getId().longValue()) {
                updateUserMessage2Completed(chatSessionId);
            }
            DynamicObject finalChatMessageDo = chatMessageDo;
            // Both tasks run in order on one background thread: the session's last-message data
            // first, then the chat history, which is written only for assistant messages.
            ThreadUtils.execute(() -> {
                updateLastMessageTime(finalChatMessageDo);
                saveChatItem(chatSessionId, finalChatMessageDo);
            });
            log.info("save success size: {}", saveObjs.length);
        } else {
            log.info("sync fail.");
        }
        return message;
    }

    /**
     * Applies only to ASSISTANT and RUNSTEP messages; other types are left as they are. The run's
     * user message, found through the Run's messageId, is the source of the skill, assistantid and
     * creatorid written onto the record. Nothing changes when the run or its user message cannot
     * be found.
     */
    private static void fillSkillInfoForAssistantMessage(Message message, DynamicObject chatMessageDo, Context context) {
        // 只有助手消息和步骤消息才需要填充skillid,assistantid,creatorid等。是开发者消息是不需要的
        if(message.getType().longValue() == ChatMessageTypeEnum.ASSISTANT.getId().longValue()
        || message.getType().longValue() == ChatMessageTypeEnum.RUNSTEP.getId().longValue()) {
            // getIdRunMap takes a set of ids, so a one-element set holds the message's runId.
            Set<Long> runIdSet = new HashSet<>(1);
            runIdSet.add(message.getRunId());
            Map<Long, Run> idRunMap = RunService.getIdRunMap(runIdSet);
            Run run = idRunMap.get(message.getRunId());
            if(run != null) {
                Long userMessageId = run.getMessageId();
                DynamicObject userMessageDo = BusinessDataServiceHelper.loadSingle(userMessageId,GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
                if(userMessageDo!=null) {
                    // skillid，skilltype，skillsrc 优先取用户消息的，用户消息的skillid为空时取当前技能的
                    Skill skill = context.getCurrentSkill();
                    if(skill!=null){
                        chatMessageDo.set("skillid", StringUtils.isNotEmpty(skill.getId()) ? Long.valueOf(Long.parseLong(skill.getId())):null);
                        chatMessageDo.set("skilltype", skill.getType()!=null ? skill.getType().name():null);
                        chatMessageDo.set("skillsrc", skill.getSkillSrc()!=null ? skill.getSkillSrc().getId():null);
                    }

                    // The user message's skill overrides the context skill only when its skillid
                    // is positive. Example: context skill "101" and user skillid 0 give skillid
                    // 101; a user skillid of 202 gives 202, together with that message's skilltype
                    // and skillsrc.
                    Long skillId = userMessageDo.getLong("skillid");
                    if (skillId != null && skillId > 0) {
                        chatMessageDo.set("skillid", userMessageDo.getLong("skillid"));
                        chatMessageDo.set("skilltype", userMessageDo.getString("skilltype"));
                        chatMessageDo.set("skillsrc", userMessageDo.getString("skillsrc"));
                    }
                    // assistantid and creatorid always come from the user message and replace
                    // values set earlier in the save. A null creator reference stores null.
                    chatMessageDo.set("assistantid", userMessageDo.getLong("assistantid"));
                    DynamicObject creatorDo = userMessageDo.getDynamicObject("creatorid");
                    chatMessageDo.set("creatorid", creatorDo!=null ? creatorDo.getPkValue():null);
                }
            }
        }
    }

    /**
     * 保存消息id到运行步骤表
     */
    private static void updateMessageIdToRunStep(Message message) {
        // messageId is unboxed, so it must already be set; the save paths set it just before this
        // call. Only RUNSTEP messages write their id into the run step entry row whose fentryid
        // equals the message's runStepId, using a direct SQL update on the aidb route. A count of
        // 0 means no row matched and is only logged.
        long messageId = message.getMessageId();
        if(message.getType().longValue() == ChatMessageTypeEnum.RUNSTEP.getId().longValue()){
            log.info("update messageId:{} to RunStep:{}",messageId,message.getRunStepId());
            int updateCount = DB.update(DBRoute.of("aidb"),
                    String.format("update %s set fstepchatitemid = ? where fentryid = ?", GaiTableEnum.T_GAI_RUN_STEP_ENTRY.getId()),
                    new Object[]{messageId, message.getRunStepId()});
            log.info("update messageId:{} to RunStep:{} -- updateCount:{}",messageId,message.getRunStepId(),updateCount);
        }
    }

    /**
     * 异步更新最后消息的时间和内容到会话表
     */
    private static void updateLastMessageTime(DynamicObject finalChatMessageDo){
        // Loads the session named by the message's sessionid and does nothing when it is missing.
        // The title and last user message are filled first, then lastmessagetime, which falls back
        // to now when createtime is null, all in one save.
        DynamicObject chatSessionDo = BusinessDataServiceHelper.loadSingle(finalChatMessageDo.getLong("sessionid"),GaiFormIdEnum.GAI_CHAT_SESSION.getId());
        if(chatSessionDo!=null){
            fillChatSessionTitleIfEmpty(finalChatMessageDo, chatSessionDo);
            updateMessage2LastUserMessage(finalChatMessageDo, chatSessionDo);
            Date lastMessageTime = finalChatMessageDo.getDate("createtime");
            chatSessionDo.set("lastmessagetime", lastMessageTime!=null ? lastMessageTime:KDDateUtils.now());
            SaveServiceHelper.save(new DynamicObject[]{chatSessionDo});
        }
    }

    /**
     * 如果是用户消息，则更新会话的最后用户消息
     */
    private static void updateMessage2LastUserMessage(DynamicObject finalChatMessageDo, DynamicObject chatSessionDo){
        // Only USER messages change lastusermessage. Tags are stripped, and text longer than
        // LAST_MESSAGE_MAX_LENGTH is cut and given "...". With a limit of 50, an 80-character text
        // becomes its first 50 characters plus "...", 53 in all.
        if(finalChatMessageDo.getInt("type") == ChatMessageTypeEnum.USER.getId().longValue()){
            String messageContent = finalChatMessageDo.getString("content_tag");
            messageContent = AnnotationService.clearTags(messageContent);
            if(StringUtils.length(messageContent)>AgentConstants.LAST_MESSAGE_MAX_LENGTH){
                messageContent = StringUtils.substring(messageContent, 0, AgentConstants.LAST_MESSAGE_MAX_LENGTH) + "...";
            }
            chatSessionDo.set("lastusermessage", messageContent);
        }
    }

    /**
     * 如果是用户消息且名称为空的，则更新名称 名称为用户的第一句话
     */
    private static void fillChatSessionTitleIfEmpty(DynamicObject finalChatMessageDo, DynamicObject chatSessionDo){
        // The session name is set only when it is empty and the user message has content, so only
        // the first user message with text names a session. The tag-free text is cut to
        // TITLE_MAX_LENGTH with no ellipsis and stored as a LocaleString.
        if(finalChatMessageDo.getInt("type") == ChatMessageTypeEnum.USER.getId().longValue()){
            String messageContent = finalChatMessageDo.getString("content_tag");
            String title = chatSessionDo.getString("name");
            if(StringUtils.isEmpty(title) && StringUtils.isNotEmpty(messageContent)){
                title = AnnotationService.clearTags(messageContent);
                if(StringUtils.length(title)>AgentConstants.TITLE_MAX_LENGTH){
                    title = StringUtils.substring(title, 0, AgentConstants.TITLE_MAX_LENGTH);
                }
                LocaleString name = new LocaleString(title);
                chatSessionDo.set("name", name);
            }
        }
    }

    /**
     * 保存聊天历史
     */
    private static void saveChatItem(String chatSessionId, DynamicObject assistantMessageDo){
        // Only ASSISTANT messages with a positive runid are recorded. The run's USER message is
        // looked up by runid, and two separate saves under FunctionCallPlanner.promptId append the
        // question and then the answer. Both keep their raw content_tag text.
        long type = assistantMessageDo.getLong("type");
        if(type == ChatMessageTypeEnum.ASSISTANT.getId().longValue()){
            long runId = assistantMessageDo.getLong("runid");
            if(runId > 0) {
                DynamicObject userMessageDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
                        new QFilter("runid", "=", runId)
                        .and("type", "=", ChatMessageTypeEnum.USER.getId()).toArray());
                if(userMessageDo!=null){
                    ChatHistoryService.save(chatSessionId, FunctionCallPlanner.promptId, Collections.singletonList(new ChatItem(
                            ChatMessageTypeEnum.USER.getId().intValue(), userMessageDo.getString("content_tag"))));
                    ChatHistoryService.save(chatSessionId, FunctionCallPlanner.promptId, Collections.singletonList(new ChatItem(
                            ChatMessageTypeEnum.ASSISTANT.getId().intValue(), assistantMessageDo.getString("content_tag"))));
                }
            }
        }
    }

    /**
     * 更新用户消息为已取消，说明用户已经停止并取消了消息,当前不能继续返回SSE消息
     */
    public static void updateUserMessage2Cancelled(String chatSessionId){
        // After this, userMessageCancelled reports true for the latest user message, and both save
        // paths skip writes for its run.
        updateUserMessageStatus(chatSessionId, RunStepStatusEnum.CANCELLED);
    }

    /**
     * 更新用户消息为已完成
     */
    public static void updateUserMessage2Completed(String chatSessionId){
        // Called from both save paths whenever an assistant message is saved.
        updateUserMessageStatus(chatSessionId, RunStepStatusEnum.COMPLETED);
    }

    /**
     * 更新用户消息状态
     */
    private static void updateUserMessageStatus(String chatSessionId, RunStepStatusEnum runStepStatusEnum){
        // Works on the session's USER message with the largest id and does nothing when the
        // session or the message is missing. Only the id, sessionid, type and runId fields are
        // loaded here, so the full record is reloaded before the status is set.
        ChatSessionDTO chatSessionDO = ChatService.getChatSession(chatSessionId);
        if(chatSessionDO==null)  return;

        DynamicObject[] messageDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
                "id,sessionid,type,runId",new QFilter("sessionid", "=", Long.parseLong(chatSessionDO.getSessionId()))
                .and("type", "=", ChatMessageTypeEnum.USER.getId()).toArray(),"id desc",1);
        if(messageDoArr!=null && messageDoArr.length>0){
            Long runId = messageDoArr[0].getLong("runId");
            // Only cancellation stops running work. Completion only writes the status below.
            if(runId!=null && runStepStatusEnum.getId().equals(RunStepStatusEnum.CANCELLED.getId())) {
                Context context = FlowCacheData.getContext(chatSessionId);
                Skill currentSkill = context.getCurrentSkill();
                Long skillId = 0L;
                // The agent is looked up by the current skill's id. Without a skill, or with an id
                // that is not positive, skillId stays 0.
                if(currentSkill != null && StringUtils.isNotEmpty(currentSkill.getId()) && Long.parseLong(currentSkill.getId()) > 0) {
                    skillId = Long.parseLong(currentSkill.getId());
                }
                Agent agent = AgentService.getAgent(skillId, true);
                if(agent!=null && agent.getProcessList()!=null && agent.getProcessList().size()>0) {
                    // Each agent process gets an ended Result with the error code "cancell",
                    // stored under "<chatSessionId>_<processId>", so session "abc" and process
                    // "p1" give "abc_p1". The cache writes happen before ClusterWaiter.release on
                    // the same key, so the end result is already stored when that key is released.
                    agent.getProcessList().forEach(process -> {
                        Result flowResult = new Result(Errors.OK);
                        flowResult.setStatus(Result.Status.END);
                        ErrorCode errorCode = new ErrorCode("cancell", "cancell the flow");
                        flowResult.setErrorCode(errorCode);
                        String key = String.format("%s_%s", context.getChatSessionId(), process.getId());
                        FlowCacheData.putCache(context.getChatSessionId(), key, JSON.toJSONString(flowResult));
                        // The session-wide flowCancelled flag is written once per process with the
                        // same value.
                        FlowCacheData.putCache(context.getChatSessionId(), "flowCancelled", "true");

                        ClusterWaiter.release(key);
                    });
                }
                // Each run has its own marker, so runId 42 uses "messageCanceledKey_42". It is
                // written only when absent, and repeated cancellations keep the first value.
                String messageCanceledKey = "messageCanceledKey_" + runId;
                String messageCanceled = (String) EngineCache.getAppCache(chatSessionId).get(messageCanceledKey, String.class);
                if (StringUtils.isEmpty(messageCanceled)) {
                    EngineCache.getAppCache(chatSessionId).put(messageCanceledKey, RunStepStatusEnum.CANCELLED.getId());
                }
            }

            // The status is written for both COMPLETED and CANCELLED. A failed save is only logged
            // and not reported to the caller.
            DynamicObject lastUserMessageDo = BusinessDataServiceHelper.loadSingle(
                    messageDoArr[0].getPkValue(),GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
            lastUserMessageDo.set("msgstatus", runStepStatusEnum.getId());
            Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{lastUserMessageDo});
            if (saveObjs != null && saveObjs.length > 0) {
                log.info("updateUserMessageStatus success size: {}", saveObjs.length);
            } else {
                log.info("updateUserMessageStatus fail.");
            }
        }
    }

    /**
     * Builds the API view of a run's ASSISTANT message and returns null when there is none. Ids
     * are sent as strings, createtime as formatted text, and annotations are parsed from the
     * content. The session for its sessionid must exist, and createtime must be set for
     * formatting.
     */
    public static ApiChatMessageDTO getAssistantMessage(long runId) {
        ApiChatMessageDTO apiChatMessageDTO =null;
        DynamicObject messageDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
                new QFilter("runid", "=", runId)
                .and("type", "=", ChatMessageTypeEnum.ASSISTANT.getId()).toArray());
        if(messageDo!=null){
            Long sessionId = messageDo.getLong("sessionid");
            ChatSessionDTO chatSessionDTO = ChatService.getChatSession(sessionId);
            apiChatMessageDTO = new ApiChatMessageDTO();
            apiChatMessageDTO.setChatSessionId(chatSessionDTO.getId());
            apiChatMessageDTO.setSessionId(StrUtils.longAsString(sessionId));
            apiChatMessageDTO.setRunId(StrUtils.longAsString(runId));
            apiChatMessageDTO.setMessageId(StrUtils.longAsString((Long) messageDo.getPkValue()));
            apiChatMessageDTO.setMessage(messageDo.getString("content_tag"));
            apiChatMessageDTO.setType(messageDo.getLong("type"));
            apiChatMessageDTO.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(messageDo.getDate("createtime")));
            List<BaseAnnotation> annotationList = AnnotationService.parseMessageAnnotations(apiChatMessageDTO.getMessage());
            apiChatMessageDTO.setAnnotations(annotationList);
            // Run data is optional: without a run record, runStatus and trace stay unset. Trace is
            // set only when metadata_tag is non-empty, and becomes an empty array when that JSON
            // has no "trace" key.
            DynamicObject runDo = BusinessDataServiceHelper.loadSingle(runId, GaiFormIdEnum.GAI_RUN.getId());
            if(runDo!=null){
                apiChatMessageDTO.setRunStatus(runDo.getString("runstatus"));

                String metadataTag = runDo.getString("metadata_tag");
                if(StringUtils.isNotEmpty(metadataTag)){
                    JSONObject metadataTagJo = JSONObject.parseObject(metadataTag);
                    JSONArray traceJa = metadataTagJo.getJSONArray("trace");
                    apiChatMessageDTO.setTrace(traceJa!=null ? traceJa:new JSONArray());
                }
            }
        }
        return apiChatMessageDTO;
    }

    /**
     * 根据chatTraceId获取对话消息
     */
    public static Message getAgentMessage(String chatTraceId, ChatMessageTypeEnum chatMessageTypeEnum) {
        // Returns one enabled message of the given type for the chat trace, or null. Only the
        // listed columns are loaded, so fields such as runid, runstepid and msgstatus stay unset
        // on the result.
        Message message = null;
        QFilter qFilter = new QFilter("chattraceid", "=", chatTraceId)
                .and("type", "=", chatMessageTypeEnum.getId())
                .and("enable", "=", EnableEnum.YES.getKeyStr());
        DynamicObject messageDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
                "id,type,content_tag,config_tag,thought_tag,traceid,chattraceid,sessionid,skillid,skilltype,assistantid,creatorid",
                qFilter.toArray());
        if(messageDo!=null){
            message = new Message();
            message.setMessageId((Long)messageDo.getPkValue());
            message.setType(messageDo.getLong("type"));
            message.setContentTag(messageDo.getString("content_tag"));
            message.setTraceId(messageDo.getLong("traceid"));
            message.setChatTraceId(messageDo.getString("chattraceid"));
            message.setSessionId(messageDo.getLong("sessionid"));
            message.setSkillId(messageDo.getLong("skillid"));
            message.setSkillType(messageDo.getString("skilltype"));
            message.setAssistantId(messageDo.getLong("assistantid"));
            message.setThought(messageDo.getString("thought_tag"));
            DynamicObject creatorDo = messageDo.getDynamicObject("creatorid");
            message.setUserId(creatorDo != null ? (Long) creatorDo.getPkValue() : null);
            message.setConfigTag(messageDo.getString("config_tag"));
        }
        return message;
    }

    /**
     * 根据chatTraceId获取指定类型的多条消息，并合并为单条消息返回
     */
    public static Message getProcessAnswerMessage(String chatTraceId, ChatMessageTypeEnum[] chatMessageTypeEnums) {
        // Merges every enabled message of the given types for a chat trace, in ascending id order,
        // into one Message. Header fields come from the first record only. If the result array is
        // empty, a Message with only null fields is returned.
        Message message = null;
        QFilter qFilter = new QFilter("chattraceid", "=", chatTraceId)
                .and("type", "in", Arrays.stream(chatMessageTypeEnums).map(ChatMessageTypeEnum::getId).collect(Collectors.toList()))
                .and("enable", "=", EnableEnum.YES.getKeyStr());
        DynamicObject[] messageDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
                "id,type,content_tag,thought_tag,traceid,chattraceid,sessionid,skillid,skilltype,assistantid",
                qFilter.toArray(), "id asc");
        if(messageDoArr != null) {
            message = new Message();
            StringBuilder answerSb = null;
            for(int i=0; i<messageDoArr.length; i++) {
                DynamicObject messageDo = messageDoArr[i];
                if(i==0) {
                    message.setMessageId((Long)messageDo.getPkValue());
                    message.setType(messageDo.getLong("type"));
                    message.setTraceId(messageDo.getLong("traceid"));
                    message.setChatTraceId(messageDo.getString("chattraceid"));
                    message.setSessionId(messageDo.getLong("sessionid"));
                    message.setSkillId(messageDo.getLong("skillid"));
                    message.setSkillType(messageDo.getString("skilltype"));
                    message.setAssistantId(messageDo.getLong("assistantid"));
                }

                String thoughtTag = messageDo.getString("thought_tag");
                String contentTag = messageDo.getString("content_tag");
                if(StringUtils.isNotEmpty(thoughtTag)) {
                    // A non-empty thought is wrapped before the content. With a first message of
                    // thought "T" and content "A" and a second of content "B", the merged content
                    // is "<think>T</think>\nA\nB".
                    contentTag = String.format("<think>%s</think>\n%s", thoughtTag, contentTag);
                }

                // The builder is created from the first part, so newlines go only between parts
                // and never at the start.
                answerSb = answerSb == null ? new StringBuilder(contentTag) :
                        answerSb.append("\n").append(contentTag);
            }
            message.setContentTag(answerSb!=null ? answerSb.toString():null);
        }
        return message;
    }
}
