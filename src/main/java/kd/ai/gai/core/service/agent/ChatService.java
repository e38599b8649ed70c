/*
 * Stores and reads chat sessions and chat messages as platform records, and pushes user and
 * assistant message text to the client as a sequence of chunks followed by end-of-stream events.
 * Session records are keyed both by a generated primary key and by the external chatSessionId
 * string, and message records refer to a session by that primary key. History reads first map rows
 * to DTOs in transChatMessageDTOList, then batch-load feedback, run status, run-step details and
 * skill names in separate fill passes, each with one query per pass rather than one per message.
 * The per-session EngineCache app cache is shared state: streaming methods keep the resolved Skill
 * there between chunks, and startJavaAgentChat stores agent details there before the handler runs.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.gai.core.api.mservice.query.MsRequiredParams;
import kd.ai.gai.core.constant.agent.AgentConstants;
import kd.ai.gai.core.domain.dto.CallBackInfo;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.ApiChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.ChatUser;
import kd.ai.gai.core.domain.dto.agent.Feedback;
import kd.ai.gai.core.domain.dto.agent.GaiMsgConfig;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.domain.dto.agent.RunStepMessage;
import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;
import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.AgentMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.agent.CtrlStrategyEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.RoleModeEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.enuz.agent.RunStepTypeEnum;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.rag.split.TextSplitter;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.op.IClientTypeService;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ChatService {

	private static final Log log = LogFactory.getLog(ChatService.class);
	/**
	 * Created once per class load; saveChatSession uses it to turn the context's slide environment
	 * into a client type id.
	 */
	private static final IClientTypeService clientTypeService = IClientTypeService.create();

	/**
	 * Creates and saves a new enabled-or-disabled session record for chatSessionId, returning its
	 * DTO, or null when the save reports no saved objects.
	 */
	public static ChatSessionDTO saveChatSession(String chatSessionId, String title, long assistantId,
												 EnableEnum enableEnum) {
		// The context comes from the flow cache and may be null; then client type, operator name,
		// creator and context_tag are left unset on the new record.
		Context context = FlowCacheData.getContext(chatSessionId);
		title = AnnotationService.clearTags(title);
		// lastMessage is captured after tag cleaning but before the title is cut, so each limit
		// applies to the full cleaned text. If the title limit were 20 and the last-message limit
		// 50, a 60-character title gives a 20-character name and a 53-character lastusermessage,
		// the 50 kept characters plus "...".
		String lastMessage = title;
		if (StringUtils.length(title) > AgentConstants.TITLE_MAX_LENGTH) {
			title = StringUtils.substring(title, 0, AgentConstants.TITLE_MAX_LENGTH);
		}
		if (StringUtils.length(lastMessage) > AgentConstants.LAST_MESSAGE_MAX_LENGTH) {
			lastMessage = StringUtils.substring(lastMessage, 0, AgentConstants.LAST_MESSAGE_MAX_LENGTH) + "...";
		}
		RequestContext rc = RequestContext.get();
		long userOrgId = rc.getOrgId();
		// One generated id serves as both the primary key and masterid.
		long id = ID.genLongId();
		DynamicObject chatSessionDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_CHAT_SESSION.getId());
		chatSessionDo.set("id", id);
		chatSessionDo.set("lastmessagetime", KDDateUtils.now());
		chatSessionDo.set("name", title);
		chatSessionDo.set("lastusermessage", lastMessage);
		chatSessionDo.set("assistantid", assistantId);
		chatSessionDo.set("chatsessionid", chatSessionId);
		chatSessionDo.set("masterid", id);
		chatSessionDo.set("enable", enableEnum.getKeyStr());
		// All three org fields take the org of the current request, and the control strategy is
		// ALL.
		chatSessionDo.set("ctrlstrategy", CtrlStrategyEnum.ALL.getId());
		chatSessionDo.set("org", userOrgId);
		chatSessionDo.set("createorg", userOrgId);
		chatSessionDo.set("useorg", userOrgId);
		if (context != null) {
			chatSessionDo.set("clienttype", clientTypeService.slideEnv2ClientType(context.getSlideenv()).getId());
			chatSessionDo.set("opusername", context.getOpUserName());
			// The creator is the operator's user record when the context carries a positive
			// operator id, otherwise the current request user.
			chatSessionDo.set("creator", context.getOpUserId() != null && context.getOpUserId() > 0 ? BusinessDataServiceHelper.loadSingleFromCache(context.getOpUserId(), "bos_user")
					: UserServiceHelper.getCurrentUser("id"));
			// The whole context is serialized into context_tag; updateChatSession later rewrites
			// this field from the flow cache.
			String jsonString = JSON.toJSONString(context);
			chatSessionDo.set("context_tag", jsonString);
		}

		Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{chatSessionDo});
		// The base-data add-new handler runs with the request org whether or not the save reported
		// success.
		BaseDataServiceHelper.baseDataAddnewHandler(chatSessionDo, userOrgId);
		if (saveObjs != null && saveObjs.length > 0) {
			log.info("save success size: {}", saveObjs.length);
			// The DTO is built from the in-memory record just saved, not reloaded.
			return transChatSessionDTO(chatSessionDo);
		} else {
			log.info("save fail.");
			return null;
		}
	}

	/**
	 * Maps session primary keys to their chatsessionid strings; null or empty input skips the
	 * query and yields an empty map.
	 */
	public static Map<Long, String> getSessionIdList(List<String> chatSessionIdList) {
		Map<Long, String> map = new HashMap<>();
		if (CollectionUtils.isNotEmpty(chatSessionIdList)) {
			DynamicObject[] doArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_SESSION.getId(),
					"id,chatsessionid", new QFilter("chatsessionid", "in", chatSessionIdList).toArray());
			if (doArr != null) {
				for (DynamicObject dynamicObject : doArr) {
					map.put((Long) dynamicObject.getPkValue(), dynamicObject.getString("chatsessionid"));
				}
			}
		}

		return map;
	}

	/**
	 * Looks a session up by its external chatsessionid string and returns null when no record
	 * matches.
	 */
	public static ChatSessionDTO getChatSession(String chatSessionId) {
		ChatSessionDTO chatSessionDTO = null;
		DynamicObject chatSessionDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_SESSION.getId(), new QFilter("chatsessionid", "=", chatSessionId).toArray());
		if (chatSessionDo != null) {
			chatSessionDTO = transChatSessionDTO(chatSessionDo);
		}
		return chatSessionDTO;
	}

	/**
	 * Same lookup as the string overload but by the record's primary key.
	 */
	public static ChatSessionDTO getChatSession(Long sessionId) {
		ChatSessionDTO chatSessionDTO = null;
		DynamicObject chatSessionDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_SESSION.getId(), new QFilter("id", "=", sessionId).toArray());
		if (chatSessionDo != null) {
			chatSessionDTO = transChatSessionDTO(chatSessionDo);
		}
		return chatSessionDTO;
	}

	/**
	 * Pushes one chunk of thinking text under the think_chat action, carrying session, run, step
	 * and message ids and the run's status when the run exists. An empty chunk pushes nothing.
	 */
	public static void pushAssistantStreamThinkMessage(Context context, Message message, String streamThinkMessage, int seqNo) {
		Run run = RunService.getRunById(message.getRunId());
		String runId = StrUtils.longAsString(message.getRunId());
		String messageId = StrUtils.longAsString(message.getMessageId());
		String runStepId = StrUtils.longAsString(message.getRunStepId());
		if (StringUtils.isNotEmpty(streamThinkMessage)) {
			ChatMessageDTO chatMessageDTO = new ChatMessageDTO();
			chatMessageDTO.setId(context.getChatSessionId());
			chatMessageDTO.setTaskId(runId);
			chatMessageDTO.setMessageId(messageId);
			chatMessageDTO.setType(message.getType());
			chatMessageDTO.setRunId(runId);
			chatMessageDTO.setRunStepId(runStepId);
			chatMessageDTO.setStream(true);
			chatMessageDTO.setMessage(streamThinkMessage);
			chatMessageDTO.setSeqNo(seqNo);
			if (run != null) {
				chatMessageDTO.setRunStatus(run.getRunStatus());
			}
			PushMsgService.pushResult(context, ResultActionType.think_chat.name(), chatMessageDTO);
		}
	}

	/**
	 * Pushes one chunk of assistant text and, when isEnd is set, closes the stream and fires the
	 * configured callback. Nothing at all happens, not even end handling, when the message's
	 * contentTag is empty.
	 */
	public static void pushAssistantStreamMessage(Context context, Message message, String streamMessageContent,
												  boolean isEnd, String configTag, int seqNo) {
		String contentTag = message.getContentTag();
		// The resolved Skill is cached per message id so each chunk of the same message avoids
		// reloading the skill record; the entry is removed once the end chunk is handled.
		String skillMessageCache = "skillMessageCache_" + message.getMessageId();
		Skill skill = (Skill)EngineCache.getAppCache(context.getChatSessionId()).get(skillMessageCache, Skill.class);
		// When the message carries no positive skill id, getSkill returns null, so the lookup runs
		// again on every chunk.
		if (skill == null) {
			skill = getSkill(message);
			EngineCache.getAppCache(context.getChatSessionId()).put(skillMessageCache, skill);
		}
		Run run = RunService.getRunById(message.getRunId());
		if (StringUtils.isNotEmpty(contentTag)) {
			String runId = StrUtils.longAsString(message.getRunId());
			// Here the task id is the run id; the other overload takes it from the caller.
			String taskId = runId;
			String messageId = StrUtils.longAsString(message.getMessageId());
			String runStepId = StrUtils.longAsString(message.getRunStepId());

			// An empty chunk skips the push, but the isEnd block below still runs, so a final call
			// may carry no text.
			if (StringUtils.isNotEmpty(streamMessageContent)) {
				List<BaseAnnotation> annotationList = AnnotationService.parseMessageAnnotations(contentTag);
				ChatMessageDTO chatMessageDTO = new ChatMessageDTO();
				chatMessageDTO.setId(context.getChatSessionId());
				chatMessageDTO.setTaskId(taskId);
				chatMessageDTO.setMessageId(messageId);
				chatMessageDTO.setType(message.getType());
				chatMessageDTO.setRunId(runId);
				chatMessageDTO.setRunStepId(runStepId);
				chatMessageDTO.setStream(true);
				chatMessageDTO.setSkill(skill);
				chatMessageDTO.setAnnotations(annotationList);
				chatMessageDTO.setMessage(streamMessageContent);
				// The index is the length of the message's contentTag, not of this chunk.
				chatMessageDTO.setIndex(contentTag.length());
				chatMessageDTO.setSeqNo(seqNo);
				if (run != null) {
					chatMessageDTO.setRunStatus(run.getRunStatus());
				}
				PushMsgService.pushResult(context, ResultActionType.chat.name(), chatMessageDTO);
			}
			// End order: stream-down and waiting-done events for the run, then the skill cache
			// entry is dropped, then the callback runs with the finished assistant message.
			if (isEnd) {
				PushMsgService.pushStreamDown(context, runId, "0", "", messageId, runId);
				PushMsgService.pushWaitingDone(context, 0L, runId);
				EngineCache.getAppCache(context.getChatSessionId()).remove(skillMessageCache);
				//回调逻辑
				callbackV1(message, configTag);
			}
		}
	}

	/**
	 * 消息生成完毕之后，如果配置了回调函数，需要通过msg调用
	 */
	public static void pushAssistantStreamMessage(Context context, Message message, String streamMessageContent,
												  boolean isEnd, String configTag, int seqNo, String taskId) {
		// Same flow as the overload above except that the pushed chunk carries the caller's
		// taskId; the end-of-stream events still use the run id.
		String contentTag = message.getContentTag();
		String skillMessageCache = "skillMessageCache_" + message.getMessageId();
		Skill skill = (Skill)EngineCache.getAppCache(context.getChatSessionId()).get(skillMessageCache, Skill.class);
		if (skill == null) {
			skill = getSkill(message);
			EngineCache.getAppCache(context.getChatSessionId()).put(skillMessageCache, skill);
		}
		Run run = RunService.getRunById(message.getRunId());
		if (StringUtils.isNotEmpty(contentTag)) {
			String runId = StrUtils.longAsString(message.getRunId());
			String messageId = StrUtils.longAsString(message.getMessageId());
			String runStepId = StrUtils.longAsString(message.getRunStepId());
			if (StringUtils.isNotEmpty(streamMessageContent)) {
				List<BaseAnnotation> annotationList = AnnotationService.parseMessageAnnotations(contentTag);
				ChatMessageDTO chatMessageDTO = new ChatMessageDTO();
				chatMessageDTO.setId(context.getChatSessionId());
				chatMessageDTO.setTaskId(taskId);
				chatMessageDTO.setMessageId(messageId);
				chatMessageDTO.setType(message.getType());
				chatMessageDTO.setRunId(runId);
				chatMessageDTO.setRunStepId(runStepId);
				chatMessageDTO.setStream(true);
				chatMessageDTO.setSkill(skill);
				chatMessageDTO.setAnnotations(annotationList);
				chatMessageDTO.setMessage(streamMessageContent);
				chatMessageDTO.setIndex(contentTag.length());
				chatMessageDTO.setSeqNo(seqNo);
				if(run != null){
					chatMessageDTO.setRunStatus(run.getRunStatus());
				}
				PushMsgService.pushResult(context, ResultActionType.chat.name(), chatMessageDTO);
			}
			if (isEnd) {
				PushMsgService.pushStreamDown(context, runId, "0", "", messageId, runId);
				PushMsgService.pushWaitingDone(context, 0L, runId);
				EngineCache.getAppCache(context.getChatSessionId()).remove(skillMessageCache);
				//回调逻辑
				callbackV1(message, configTag);
			}
		}
	}

	/**
	 * Invokes a configured business service once a message is complete. configTag must be JSON
	 * text; a non-empty value that does not parse makes parseObject throw into the pushing method.
	 */
	private static void callbackV1(Message message, String configTag) {
		log.info("lastUserMessage:{}, configTag:{}", message.getMessageId(), configTag);
		//回调
		if(StringUtils.isNotEmpty(configTag)){
			JSONObject configJo = JSONObject.parseObject(configTag);
			CallBackInfo callBackInfo = null;  //消息生成完毕之后，如果配置了回调函数，需要通过msg调用
			JSONObject callBackInfoJo = configJo.getJSONObject("callBackInfo");
			// Without a callBackInfo object nothing is invoked; requiredParams is optional and
			// stays null when absent.
			if (callBackInfoJo != null) {
				callBackInfo = JSONObject.toJavaObject(callBackInfoJo, CallBackInfo.class);
				log.info("start trigger callback ...");
				MsRequiredParams msRequiredParams = null;
				JSONObject msRequiredParamsJo = configJo.getJSONObject("requiredParams");
				if (msRequiredParamsJo != null) {
					msRequiredParams = JSONObject.toJavaObject(msRequiredParamsJo, MsRequiredParams.class);
				}
				// The callback's second argument is the assistant message of this run, loaded by
				// run id, serialized to JSON.
				ApiChatMessageDTO apiChatMessageDTO = MessageService.getAssistantMessage(message.getRunId());

				log.info("execute mservice requiredParams:{}, bizParams:{}", JSONObject.toJSONString(msRequiredParams),
						JSONObject.toJSONString(apiChatMessageDTO));
				// Both arguments are passed as JSON strings, required params first; the returned
				// value is only logged.
				Object obj = DispatchServiceHelper.invokeBizService(callBackInfo.getCloudId(), callBackInfo.getAppId(),
						callBackInfo.getServiceName(), callBackInfo.getMethodName(), new Object[]{JSONObject.toJSONString(msRequiredParams),
								JSONObject.toJSONString(apiChatMessageDTO)});
				log.info("callback result : {}", JSONObject.toJSONString(obj));
			}
		}
	}

	/**
	 * Pushes a complete stored message as if it were streamed: the text is split into chunks, each
	 * pushed after a short random pause, then a streamDone and a waiting-done event follow. A
	 * message whose config says needPushMsg is false is not pushed, and an empty contentTag pushes
	 * nothing.
	 */
	public static void pushUserOrAssistantMessage(Context context, Message message) {
		String contentTag = message.getContentTag();
		// 消息是否需要推送过滤
		GaiMsgConfig gaiMsgConfig = AnnotationService.parseGaiMsgConfig(contentTag);
		// 如果gaiMsgConfig.needPushMsg为false，则说明该消息不需要推送
		if(gaiMsgConfig != null && !gaiMsgConfig.getNeedPushMsg()) {
			return;
		}
		Skill skill = getSkill(message);
		// Only assistant messages are split into several chunks; other types go out as one chunk,
		// though every chunk is flagged as streamed.
		boolean stream = ChatMessageTypeEnum.ASSISTANT.getId().intValue() == message.getType().intValue();
		Run run = RunService.getRunById(message.getRunId());
		if (StringUtils.isNotEmpty(contentTag)) {
			// Each annotation tag with its content is swapped for an indexed placeholder so the
			// splitter cannot cut through a tag. If the list holds strings A and B, every A
			// becomes [gaitag]0[/gaitag] and every B becomes [gaitag]1[/gaitag]; the list stays in
			// scope to restore them per chunk.
			List<String> tagAndContentList = AnnotationService.parseTagAndContentList(contentTag);
			if (CollectionUtils.isNotEmpty(tagAndContentList)) {
				for (int i = 0; i < tagAndContentList.size(); i++) {
					contentTag = StringUtils.replace(contentTag, tagAndContentList.get(i), String.format("[gaitag]%s[/gaitag]", i));
				}
			}
			// TextSplitter works on the placeholder text, so chunk boundaries never fall inside an
			// annotation.
			List<String> textList = stream ? TextSplitter.splitText(contentTag) : Collections.singletonList(contentTag);
			if (CollectionUtils.isNotEmpty(textList)) {
				// Annotations are parsed from the original content, not from the placeholder text.
				List<BaseAnnotation> annotationList = AnnotationService.parseMessageAnnotations(message.getContentTag());
				String runId = StrUtils.longAsString(message.getRunId());
				String taskId = runId;
				String messageId = StrUtils.longAsString(message.getMessageId());
				String runStepId = StrUtils.longAsString(message.getRunStepId());
				ChatMessageDTO chatMessageDTO = new ChatMessageDTO();
				chatMessageDTO.setId(context.getChatSessionId());
				chatMessageDTO.setTaskId(taskId);
				chatMessageDTO.setMessageId(messageId);
				chatMessageDTO.setType(message.getType());
				chatMessageDTO.setRunId(runId);
				chatMessageDTO.setRunStepId(runStepId);
				chatMessageDTO.setStream(true);
				chatMessageDTO.setSkill(skill);
				chatMessageDTO.setAnnotations(annotationList);
				if (run != null) {
					chatMessageDTO.setRunStatus(run.getRunStatus());
				}
				StringBuilder pushedMsgSb = new StringBuilder();
				// This is the same DTO instance as chatMessageDTO, so the fields cleared after the
				// loop are cleared on the object every chunk used.
				ChatMessageDTO streamDoneMessageDTO = chatMessageDTO;
				// Running character offset of the restored text: chunks of 5 and 7 characters get
				// indexes 0 and 5, and a third chunk would get 12.
				int index = 0;
				for (int i = 0; i < textList.size(); i++) {
					// Pauses 0 to 499 milliseconds before each chunk, since the upper bound of
					// nextInt is exclusive.
					ThreadUtils.sleep(RandomUtils.nextInt(0, 500));
					// Cancellation is checked before every chunk against the run's user message.
					// On cancel the stored message content is cut down to the text already pushed,
					// and the method returns without streamDone or waiting-done events.
					if (run != null && MessageService.userMessageCancelled(run.getMessageId())) {
						log.info("user message cancelled : {}", run.getMessageId());
						DynamicObject messageDo = BusinessDataServiceHelper.loadSingle(message.getMessageId(), GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
						if (messageDo != null) {
							messageDo.set("content_tag", pushedMsgSb.toString());
							SaveServiceHelper.save(new DynamicObject[]{messageDo});
						}
						return;
					}
					String text = textList.get(i);
					List<String> gaitagAndContentList = AnnotationService.parseTagAndContentList(text);
					if (CollectionUtils.isNotEmpty(gaitagAndContentList)) {
						for (int j = 0; j < gaitagAndContentList.size(); j++) {
							String gaitagAndContent = gaitagAndContentList.get(j);
							// The number inside a placeholder is its position in
							// tagAndContentList, so [gaitag]1[/gaitag] is restored to the second
							// tag string.
							int gaitagIndex = Integer.parseInt(gaitagAndContent.replace("[gaitag]", "").replace("[/gaitag]", ""));
							text = StringUtils.replace(text, gaitagAndContent, tagAndContentList.get(gaitagIndex));
						}
					}
					chatMessageDTO.setMessage(text);
					chatMessageDTO.setIndex(index);
					index += text.length();
					PushMsgService.pushResult(context, ResultActionType.chat.name(), chatMessageDTO);
					pushedMsgSb.append(text);
				}
				// The streamDone event carries the message identity and run status but no text,
				// step id or annotations.
				streamDoneMessageDTO.setMessage(null);
				streamDoneMessageDTO.setRunStepId(null);
				streamDoneMessageDTO.setAnnotations(null);
				PushMsgService.pushResult(context, ResultActionType.streamDone.name(), streamDoneMessageDTO);
			}
			// Sent whenever contentTag is non-empty, even when splitting produced no chunks.
			PushMsgService.pushWaitingDone(context, 0L, String.valueOf(message.getRunId()));
		}
	}


	/**
	 * Resolves a message's skill by id and type, or null when the message has no positive skill id
	 * or the record is missing. A PROCESS type, compared case-insensitively, reads the process
	 * form; any other type reads the agent form.
	 */
	private static Skill getSkill(Message message) {
		Skill skill = null;
		Long skillId = message.getSkillId();
		if (skillId != null && skillId > 0) {
			String skillType = message.getSkillType();
			DynamicObject skillDo = null;
			if (StringUtils.equalsIgnoreCase(skillType, Skill.Type.PROCESS.name())) {
				skillDo = BusinessDataServiceHelper.loadSingle(skillId, GaiFormIdEnum.GAI_PROCESS.getId());
			} else {
				skillDo = BusinessDataServiceHelper.loadSingle(skillId, GaiFormIdEnum.GAI_AGENT.getId());
			}
			if (skillDo != null) {
				skill = new Skill();
				skill.setId(String.valueOf(skillDo.getPkValue()));
				skill.setName(skillDo.getString("name"));
				skill.setType(Skill.getTypeByName(skillType));
				// Only an AGENT type gets a picture URL, so a skill of another non-process type
				// comes back without one.
				if (StringUtils.equalsIgnoreCase(skillType, Skill.Type.AGENT.name())) {
					skill.setPicture(AgentService.assemblyPictureWebUrl(skillDo.getString("picture")));
				}
			}
		}
		return skill;
	}

	/**
	 * Uses the user id of the current request.
	 */
	public static ChatUser getChatUser() {
		return getChatUser(RequestContext.get().getCurrUserId());
	}

	public static ChatUser getChatUser(long userId) {
		DynamicObject userDo = UserServiceHelper.getCurrentUser("name");
		ChatUser chatUser = new ChatUser();
		chatUser.setUserId(StrUtils.longAsString(userId));
		chatUser.setUserName(userDo.getString("name"));
		// The avatar is looked up for userId; the picture stays null when the returned map has no
		// entry for it.
		Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), true);
		chatUser.setPicture(userAvatarPathMap.get(userId));
		return chatUser;
	}

	/**
	 * Pages a session's visible messages backwards by message id. The client sends the smallest id
	 * of the previous page as lasId, and each page comes back oldest first. A pageSize of -1 loads
	 * everything; an unknown session yields an empty PageResult without a list.
	 */
	public static PageResult<ChatMessageDTO> getChatMessagePage(String chatSessionId, PageQuery pageQuery) {
		PageResult<ChatMessageDTO> pageResult = new PageResult<>();
		ChatSessionDTO chatSessionDTO = getChatSession(chatSessionId);
		if (chatSessionDTO != null) {
			long sessionId = Long.parseLong(chatSessionDTO.getSessionId());
			String searchKey = pageQuery.getSearchKey();
			int pageSize = pageQuery.getPageSize();
			Long lastMessageId = pageQuery.getLasId();
			// Only enabled USER, ASSISTANT, PROCESS and VISION messages are listed; RUNSTEP
			// messages are attached to their run's message by fillRunStepChatList instead.
			QFilter qFilter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr()).and("sessionid", "=", sessionId)
					.and("type", "in", Arrays.asList(ChatMessageTypeEnum.USER.getId(), ChatMessageTypeEnum.ASSISTANT.getId(), ChatMessageTypeEnum.PROCESS.getId(), ChatMessageTypeEnum.VISION.getId()));
			if (StringUtils.isNotEmpty(searchKey)) {
				// The search matches anywhere in the message's name field.
				qFilter.and("name", "like", "%" + searchKey + "%");
			}
			// Strictly smaller ids only, so the cursor message itself is not repeated.
			if (lastMessageId != null && lastMessageId > 0) {
				qFilter.and("id", "<", lastMessageId);
			}
			// One extra row is loaded to learn whether another page exists. With pageSize 10,
			// eleven rows are asked for.
			int loadPageSize = (pageSize == -1) ? pageSize : pageSize + 1;
			// 可以过滤节点消息
			DynamicObject[] chatMessageDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
					"id,sessionid,type,content_tag,runid,runstepid,createtime,config_tag,thought_tag,assistantid,skillid,skilltype,skillsrc,msgstatus,chattraceid", qFilter.toArray(), "id desc", loadPageSize);
			List<ChatMessageDTO> chatMessageDTOList = transChatMessageDTOList(chatSessionId, chatMessageDoArr);
			if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
				// Rows are in descending id order, so the extra row is the oldest one. If 11 rows
				// come back for a page size of 10, hasMore is set and the 10 newest are kept.
				if (pageSize != -1 && chatMessageDTOList.size() > pageSize) {
					pageResult.setHasMore(true);
					chatMessageDTOList = chatMessageDTOList.subList(0, chatMessageDTOList.size() - 1);
				}
				// The fill passes each issue one batch query for the whole page; fillSkillInfo
				// replaces the id-and-type skill stubs with named skills.
				fillUserFeedback(chatMessageDTOList);
				fillRunInfo(chatMessageDTOList);
				fillRunStepChatList(chatMessageDTOList);
				//填充技能相关信息
				fillSkillInfo(chatMessageDTOList);
			}
			// Re-sorted ascending by numeric message id so the page reads oldest to newest.
			chatMessageDTOList = chatMessageDTOList.stream().sorted(Comparator.comparingLong(chatMessageDTO -> Long.parseLong(chatMessageDTO.getMessageId())))
					.collect(Collectors.toList());
			pageResult.setList(chatMessageDTOList);
		}
		return pageResult;
	}

	/**
	 * 会话消息内容随用户提问，不分页，返回全部消息
	 */
	public static List<ChatMessageDTO> getChatMessageList(Set<Long> sessionIdList, Date startTime) {
		// User messages count only once COMPLETED, while assistant and process messages are taken
		// in any status.
		QFilter userTypeQFilter = new QFilter("type", "=", ChatMessageTypeEnum.USER.getId())
				.and("msgstatus", "=", RunStepStatusEnum.COMPLETED.getId());
		QFilter typeQFilter = new QFilter("type", "in", Arrays.asList(ChatMessageTypeEnum.ASSISTANT.getId(),
				ChatMessageTypeEnum.PROCESS.getId())).or(userTypeQFilter);
		// Only enabled messages of the given sessions; startTime, when set, keeps messages created
		// strictly after it.
		QFilter qFilter = new QFilter("sessionid", "in", sessionIdList).and("enable", "=", EnableEnum.YES.getKeyStr())
				.and(typeQFilter);
		if (startTime != null) {
			qFilter.and("createtime", ">", startTime);
		}

		// 会话消息列表可过滤节点消息
		DynamicObject[] chatMessageDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
				"id,sessionid,type,content_tag,runid,runstepid,createtime,config_tag,thought_tag,assistantid,skillid,skilltype,skillsrc,msgstatus,chattraceid", qFilter.toArray(), "id asc");
		// No chatSessionId is known here, so each DTO's id stays null; run-step lists and skill
		// names are not filled for this list.
		List<ChatMessageDTO> chatMessageDTOList = transChatMessageDTOList(null, chatMessageDoArr);
		if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
			fillUserFeedback(chatMessageDTOList);
			fillRunInfo(chatMessageDTOList);
		}
		return chatMessageDTOList;
	}





	/**
	 * Replaces each message's skill stub with a full Skill holding name and, for agents, a
	 * picture. Ids are grouped by type and loaded in at most one query per type, and results are
	 * keyed as id_TYPE, for example 123_AGENT.
	 */
	private static List<ChatMessageDTO> fillSkillInfo(List<ChatMessageDTO> chatMessageDTOList) {
		if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
			List<Long> processIdList = new ArrayList<>(10);
			List<Long> agentIdList = new ArrayList<>(10);
			for (ChatMessageDTO chatMessageDTO : chatMessageDTOList) {
				Skill skill = chatMessageDTO.getSkill();
				// A skill without a type joins neither id list, and its key such as 123_ never
				// matches, so the stub stays as it is.
				if (skill != null && skill.getType() != null) {
					Skill.Type type = skill.getType();
					// Any type other than PROCESS is treated as an agent id.
					if (StringUtils.equalsIgnoreCase(type.name(), Skill.Type.PROCESS.name())) {
						processIdList.add(Long.parseLong(skill.getId()));
					} else {
						agentIdList.add(Long.parseLong(skill.getId()));
					}
				}
			}
			Map<String, Skill> skillMap = new HashMap<>(10);
			if (CollectionUtils.isNotEmpty(processIdList)) {
				DynamicObject[] processDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_PROCESS.getId(),
						"id,number,name", new QFilter("id", "in", processIdList).toArray());
				if (processDoArr != null) {
					for (DynamicObject processDo : processDoArr) {
						Skill skill = new Skill();
						skill.setId(String.valueOf(processDo.getPkValue()));
						skill.setName(processDo.getString("name"));
						skill.setType(Skill.Type.PROCESS);
						skillMap.put(String.format("%s_%s", skill.getId(), skill.getType().name()), skill);
					}
				}
			}
			if (CollectionUtils.isNotEmpty(agentIdList)) {
				DynamicObject[] agentDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_AGENT.getId(),
						"id,number,name,picture", new QFilter("id", "in", agentIdList).toArray());
				if (agentDoArr != null) {
					for (DynamicObject agentDo : agentDoArr) {
						Skill skill = new Skill();
						skill.setId(String.valueOf(agentDo.getPkValue()));
						skill.setName(agentDo.getString("name"));
						skill.setType(Skill.Type.AGENT);
						skill.setPicture(AgentService.assemblyPictureWebUrl(agentDo.getString("picture")));
						skillMap.put(String.format("%s_%s", skill.getId(), skill.getType().name()), skill);
					}
				}
			}
			if (skillMap != null) {
				for (ChatMessageDTO chatMessageDTO : chatMessageDTOList) {
					Skill skill = chatMessageDTO.getSkill();
					if(skill != null) {
						String skillId = skill.getId();
						String skillType = "";
						Skill.Type type = skill.getType();
						if(type != null) {
							skillType = type.name();
						}
						String key = String.format("%s_%s", skillId, skillType);
						skill = skillMap.get(key);
						// Stubs whose record was not found keep their id-and-type form.
						if(skill != null) {
							chatMessageDTO.setSkill(skill);
						}
					}
				}
			}
		}
		return chatMessageDTOList;
	}

	/**
	 * Attaches to each message the stored feedback that shares its chat trace id. Only TAP and
	 * LIKE records are kept; when several match one trace id, the last one loaded wins, and
	 * messages without a match get a null feedback.
	 */
	private static List<ChatMessageDTO> fillUserFeedback(List<ChatMessageDTO> chatMessageDTOList) {
		if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
			List<String> chatTraceIdList = chatMessageDTOList.stream().map(ChatMessageDTO::getChatTraceId).collect(Collectors.toList());
			DynamicObject[] userFeedbackDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_USER_FEEDBACK.getId(),
					"id,chattraceid,feedbacktype,contenttype,content", new QFilter("chattraceid", "in", chatTraceIdList).toArray());
			Map<String, Feedback> chatTraceIdFeedbackMap = new HashMap<>();
			if (userFeedbackDoArr != null) {
				for (DynamicObject userFeedbackDo : userFeedbackDoArr) {
					String feedbackType = userFeedbackDo.getString("feedbacktype");
					if (StringUtils.equalsIgnoreCase(feedbackType,
							UserFeedbackTypeEnum.TAP.getId()) || StringUtils.equalsIgnoreCase(feedbackType,
							UserFeedbackTypeEnum.LIKE.getId())) {
						String chatTraceId = userFeedbackDo.getString("chattraceid");
						Feedback feedback = new Feedback();
						feedback.setFeedbackId(StrUtils.longAsString((Long) userFeedbackDo.getPkValue()));
						// feedbacktype is parsed as an integer, so the stored TAP and LIKE ids
						// must be numeric strings.
						feedback.setType(Integer.parseInt(feedbackType));
						feedback.setContentType(userFeedbackDo.getString("contenttype"));
						feedback.setContent(userFeedbackDo.getString("content"));
						feedback.setChatTraceId(chatTraceId);
						chatTraceIdFeedbackMap.put(chatTraceId, feedback);
					}
				}
			}
			for (ChatMessageDTO chatMessageDTO : chatMessageDTOList) {
				Feedback feedback = chatTraceIdFeedbackMap.get(chatMessageDTO.getChatTraceId());
				chatMessageDTO.setFeedback(feedback);
			}
		}
		return chatMessageDTOList;
	}

	/**
	 * Returns the RUNSTEP message recorded for one run step, the first in load order when several
	 * match, or null when none exists.
	 */
	public static ChatMessageDTO getRunStepMessageByRunStepId(String chatSessionId, Long runStepId) {
		QFilter qFilter = new QFilter("runstepid", "=", runStepId).and("type", "=",
				ChatMessageTypeEnum.RUNSTEP.getId());
		DynamicObject[] chatMessageDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
				"id,sessionid,type,content_tag,runid,runstepid,createtime,thought_tag,config_tag,assistantid,skillid,skilltype,skillsrc,msgstatus,chattraceid", qFilter.toArray());
		List<ChatMessageDTO> chatMessageDTOList = transChatMessageDTOList(chatSessionId, chatMessageDoArr);
		return CollectionUtils.isNotEmpty(chatMessageDTOList) ? chatMessageDTOList.get(0) : null;
	}

	/**
	 * Sets each message's run status from its run, loaded for all runs in one call. Messages with
	 * an empty or "0" run id, such as user messages, are marked COMPLETED.
	 */
	private static List<ChatMessageDTO> fillRunInfo(List<ChatMessageDTO> chatMessageDTOList) {
		if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
			Set<Long> runIdList = chatMessageDTOList.stream().map(chatMessageDTO -> Long.parseLong(chatMessageDTO
					.getRunId())).collect(Collectors.toSet());
			Map<Long, Run> idRunMap = RunService.getIdRunMap(runIdList);
			for (ChatMessageDTO chatMessageDTO : chatMessageDTOList) {
				if (StringUtils.isEmpty(chatMessageDTO.getRunId()) || StringUtils.equalsIgnoreCase(chatMessageDTO.getRunId(), "0")) {
					// 用户消息这些
					chatMessageDTO.setRunStatus(RunStepStatusEnum.COMPLETED.getId());
				}
				String runId = chatMessageDTO.getRunId();
				if (StringUtils.isNotEmpty(runId)) {
					Run run = idRunMap.get(Long.parseLong(runId));
					if (run != null) {
						chatMessageDTO.setRunStatus(run.getRunStatus());
						String metadataTag = run.getMetadataTag();
						// Only assistant messages get the trace array, read from the run's
						// metadataTag JSON under "trace".
						if (ChatMessageTypeEnum.ASSISTANT.getId().equals(chatMessageDTO.getType()) && StringUtils.isNotEmpty(metadataTag)) {
							JSONObject metadataTagJo = JSONObject.parseObject(metadataTag);
							JSONArray traceJa = metadataTagJo.getJSONArray("trace");
							chatMessageDTO.setTrace(traceJa);
						}
					}
				}
			}
		}
		return chatMessageDTOList;
	}

	/**
	 * Builds the list of run-step entries shown under each message of the page. All RUNSTEP
	 * messages of the page's runs load in ascending id order and their RunSteps load in one batch.
	 * Each step with details may add a thought entry just before its own entry, and the entries
	 * are then grouped by run id onto the messages.
	 */
	private static List<ChatMessageDTO> fillRunStepChatList(List<ChatMessageDTO> chatMessageDTOList) {
		if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
			List<Long> runIdList = chatMessageDTOList.stream().map(chatMessageDTO -> Long.parseLong(chatMessageDTO
					.getRunId())).collect(Collectors.toList());
			QFilter qFilter = new QFilter("type", "=", ChatMessageTypeEnum.RUNSTEP.getId()).and("runid", "in",
					runIdList);
			DynamicObject[] chatMessageDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
					"id,sessionid,type,content_tag,runid,runstepid,createtime,config_tag,assistantid,skillid,skilltype,skillsrc,msgstatus", qFilter.toArray(), "id asc");
			List<RunStepMessage> runStepMessageList = new ArrayList<>();
			if (chatMessageDoArr != null && chatMessageDoArr.length > 0) {
				Set<Long> runStepIdList = new HashSet<>(chatMessageDoArr.length);
				for (DynamicObject chatMessageDo : chatMessageDoArr) {
					runStepIdList.add(chatMessageDo.getLong("runstepid"));
				}
				Map<Long, RunStep> idRunStepMap = RunService.getIdRunStepMap(runStepIdList);
				for (DynamicObject chatMessageDo : chatMessageDoArr) {
					Long runStepId = chatMessageDo.getLong("runstepid");
					RunStep runStep = idRunStepMap.get(runStepId);
					if (runStep != null) {
						String stepDetailsTag = runStep.getStepDetailsTag();
						String thought = null;
						if (stepDetailsTag != null && stepDetailsTag.length() > 0) {
							String text = null;
							// When the details contain a tool_call block, thought and JSON
							// extraction work on that block's inner text.
							String toolRegex = "<tool_call>(.*?)</tool_call>";
							Pattern toolPattern = Pattern.compile(toolRegex, Pattern.DOTALL);
							Matcher toolMatcher = toolPattern.matcher(stepDetailsTag);
							if (toolMatcher.find()) {
								text = toolMatcher.group(1);
							} else {
								text = stepDetailsTag;
							}
							// Text inside a think block wins over any thought field in the JSON.
							String thoughtRegex = "<think>(.*?)</think>";
							Pattern thoughtPattern = Pattern.compile(thoughtRegex, Pattern.DOTALL);
							Matcher thoughtMatcher = thoughtPattern.matcher(text);
							if (thoughtMatcher.find()) {
								thought = thoughtMatcher.group(1);
							}
							// Takes the body of a json code fence. For details holding ```json, a
							// newline, {"thought":"x"}, a newline and ```, the group is the JSON
							// line plus its newline, giving thought x below.
							String regex = "```json.*?\\s+(.*?)```";
							Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
							Matcher matcher = pattern.matcher(text);
							if (matcher.find()) {
								text = matcher.group(1);
							} else {
								text = stepDetailsTag;
							}
							if (isValidJson(text)) {
								JSONObject json = JSON.parseObject(text);
								// Falls back to the JSON's thought field, then its Thought field.
								if (thought == null) {
									thought = json.getString("thought");
									if (thought == null) {
										thought = json.getString("Thought");
									}
								}

							}
						}


						RunStepMessage runStepMessage = new RunStepMessage();
						String message = chatMessageDo.getString("content_tag");
						runStepMessage.setMessage(message);
						List<BaseAnnotation> annotationList = AnnotationService.parseMessageAnnotations(message);
						runStepMessage.setAnnotations(annotationList);
						runStepMessage.setStepStatus(runStep.getStepStatus());
						runStepMessage.setMessageId(StrUtils.longAsString((Long) chatMessageDo.getPkValue()));
						runStepMessage.setStream(Boolean.FALSE);
						runStepMessage.setRunStepId(StrUtils.longAsString(runStepId));
						runStepMessage.setStepType(runStep.getType());
						runStepMessage.setStepTypeName(runStep.getType());
						runStepMessage.setStepDetailName(runStep.getType());
						// The step type name is the part after the first "|" when one is present,
						// so tool|Search shows as Search; without a "|" the whole type is used.
						String[] typeNames = runStep.getType().split("\\|");
						if (typeNames.length > 1) {
							runStepMessage.setStepTypeName(typeNames[1]);
						}else{
							runStepMessage.setStepTypeName(runStep.getType());
						}
						runStepMessage.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(chatMessageDo.getDate("createtime")));
						runStepMessage.setRunId(StrUtils.longAsString(chatMessageDo.getLong("runid")));
						runStepMessage.setTaskId(runStepMessage.getRunId());
						runStepMessage.setType(chatMessageDo.getLong("type"));

						// The thought becomes its own entry named THOUGHT, shown before the step's
						// entry.
						if (thought != null) {
							RunStepMessage stepMessage = new RunStepMessage();
							// The thought entry has no stored step, so it gets a newly generated
							// id on every load.
							stepMessage.setRunStepId(String.valueOf(ID.genLongId()));
							stepMessage.setAnnotations(annotationList);
							stepMessage.setStepStatus(runStep.getStepStatus());
							stepMessage.setMessageId(StrUtils.longAsString((Long) chatMessageDo.getPkValue()));
							stepMessage.setStream(Boolean.FALSE);
							stepMessage.setStepType(runStep.getType());
							stepMessage.setMessage(thought);
							stepMessage.setStepTypeName(RunStepTypeEnum.THOUGHT.getName());
							stepMessage.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(chatMessageDo.getDate("createtime")));
							stepMessage.setRunId(StrUtils.longAsString(chatMessageDo.getLong("runid")));
							stepMessage.setTaskId(stepMessage.getRunId());
							runStepMessageList.add(stepMessage);
						}
						runStepMessageList.add(runStepMessage);
					}
				}
			}
			// Grouping keeps the ascending load order inside each run; messages whose run has no
			// steps get a null list.
			Map<String, List<RunStepMessage>> runIdRunStepMessageListMap = runStepMessageList.stream().collect(Collectors.groupingBy(RunStepMessage::getRunId));
			for (ChatMessageDTO chatMessageDTO : chatMessageDTOList) {
				List<RunStepMessage> list = runIdRunStepMessageListMap.get(chatMessageDTO.getRunId());
				chatMessageDTO.setRunStepMessageList(list);
			}
		}
		return chatMessageDTOList;
	}

	/**
	 * True when fastjson can parse the text as any JSON value; a JSONException means false.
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
	 * Maps message rows to DTOs in array order; a null or empty array gives an empty list.
	 * chatSessionId is copied into every DTO's id as given, even when it is null.
	 */
	private static List<ChatMessageDTO> transChatMessageDTOList(String chatSessionId, DynamicObject[] chatMessageDoArr) {
		int length = chatMessageDoArr != null ? chatMessageDoArr.length : 0;
		List<ChatMessageDTO> chatMessageDTOList = new ArrayList<>(length);
		if (chatMessageDoArr != null && chatMessageDoArr.length > 0) {
			for (DynamicObject chatMessageDo : chatMessageDoArr) {
				long messageId = (Long) chatMessageDo.getPkValue();
				long sessionId = chatMessageDo.getLong("sessionid");
				String contentTag = chatMessageDo.getString("content_tag");
				String configTag = chatMessageDo.getString("config_tag");

				ChatMessageDTO chatMessageDTO = new ChatMessageDTO();
				chatMessageDTO.setSessionId(StrUtils.longAsString(sessionId));
				chatMessageDTO.setMessageId(StrUtils.longAsString(messageId));
				chatMessageDTO.setMessage(contentTag);
				String runId = StrUtils.longAsString(chatMessageDo.getLong("runid"));
				// The task id defaults to the run id and is replaced by a non-empty taskId from
				// config_tag.
				chatMessageDTO.setTaskId(runId);
				chatMessageDTO.setRunId(runId);
				chatMessageDTO.setRunStepId(StrUtils.longAsString(chatMessageDo.getLong("runstepid")));
				chatMessageDTO.setId(chatSessionId);
				chatMessageDTO.setAssistantId(StrUtils.longAsString(chatMessageDo.getLong("assistantid")));
				chatMessageDTO.setStream(false);
				chatMessageDTO.setThought(chatMessageDo.getString("thought_tag"));
				String runStatus = chatMessageDo.getString("msgstatus");
				// Cancelled when msgstatus equals the CANCELLED status id, ignoring case.
				chatMessageDTO.setCancelled(StringUtils.equalsIgnoreCase(runStatus, RunStepStatusEnum.CANCELLED.getId()));
				chatMessageDTO.setChatTraceId(chatMessageDo.getString("chattraceid"));

                Long skillId = chatMessageDo.getLong("skillid");
                // Only id and type are set here; fillSkillInfo adds the name and picture later.
                if(skillId != null && skillId > 0) {
                	String skillType = chatMessageDo.getString("skilltype");
                	Skill skill = new Skill();
                	skill.setId(String.valueOf(skillId));
                	Skill.Type type = Skill.getTypeByName(skillType);
                	skill.setType(type);
					chatMessageDTO.setSkill(skill);
                }
				chatMessageDTO.setType(chatMessageDo.getLong("type"));
				List<BaseAnnotation> annotations = AnnotationService.parseMessageAnnotations(contentTag);
				chatMessageDTO.setAnnotations(annotations);
				// A non-empty config_tag must be JSON object text, since parseObject is applied to
				// it.
				if (StringUtils.isNotEmpty(configTag)) {
					JSONObject configJo = JSON.parseObject(configTag);
					chatMessageDTO.setConfig(configJo);
					String taskId = configJo.getString("taskId");
					if (StringUtils.isNotEmpty(taskId)) {
						chatMessageDTO.setTaskId(taskId);
					}
				}
				Date createTime = chatMessageDo.getDate("createtime");
				if (createTime != null) {
					chatMessageDTO.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(createTime));
				}
				chatMessageDTOList.add(chatMessageDTO);
			}
		}
		return chatMessageDTOList;
	}

	/**
	 * Loads sessions by external ids with no row limit and no sort, and without the enable or
	 * creator filters the paged query uses. Null or empty input returns an empty list without
	 * querying.
	 */
	public static List<ChatSessionDTO> getChatSessionList(List<String> chatSessionIdList) {
		List<ChatSessionDTO> chatSessionDTOList = new ArrayList<>(20);
		if (chatSessionIdList == null || chatSessionIdList.isEmpty()) {
			return chatSessionDTOList;
		}
		QFilter qFilter = new QFilter("chatsessionid", "in", chatSessionIdList);

		DynamicObject[] chatSessionDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_SESSION.getId(),
				"id,creator,assistantid,chatsessionid,name,createtime,modifytime,lastmessagetime,lastusermessage,clienttype,opusername",
				qFilter.toArray(), null, -1);
		if (chatSessionDoArr != null) {
			for (DynamicObject chatSessionDo : chatSessionDoArr) {
				ChatSessionDTO chatSessionDTO = transChatSessionDTO(chatSessionDo);
				chatSessionDTOList.add(chatSessionDTO);
			}
		}
		return chatSessionDTOList;
	}

	/**
	 * 历史会话列表分页查询
	 * 1.检索条件：会话名称 模糊检索
	 * 2.排序规则：根据单据的“最后一条消息时间”倒排序（最新的消息在前面）
	 * 3.排除最后一条消息时间或会话名称为空的会话
	 * 4.只能查询当前用户创建的会话
	 */
	public static PageResult<ChatSessionDTO> getChatSessionPage(PageQuery pageQuery) {
		RequestContext rc = RequestContext.get();
		String searchKey = pageQuery.getSearchKey();
		int pageSize = pageQuery.getPageSize();
		Long lastSessionId = pageQuery.getLasId();
		PageResult<ChatSessionDTO> pageResult = new PageResult<>();
		QFilter qFilter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr());
		// The listed sessions are restricted to those created by the current request user.
		qFilter.and("creator", "=", rc.getCurrUserId());
		qFilter.and("lastmessagetime", "is not null", null);
		qFilter.and("name", "is not null", null);
		if (StringUtils.isNotEmpty(searchKey)) {
			qFilter.and("name", "like", "%" + searchKey + "%");
		}
		// The cursor is the lastmessagetime of the session the client passes as lasId; only
		// sessions with a strictly earlier time come back.
		if (lastSessionId != null && lastSessionId > 0) {
			DynamicObject lastSessionDo = BusinessDataServiceHelper.loadSingle(lastSessionId,
					GaiFormIdEnum.GAI_CHAT_SESSION.getId());
			qFilter.and("lastmessagetime", "<", lastSessionDo.getDate("lastmessagetime"));
		}
		// Same look-ahead as message paging: pageSize plus one row, or all rows for -1.
		int loadPageSize = (pageSize == -1) ? pageSize : pageSize + 1;
		DynamicObject[] chatSessionDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_SESSION.getId(),
				"id,creator,assistantid,chatsessionid,name,createtime,modifytime,lastmessagetime,lastusermessage,clienttype,opusername", qFilter.toArray(),
				String.format("%s desc", "lastmessagetime"), loadPageSize);

		if (chatSessionDoArr != null && chatSessionDoArr.length > 0) {
			List<ChatSessionDTO> chatSessionDTOList = new ArrayList<>(chatSessionDoArr.length);
			for (DynamicObject chatSessionDo : chatSessionDoArr) {
				ChatSessionDTO chatSessionDTO = transChatSessionDTO(chatSessionDo);
				chatSessionDTOList.add(chatSessionDTO);
			}
			if (pageSize != -1 && chatSessionDTOList.size() > pageSize) {
				pageResult.setHasMore(true);
				// Rows are newest first, so dropping the last row keeps the newest pageSize
				// sessions in display order.
				chatSessionDTOList = chatSessionDTOList.subList(0, chatSessionDTOList.size() - 1);
			}
			pageResult.setList(chatSessionDTOList);
		}
		return pageResult;
	}

	/**
	 * Copies a session record into a DTO and never returns null. id is the external chatsessionid
	 * and sessionId is the primary key; a missing creator gives the user id for 0, and dates are
	 * formatted only when present.
	 */
	@NotNull
	public static ChatSessionDTO transChatSessionDTO(DynamicObject chatSessionDo) {
		ChatSessionDTO chatSessionDTO = new ChatSessionDTO();
		chatSessionDTO.setId(chatSessionDo.getString("chatsessionid"));
		chatSessionDTO.setAssistantId(StrUtils.longAsString(chatSessionDo.getLong("assistantid")));
		chatSessionDTO.setSessionId(StrUtils.longAsString((Long) chatSessionDo.getPkValue()));
		chatSessionDTO.setTitle(chatSessionDo.getString("name"));
		DynamicObject creatorDo = chatSessionDo.getDynamicObject("creator");
		chatSessionDTO.setUserId(StrUtils.longAsString(creatorDo != null ? (Long) creatorDo.getPkValue() : 0));
		chatSessionDTO.setClientType(chatSessionDo.getLong("clienttype"));
		chatSessionDTO.setOpUserName(chatSessionDo.getString("opusername"));
		Date createTime = chatSessionDo.getDate("createtime");
		Date modifyTime = chatSessionDo.getDate("modifytime");
		String lastUserMessage = chatSessionDo.getString("lastusermessage");
		chatSessionDTO.setLastUserMessage(lastUserMessage);
		Date lastMessageTime = chatSessionDo.getDate("lastmessagetime");
		if (lastMessageTime != null) {
			chatSessionDTO.setLastMessageTime(KDDateFormatUtils.getDateTimeFormat().format(lastMessageTime));
		}
		if (createTime != null) {
			chatSessionDTO.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(createTime));
		}
		if (modifyTime != null) {
			chatSessionDTO.setModifyTime(KDDateFormatUtils.getDateTimeFormat().format(modifyTime));
		}
		return chatSessionDTO;
	}

	/**
	 * Reports a rating on a chat trace and returns the same feedback object with its id set to the
	 * session id. The trace id comes from the user message of that chat trace, and any type other
	 * than the TAP id is reported as LIKE.
	 */
	public static Feedback reportUserFeedback(Context context, Feedback feedback) {
		feedback.setId(context.getChatSessionId());
		Message message = MessageService.getAgentMessage(feedback.getChatTraceId(), ChatMessageTypeEnum.USER);

		IUserFeedbackService.create()
				.reportUserFeedback(new UserFeedbackEventParams(context.getSlideenv(), feedback.getChatTraceId(),
						message.getTraceId(),
						StringUtils.equalsIgnoreCase(String.valueOf(feedback.getType()),
								UserFeedbackTypeEnum.TAP.getId()) ? UserFeedbackTypeEnum.TAP.getId()
								: UserFeedbackTypeEnum.LIKE.getId(),
						KDDateUtils.now().getTime(), feedback.getContentType(), feedback.getContent(),
						feedback.getOpType()));
		return feedback;
	}

	/**
	 * Records one step of a run in the trace log; the run id is stored as the trace id and the
	 * session id is derived from chatSessionId by TraceUtil.
	 */
	public static void saveStepLog(String chatSessionId, Long runId, String stepInput, String thought, String stepOutput, Long userId, String stepType) {
		StepLog stepLog = new StepLog();
		stepLog.setChatSessionId(chatSessionId);
		stepLog.setTraceId(runId);
		stepLog.setThought(thought);
		stepLog.setStepInput(stepInput);
		stepLog.setStepOutput(stepOutput);
		stepLog.setUserId(userId);
		stepLog.setStepType(stepType);
		long sessionId = TraceUtil.handleAgentLogSessionId(chatSessionId);
		stepLog.setSessionId(sessionId);

		TraceLogService.saveStepLog(stepLog);
	}


	/**
	 * True only when exactly one process is configured and both the tool list and the repo list
	 * are null; an empty list counts as present.
	 */
	private static boolean shouldStartProcess(Agent agent) {
		// 只有一个process，且没有工具和知识库
		return agent.getProcessList() != null && agent.getProcessList().size() == 1 && agent.getToolList() == null && agent.getRepoList() == null;
	}

    /**
     * Starts an agent run for a user message and returns whatever the handler for the built
     * AgentMessage returns. It clears the session's cancel flag, reports an OK feedback for the
     * trace, resolves the agent and fills the message before pushing a waiting event and
     * dispatching.
     */
    public static Result startJavaAgentChat(Context context, Message userMessage, Map<String, String> inParaMap) {
        // Clearing first keeps a cancel left from an earlier run from stopping this one.
        FlowCacheData.clearCache(context.getChatSessionId(), "flowCancelled");
        IUserFeedbackService.create()
                .reportUserFeedback(new UserFeedbackEventParams(context.getSlideenv(),
                        context.getChatTraceId(), context.getTraceId(), UserFeedbackTypeEnum.OK.getId(),
                        KDDateUtils.now().getTime()));

        Skill currentSkill = context.getCurrentSkill();
        Long skillId = userMessage.getSkillId();
        // A current skill on the context with a positive id overrides the skill id of the user
        // message.
        if (currentSkill != null && StringUtils.isNotEmpty(currentSkill.getId()) && Long.parseLong(currentSkill.getId()) > 0) {
            skillId = Long.parseLong(currentSkill.getId());
        }
        Agent agent = AgentService.getAgent(skillId, true);

        // 生成AgentMessage
        AgentMessage agentMessage = new AgentMessage();
        String chatSessionId = context.getChatSessionId();
        agentMessage.setAgent(agent);
        String userInput = userMessage.getContentTag();
        agentMessage.setMessageId(userMessage.getMessageId());
        // The assistant reply's message id is generated up front so later steps can address it.
        agentMessage.setAssistantMessageId(ID.genLongId());
        agentMessage.setRetries(0);
        // REACT agents get the input prefixed with "Question: " and no streaming; FUNCTIONCALL
        // agents get the raw input with streaming. Any other mode leaves input and stream unset,
        // though rawUserInput is still filled.
        if (agent.getRoleMode().equals(RoleModeEnum.REACT.getId())) {
            agentMessage.setUserInput("Question: " + userInput);
            agentMessage.setStream(false);
        } else if (agent.getRoleMode().equals(RoleModeEnum.FUNCTIONCALL.getId())) {
            agentMessage.setUserInput(userInput);
            agentMessage.setStream(true);
        }
        agentMessage.setRawUserInput(userInput);
        agentMessage.setRunId(String.valueOf(userMessage.getRunId()));
        agentMessage.setChatSessionId(context.getChatSessionId());
        agentMessage.setRememberCount(agent.getRememberCount());
        agentMessage.setStartTime(System.currentTimeMillis());
        // 缓存智能体名称和编码
        JSONObject agentInfo = new JSONObject();
        agentInfo.put("agentName", agent.getName());
        agentInfo.put("agentNumber", agent.getNumber());
        // Agent name, number and id are cached per session before the handler runs.
        EngineCache.getAppCache(chatSessionId).put("agent", agentInfo);
        EngineCache.getAppCache(chatSessionId).put("_chat_session_agent_cache_", String.valueOf(agent.getAgentId()));
        // asTool defaults to false when the key is absent or the map is null.
        agentMessage.setAsTool(MapUtils.getBooleanValue(inParaMap, "asTool", false));
        PushMsgService.pushWaiting(context, 0L, agentMessage.getRunId());

        return HandlerFactory.runHandler(context, agentMessage);
    }

    /**
     * Marks the user message of the session as cancelled through MessageService.
     */
    public static void agentCancel(String chatSessionId, long runId) {
        MessageService.updateUserMessage2Cancelled(chatSessionId);
    }

    /**
     * Writes the current flow-cache context back into the session's context_tag. It builds a bare
     * record carrying only the primary key and that field and updates it in place, then returns
     * the DTO it was given.
     */
    public static ChatSessionDTO updateChatSession(ChatSessionDTO chatSessionDTO, String chatSessionId) {
        Context context = FlowCacheData.getContext(chatSessionId);
        DynamicObjectType chatSessionType = EntityMetadataCache.getDataEntityType(GaiFormIdEnum.GAI_CHAT_SESSION.getId());
        DynamicObject dynamicObject = new DynamicObject(chatSessionType);
        dynamicObject.set("id", Long.parseLong(chatSessionDTO.getSessionId()));
        dynamicObject.set("context_tag", JSON.toJSONString(context));
        SaveServiceHelper.update(dynamicObject);
        return chatSessionDTO;
    }

}
