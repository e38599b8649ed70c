/*
 * Routes one user chat turn for a session: store the user message, resume a pending ask-user flow,
 * start a skill that is already known, or ask the LLM which skill to use. `process` handles the
 * incoming turn, and `callback` later receives the LLM output. Both share per-session state
 * through `FlowCacheData`, meaning the cached `Context` and the stream buffers keyed by the
 * `LLM_CT_*` constants. In streaming mode the output is scanned chunk by chunk for a skill id.
 * Text that could be the start of an id is held back, and the chat ends either by starting the
 * matched skill or by saving the streamed answer as an assistant message.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.FlowRuntimeParserConfig;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.engine.message.llmcallback.ChatCallbackMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.SkillSrcEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.AgentServiceService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.trace.util.LogUtil;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.MapUtils;

// 主控
public class ChatHandler implements IMessageHandler<ChatMessage>, IActionCallBack<ChatCallbackMessage> {

	private static final Log log = LogFactory.getLog(ChatHandler.class);

	/**
	 * Cache key for accumulated stream text held back from the client because its tail might be
	 * the beginning of a skill id; `stream` pushes and clears it once no skill id can be forming.
	 */
	public static final String LLM_CT_RT = "LLM_CT_RT";
	public static final String LLM_CT_RT_THOUGHT = "LLM_CT_RT_THOUGHT";// 上一次LLM大模型输出的思考过程，SSE方式使用
	/**
	 * Cache key set to "Y" once a skill id is found mid-stream; after that, `stream` ignores every
	 * further chunk of the same answer.
	 */
	public static final String LLM_CT_END = "LLM_CT_END";
	public static final String LLM_CT_MESSAGE = "LLM_CT_MESSAGE";// LLM大模型输出的消息，SSE方式使用。用于全量保存
	/**
	 * Cache key for the full thinking text of a streamed answer; `streamEnd` saves it together
	 * with `LLM_CT_MESSAGE`.
	 */
	public static final String LLM_CT_THOUGHT_MESSAGE = "LLM_CT_THOUGHT_MESSAGE";

	@Override
	public Result process(Context context, ChatMessage chatMessage) {

		// Clears any cancel flag left over from an earlier flow in this session, so the new turn
		// is not treated as cancelled.
		FlowCacheData.clearCache(context.getChatSessionId(), "flowCancelled");

		RequestContext rc = RequestContext.get();
		context.setTraceId(LogUtil.genTraceId());
		// Keeps an existing chat trace id across turns and only falls back to the request's trace
		// id when none is set.
		if (StringUtils.isEmpty(context.getChatTraceId())) {
			context.setChatTraceId(rc.getTraceId());
		}
		log.info("chatTraceId:{} monitorTraceId:{}", context.getChatTraceId(), rc.getTraceId());

		Message userMessage = null;
		Skill skill = getSkill(context, chatMessage);
		// The context is cached before anything else because `callback` and the flow handlers look
		// it up by session id rather than receiving it directly.
		FlowCacheData.putContext(context.getChatSessionId(), context);

		if (StringUtils.isNotEmpty(chatMessage.getUserInput())) {
			boolean asTool = MapUtils.getBooleanValue(chatMessage.getInParaMap(), "asTool", false);
			boolean needReply = MapUtils.getBooleanValue(chatMessage.getInParaMap(), "needReply", true);

			// The stored user message is enabled only for a normal reply outside the AGENT slide
			// environment; tool calls and no-reply inputs are stored disabled.
			EnableEnum enableEnum = (!asTool && needReply && context.getSlideenv() != SLIDEENV.AGENT) ? EnableEnum.YES
					: EnableEnum.NO;

			userMessage = MessageService.insertMessage(context.getChatSessionId(), chatMessage.getUserInput(), "", null,
					skill, ChatMessageTypeEnum.USER, enableEnum);

			// When no reply is wanted, the turn ends once the message is stored; only a waiting
			// signal carrying the message's run id is pushed, and neither the LLM nor a skill is
			// started.
			if (!needReply || asTool) {
				PushMsgService.pushWaiting(context, 0L, userMessage.getRunId() + "");
				return new Result(Errors.OK);
			}
		}

		// 如果有ask user的回调消息, 直接进行事件分发
		String askUserCallbackMsgStr = FlowCacheData.getAndRemoveCache(context.getChatSessionId(),
				context.getChatSessionId() + "_ASK_USER");
		// The ask-user payload is read and removed in one call, so a pending question is answered
		// by this input at most once; the answer is routed back to the waiting flow instead of
		// starting a new one.
		if (StringUtils.isNotEmpty(askUserCallbackMsgStr)) { // 处理ask user回调
			log.info("ask user callback: {}", askUserCallbackMsgStr);
			AskUserCallbackMessage askUserCallbackMessage = JSONObject.parseObject(askUserCallbackMsgStr,
					AskUserCallbackMessage.class, new FlowRuntimeParserConfig(), new Feature[0]);
			askUserCallbackMessage.setChatMessage(chatMessage);
			// The new flow engine is signalled by session and flow id, while the older engine
			// receives the same message through the handler factory's callback.
			if (AgentServiceService.isNewFlowEngine()) {
				FlowUtils.signal(askUserCallbackMessage.getChatSessionId(), askUserCallbackMessage.getFlowId(),
						askUserCallbackMessage);
			} else {
				HandlerFactory.callback(askUserCallbackMessage);
			}
			return new Result(Errors.OK);
		}

		// 如果已经选择技能，直接启动技能
		if (skill != null) {
			// Reached when the client picked a skill or the assistant has exactly one skill (see
			// `getSkill`); the LLM routing step is skipped and a null parameter map is replaced by
			// an empty one.
			log.info("用户选择技能{},直接启动技能", chatMessage.getSkillId());
			return startSkill(context, skill, chatMessage.getUserInput(),
					chatMessage.getInParaMap() == null ? new HashMap<String, String>() : chatMessage.getInParaMap(),
					true, userMessage);
		}

		// Clears any skill chosen on an earlier turn, so `streamEnd` does not attach this answer
		// to it.
		context.setCurrentSkill(null);
		FlowCacheData.putContext(context.getChatSessionId(), context);

		// Checked only on the LLM routing path; the earlier branches run without an assistant,
		// prompt or skill list.
		ErrorCode errorCode = verifyData(context, chatMessage);
		if (errorCode != null) {
			sendError(context, errorCode);
			return new Result(errorCode);
		}

		// 设置初始化参数
		FlowCacheData.clearCache(context.getChatSessionId(), LLM_CT_RT);
		FlowCacheData.clearCache(context.getChatSessionId(), LLM_CT_END);
		FlowCacheData.clearCache(context.getChatSessionId(), LLM_CT_MESSAGE);
		FlowCacheData.clearCache(context.getChatSessionId(), LLM_CT_THOUGHT_MESSAGE);

		// Each skill is reduced to its id and description and handed to the prompt as a JSON list,
		// so the LLM can answer with a skill id that `match` then looks for.
		List<Skill> skillList = context.getSkillList();
		List<Map<String, String>> skillMapList = new ArrayList<>(skillList.size());
		for (Skill sk : skillList) {
			Map<String, String> skillMap = new HashMap<>();
			skillMap.put("ID", sk.getId());
			skillMap.put("DESCRIPTION", sk.getServiceDes());
			skillMapList.add(skillMap);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Map<String, String> paraMap = new HashMap<>();
		paraMap.put("NAME", context.getAssistant().getName());
		paraMap.put("PERSONA", context.getAssistant().getPersona());
		paraMap.put("SKILL_LIST", JSON.toJSONString(skillMapList));
		// The current server time is added to the prompt context, formatted as year-month-day
		// hour:minute:second.
		paraMap.put("ASSISTANT_CONTEXT", "-当前时间: " + sdf.format(new Date()) + "\n");

		ChatCallbackMessage callbackMessage = new ChatCallbackMessage();
		// Carries the user input, the stored user message and the client parameters through the
		// LLM call, so `callback` can start a skill without the original `ChatMessage`.
		callbackMessage.setParseOutput(false);
		callbackMessage.setChatSessionId(context.getChatSessionId());
		callbackMessage.setUserInput(chatMessage.getUserInput());
		callbackMessage.setUserMessage(userMessage);
		// 前端传来的技能入参
		callbackMessage.setInParaMap(chatMessage.getInParaMap());

		LLMMessage llmMessage = new LLMMessage();
		llmMessage.setCallbackMessage(callbackMessage);
		llmMessage.setUserInput(chatMessage.getUserInput());
		llmMessage.setPromptId(context.getAssistant().getPromptId());
		llmMessage.setStream(true);
		llmMessage.setParamMap(paraMap);
		llmMessage.setChatSessionId(context.getChatSessionId());
		Result result = HandlerFactory.runHandler(context, llmMessage);
		// FAKE_OK is treated as neither success nor failure: no waiting signal and no error is
		// pushed for it.
		result.setCallback(true);
		if (result.getErrorCode().equals(Errors.OK)) {
			PushMsgService.pushWaiting(context, 0l, result.getTaskId());
		} else if (!result.getErrorCode().equals(Errors.FAKE_OK)) {
			sendError(context, result.getErrorCode());
		}

		return result;
	}

	/**
	 * A non-zero skill id from the client builds a USER-sourced skill and sets it as current.
	 * Otherwise a list holding exactly one skill returns that skill; an empty, larger or null list
	 * returns null.
	 */
	private Skill getSkill(Context context, ChatMessage chatMessage) {
		if (chatMessage.getSkillId() != 0L) {
			Skill skill = new Skill();
			skill.setId(String.valueOf(chatMessage.getSkillId()));
			skill.setType(chatMessage.getSkillType());
			skill.setSkillSrc(SkillSrcEnum.USER);
			context.setCurrentSkill(skill);
			return skill;
		}

		List<Skill> skillList = context.getSkillList();
		if (skillList != null) {
			if (skillList.size() == 1) {
				return skillList.get(0);
			}
		}
		return null;
	}

	/**
	 * Checks run in a fixed order and the first failure is returned: assistant present, at least
	 * one skill, non-zero prompt id, non-empty user input.
	 */
	private ErrorCode verifyData(Context context, ChatMessage chatMessage) {
		if (context.getAssistant() == null) {
			return Errors.ASSISTANT_NOT_INIT;
		}
		List<Skill> flowList = context.getSkillList();
		if (flowList == null || flowList.isEmpty()) {
			return Errors.ASSISTANT_NO_FLOW;
		}

		if (context.getAssistant().getPromptId() == 0L) {
			return Errors.ASSISTANT_NO_PROMPT;
		}

		if (StringUtils.isEmpty(chatMessage.getUserInput())) {
			return Errors.noUserInputError();
		}

		return null;
	}

	/**
	 * Logs the error and pushes its code and message to the client.
	 */
	private void sendError(Context context, ErrorCode errorCode) {
		log.error("code: {} message: {}", errorCode.getCode(), errorCode.getMessage());
		PushMsgService.pushErrMsg(context, errorCode.getCode(), errorCode.getMessage());
	}

	/**
	 * Entry point for LLM output (one call per streamed chunk, or one call with the full answer);
	 * the session context must still be in the cache, otherwise the output is dropped after
	 * logging.
	 */
	@Override
	public void callback(ChatCallbackMessage callbackMessage) {
		Context context = FlowCacheData.getContext(callbackMessage.getChatSessionId());
		if (context == null) {
			log.error("chat session id [{}] , context is null", callbackMessage.getChatSessionId());
			return;
		}

		// Any code other than OK is pushed to the client as an error and the LLM log is saved; no
		// skill matching happens.
		String errCode = callbackMessage.getErrCode();
		if (!Errors.OK.getCode().equals(errCode)) {
			log.error("回调错误,{}", callbackMessage);
			PushMsgService.pushErrMsg(context, callbackMessage.getErrCode(), callbackMessage.getErrMsg());
			TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
			return;
		}

		TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);

		List<Skill> skillList = context.getSkillList();
		log.info("所有技能列表：{}", JSONObject.toJSONString(skillList));
		// With no skills there is nothing to match, so the output is passed through; otherwise
		// streamed and full answers are matched differently.
		if (skillList == null || skillList.isEmpty()) {
			noSkill(context, callbackMessage);
		} else {
			// 有技能
			if (callbackMessage.isStream()) {
				stream(context, callbackMessage);
			} else {
				noStream(context, callbackMessage);
			}
		}

	}

	/**
	 * Handles one streamed chunk by matching the accumulated text against all skill ids after each
	 * chunk.
	 */
	private void stream(Context context, ChatCallbackMessage callbackMessage) {
		List<Skill> flowList = context.getSkillList();
		String endFlag = FlowCacheData.getCache(context.getChatSessionId(), LLM_CT_END);
		// A skill was already started from this stream, so later chunks of the same answer are
		// dropped.
		if (endFlag != null) {
			return;
		}

		// A chunk with neither text nor thinking only matters when it is the last one, which
		// closes the answer.
		if (StringUtils.isEmpty(callbackMessage.getLlmValue()) && StringUtils.isEmpty(callbackMessage.getLlmThink())) {// 如果llm与think都为空则为停止
			if (callbackMessage.isEnd()) {
				streamEnd(context, callbackMessage);
			}
			return;
		}

		String llmValueOld = FlowCacheData.getCache(context.getChatSessionId(), LLM_CT_RT);
		String llmThinkOld = FlowCacheData.getCache(context.getChatSessionId(), LLM_CT_RT_THOUGHT);
		log.info("llmValueOld：{},llmThinkOld:{}", llmValueOld,llmThinkOld);
		String llmValue;
		// Appends the chunk to any held-back text, so a skill id split across chunks (for example
		// "12" then "345") is still matched as "12345".
		if (llmValueOld == null) {
			llmValue = callbackMessage.getLlmValue();
		} else {
			llmValue = llmValueOld + callbackMessage.getLlmValue();
		}

		String llmThink;

		if(llmThinkOld == null){
			llmThink = callbackMessage.getLlmThink();
		}else{
			llmThink = llmThinkOld + callbackMessage.getLlmThink();
		}
		// A null value means neither the buffer nor this chunk had any answer text, so only
		// thinking is being streamed so far.
		log.info("llmValueNew：{},llmThinkNew:{}", llmValue,llmThink);
		//处理思考过程
		if (llmValue == null) {
			//先处理思考过程
			if(StringUtils.isNotEmpty(llmThink)){
				// The thinking is pushed as a stream chunk, and the raw chunk is also appended to
				// `LLM_CT_THOUGHT_MESSAGE` so the full thinking can be saved at the end.
				if (StringUtils.isNotEmpty(llmThink)) {
					PushMsgService.pushStreamThinkChat(context, callbackMessage.getTaskId(), "0",
							callbackMessage.getSeqNo(), llmThink, false, callbackMessage.getSearchInfos());
				}

				String llmThinkMessageOld = FlowCacheData.getCache(context.getChatSessionId(), LLM_CT_THOUGHT_MESSAGE);
				if (llmThinkMessageOld != null) {
					FlowCacheData.putCache(context.getChatSessionId(), LLM_CT_THOUGHT_MESSAGE,
							llmThinkMessageOld + callbackMessage.getLlmThink());
				} else {
					FlowCacheData.putCache(context.getChatSessionId(), LLM_CT_THOUGHT_MESSAGE,
							callbackMessage.getLlmThink());
				}

			}
		} else {
			// The first element of the result is the best status (2 full match, 1 possible partial
			// match, -1 none), and the second is the matched skill when the status is 2.
			Object[] result = matchSkill(flowList, llmValue);
			int matchStatus = (int) result[0];
			if (matchStatus == 2) {

				// Marks the stream finished first, so chunks arriving while the skill starts are
				// ignored.
				FlowCacheData.putCache(context.getChatSessionId(), LLM_CT_END, "Y");

				// Closes the client's stream using this chunk's text before the skill takes over;
				// the source is AUTO because the LLM chose the skill.
				PushMsgService.pushStreamDown(context, callbackMessage.getTaskId(), "0", callbackMessage.getLlmValue(),
						"", "0");
				Skill skill = (Skill) result[1];
				log.info("流式中控启动技能{}", skill.getId());

				startSkill(context, skill, callbackMessage.getUserInput(),
						callbackMessage.getInParaMap() == null ? new HashMap<String, String>()
								: callbackMessage.getInParaMap(),
						false, callbackMessage.getUserMessage());

			} else {
				log.info("matchStatus != 2, llmValue:{}", llmValue);
				// Every non-matching chunk is appended to the full message, whether it is pushed
				// now or held back.
				String llmMessageOld = FlowCacheData.getCache(context.getChatSessionId(), LLM_CT_MESSAGE);
				if (llmMessageOld != null) {
					FlowCacheData.putCache(context.getChatSessionId(), LLM_CT_MESSAGE,
							llmMessageOld + callbackMessage.getLlmValue());
				} else {
					FlowCacheData.putCache(context.getChatSessionId(), LLM_CT_MESSAGE, callbackMessage.getLlmValue());
				}

				// Status -1 means no skill id can be forming: any held-back text is pushed
				// together with this chunk in one piece and the buffer is cleared; otherwise only
				// this chunk is pushed.
				if (matchStatus == -1) {
					String message;
					if (llmValueOld != null) {
						message = llmValue;
						FlowCacheData.clearCache(context.getChatSessionId(), LLM_CT_RT);
					} else {
						message = callbackMessage.getLlmValue();
					}
					if (StringUtils.isNotEmpty(message)) {
						PushMsgService.pushStreamChat(context, callbackMessage.getTaskId(), "0",
								callbackMessage.getSeqNo(), message, false, callbackMessage.getSearchInfos());
					}

				} else {
					// Status 1: the whole accumulated text stays hidden in the buffer until a
					// later chunk settles whether it is a skill id.
					FlowCacheData.putCache(context.getChatSessionId(), LLM_CT_RT, llmValue);
				}

				if (callbackMessage.isEnd()) {
					// On the last chunk, text still held back under status 1 is pushed as it is,
					// since no further chunk can complete a skill id.
					if (matchStatus != -1 && StringUtils.isNotEmpty(llmValue)) {
						PushMsgService.pushStreamChat(context, callbackMessage.getTaskId(), "0",
								callbackMessage.getSeqNo(), llmValue, false,
								callbackMessage.getSearchInfos());
					}

					streamEnd(context, callbackMessage);
				}
			}
		}
	}

	/**
	 * Handles a complete (non-streamed) answer by looking for the first skill id contained
	 * anywhere in the text.
	 */
	private void noStream(Context context, ChatCallbackMessage callbackMessage) {
		Skill skill = getSkillId(context, callbackMessage.getLlmValue());
		if (skill == null) {

			String llmThink = callbackMessage.getLlmThink();
			String llmValue = callbackMessage.getLlmValue();

			if (StringUtils.isNotEmpty(llmThink)) {
				PushMsgService.pushThinkChat(context, callbackMessage.getTaskId(), llmThink,
						callbackMessage.getSearchInfos());
			}

			if (StringUtils.isNotEmpty(llmValue)) {
				PushMsgService.pushChat(context, callbackMessage.getTaskId(), llmValue, callbackMessage.getSearchInfos());
			}

			// Only an answer without a skill id is saved as an assistant message, with the
			// thinking text stored alongside.
			MessageService.insertMessage(context.getChatSessionId(), callbackMessage.getLlmValue(), llmThink, null, null,
					ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES);
		}

		// The waiting indicator is closed before any skill start, in both branches.
		PushMsgService.pushWaitingDone(context);

		if (skill == null) {
			return;
		}
		log.info("中控启动技能{}", skill.getId());
		startSkill(context, skill, callbackMessage.getUserInput(),
				callbackMessage.getInParaMap() == null ? new HashMap<String, String>() : callbackMessage.getInParaMap(),
				false, callbackMessage.getUserMessage());
	}

	/**
	 * Passes streamed output straight through when there are no skills; a non-streamed answer with
	 * no skills is neither pushed nor saved here.
	 */
	private void noSkill(Context context, ChatCallbackMessage callbackMessage) {
		// Intermediate chunks are pushed even when empty; the final chunk is pushed only if it has
		// text, and then the answer is closed.
		if (callbackMessage.isStream() && !callbackMessage.isEnd()) {
			PushMsgService.pushStreamChat(context, callbackMessage.getTaskId(), "0", callbackMessage.getSeqNo(),
					callbackMessage.getLlmValue(), false, callbackMessage.getSearchInfos());
		} else if (callbackMessage.isEnd() && callbackMessage.isStream()) {
			if (StringUtils.isNotEmpty(callbackMessage.getLlmValue())) {
				PushMsgService.pushStreamChat(context, callbackMessage.getTaskId(), "0", callbackMessage.getSeqNo(),
						callbackMessage.getLlmValue(), false, callbackMessage.getSearchInfos());
			}

			streamEnd(context, callbackMessage);
		}
	}

	/**
	 * Saves the full accumulated text and thinking as one assistant message, linked to the current
	 * skill if one is set. The client's stream is then closed with that message id, followed by
	 * the waiting indicator.
	 */
	private void streamEnd(Context context, ChatCallbackMessage callbackMessage) {
		Message message = MessageService.insertMessage(context.getChatSessionId(),
				FlowCacheData.getCache(context.getChatSessionId(), LLM_CT_MESSAGE),
				FlowCacheData.getCache(context.getChatSessionId(), LLM_CT_THOUGHT_MESSAGE), null, context.getCurrentSkill(),
				ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES);
		PushMsgService.pushStreamDown(context, callbackMessage.getTaskId(), "0", "", StrUtils.longAsString(message.getMessageId()), "0");
		PushMsgService.pushWaitingDone(context);
	}

	/**
	 * Keeps the highest status over all skills and stops at the first full match; the skill stays
	 * null unless the status is 2. An empty list gives {-1, null}.
	 */
	public Object[] matchSkill(List<Skill> flowList, String llmValue) {
		int matchStatus = -1;
		Skill matchSkill = null;
		int matchStatusTmp;
		for (Skill skill : flowList) {
			log.info("matchSkill：{} - {}", llmValue, JSONObject.toJSONString(skill));
			matchStatusTmp = match(llmValue, skill.getId());
			if (matchStatusTmp > matchStatus) {
				matchStatus = matchStatusTmp;
			}
			if (matchStatus == 2) {
				matchSkill = skill;
				break;
			}
		}
		log.info("matchStatus：{} - matchSkill:{}", matchStatus, JSONObject.toJSONString(matchSkill));
		return new Object[] { matchStatus, matchSkill };
	}

	/**
	 * Scores how far the text could be a skill id: 2 when it contains the whole id, 1 when it ends
	 * with a prefix of the id or starts with a code fence, and -1 otherwise.
	 */
	public int match(String llmValue, String skillIdStr) {
		if (llmValue.contains(skillIdStr)) {
			return 2;
		}

		int matchIndex = -1;
		// Finds the longest prefix of the id that appears in the text. For the id "12345" and the
		// text "ab123", the prefixes "1", "12" and "123" are found and "1234" is not, so
		// matchIndex is 3.
		for (int i = 1; i <= skillIdStr.length(); i++) {
			String skillIdStrTmp = skillIdStr.substring(0, i);
			if (llmValue.contains(skillIdStrTmp)) {
				matchIndex = i;
			} else {
				break;
			}
		}
		// When not even the first character of the id appears, text opening with ``` is still
		// scored 1, so the reply is held back in case an id follows.
		if (matchIndex == -1) {
			if (llmValue.startsWith("```")) {
				return 1;
			} else {
				return -1;
			}
		} else if (matchIndex == skillIdStr.length()) {
			return 2;
		} else if (llmValue.endsWith(skillIdStr.substring(0, matchIndex))) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Substring search in list order, so if one skill id is contained in another, the skill listed
	 * first wins.
	 */
	private Skill getSkillId(Context context, String llmValue) {
		List<Skill> skillList = context.getSkillList();
		if (skillList == null || skillList.isEmpty()) {
			return null;
		}

		for (Skill skill : skillList) {
			if (llmValue.contains(skill.getId())) {
				return skill;
			}
		}

		return null;
	}

	/**
	 * Starts a skill and turns every exception into an error pushed to the client plus an error
	 * `Result`, so callers never see the exception.
	 */
	private Result startSkill(Context context, Skill skill, String userInput, Map<String, String> inParaMap,
			boolean isUserSelected, Message userMessage) {
		// Auto-selected skills are announced to the client; the context is cached again so flow
		// handlers see the new current skill.
		skill.setSkillSrc(isUserSelected ? SkillSrcEnum.USER : SkillSrcEnum.AUTO);
		if (!isUserSelected) {
			PushMsgService.pushIdentifySkill(context, skill.getId());
		}
		context.setCurrentSkill(skill);
		FlowCacheData.putContext(context.getChatSessionId(), context);

		try {
			// PROCESS skills start a flow; every other type starts a Java agent chat with the
			// stored user message.
			if (Skill.Type.PROCESS == skill.getType()) {
				// 启动流程
				return startProcess(context, skill, userInput, inParaMap);
			} else {
				return ChatService.startJavaAgentChat(context, userMessage, inParaMap);
			}
		} catch (Exception e) {
			// Business exceptions keep their own code and message; any other exception becomes a
			// generic start-skill error carrying its message.
			ErrorCode errorCode = null;
			if (e instanceof KDBizException) {
				String code = ((KDBizException) e).getErrorCode().getCode();
				String message = ((KDBizException) e).getErrorCode().getMessage();
				errorCode = new ErrorCode(code, message);
			} else {
				errorCode = Errors.startSkillError(e.getMessage());
			}
			log.error(e.getMessage(), e);
			// With the system property local_dev set to "true", the stack trace is appended to the
			// error pushed to the client.
			if ("true".equals(System.getProperty("local_dev"))) {
				PushMsgService.pushErrMsg(context, errorCode.getCode(),
						errorCode.getMessage() + "：" + JSONObject.toJSONString(e.getStackTrace()));
			} else {
				PushMsgService.pushErrMsg(context, errorCode.getCode(), errorCode.getMessage());
			}

			return new Result(errorCode);
		}
	}

	/**
	 * The skill id is parsed as the process id; an id that is not numeric throws here and is
	 * reported through the catch in `startSkill`.
	 */
	private Result startProcess(Context context, Skill skill, String userInput, Map<String, String> inParaMap) {
		StartFlowMessage startFlowMessage = new StartFlowMessage();
		startFlowMessage.setProcessId(Long.parseLong(skill.getId()));
		startFlowMessage.setChatSessionId(context.getChatSessionId());
		startFlowMessage.setInParams(inParaMap);
		startFlowMessage.setUserInput(userInput);
		// The same engine switch as for ask-user callbacks picks whether the flow runs on the new
		// engine or through the handler factory.
		if (AgentServiceService.isNewFlowEngine()) {
			return FlowUtils.startFlow(context, startFlowMessage);
		} else {
			return HandlerFactory.runHandler(context, startFlowMessage);
		}
	}
}
