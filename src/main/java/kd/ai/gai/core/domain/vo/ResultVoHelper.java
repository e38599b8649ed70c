/*
 * Builds the response maps the front end consumes, one action per map. Each method wraps a single
 * payload in an ActionVO tagged with a ResultActionType and stores it as a one-element list under
 * the ACTION_LIST key, usually next to a "time" entry holding the current epoch milliseconds.
 * Payloads are either typed objects (ChatData, GetChatInfoData, GaiInitConfig, ContextData, skill
 * lists) or fresh HashMaps keyed by names such as id, taskId, flowId and chatTraceId. Overloads
 * funnel into shared builders: the short chat and think-chat forms default flowId to "0" and end
 * in the ten-argument buildChat, and buildErrMsg reroutes the stop-stream code to buildStopStream.
 * No state is kept between calls, and each call creates a new outer map.
 */
package kd.ai.gai.core.domain.vo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.MessageConfig;
import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.service.agent.MessageService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;

public class ResultVoHelper {
    /**
     * Public key of the action list, so callers that need to edit a built result can read the list
     * back, as the node-aware buildMultiMsg does.
     */
    public final static String ACTION_LIST = "actionList";
    private final static String REQUEST_ID = "requestId";

    //首次调用接口返回
    public static Map<String, Object> buildInitial(GaiInitConfig gaiInitConfig) {
        // The payload is the GaiInitConfig object itself, not a copy, and the list is a
        // Collections.singletonList, so it holds exactly one action and cannot be added to.
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.initial);
        actionVO.setData(gaiInitConfig);
        Map<String, Object> dataMap = new HashMap<>();
        // Concatenating with an empty string stores the time as a String, for example
        // "1700000000000", which is the form most builders here use.
        dataMap.put("time", System.currentTimeMillis() + "");
        dataMap.put(ACTION_LIST, Collections.singletonList(actionVO));
        return dataMap;
    }

    /**
     * Always sends an empty skill list under the preSaveSkillList type.
     */
    public static Map<String, Object> buildPreSaveSkillList() {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.preSaveSkillList);
        actionVO.setData(Collections.emptyList());
        Map<String, Object> map = new HashMap<>();
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        // Unlike most builders, this puts the time in as a boxed Long rather than a String.
        map.put("time", System.currentTimeMillis());

        return map;
    }

    //会话固定提示
    public static Map<String, Object> buildTips(String chatId, String tips) {
        // Fixed session tips are sent with stream set to false, and no task, flow, index or trace
        // id is filled in on the ChatData.
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.chat);
        ChatData chatData = new ChatData();
        chatData.setId(chatId);
        chatData.setStream(false);
        chatData.setMessage(tips);
        actionVO.setData(chatData);
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("time", System.currentTimeMillis() + "");
        dataMap.put(ACTION_LIST, Collections.singletonList(actionVO));
        return dataMap;
    }

    /**
     * Shorthand for callers without a flow: flowId is passed on as the string "0", then the plain
     * chat action type is added by the next overload.
     */
    public static Map<String, Object> buildChat(boolean stream, String chatId, String taskId, int index, String chatMsg, boolean concatLast,
                                                List<LLMSearchInfo> searchInfo, Context context) {
        return buildChat(stream, chatId, taskId, "0", index, chatMsg, concatLast, searchInfo, context);
    }

    /**
     * Fixes the action type to chat and delegates to the full builder, so chat and think-chat
     * results differ only in that type.
     */
    public static Map<String, Object> buildChat(boolean stream, String chatId, String taskId, String flowId, int index, String chatMsg, boolean concatLast,
                                                List<LLMSearchInfo> searchInfo, Context context) {
        return buildChat(stream, chatId, taskId, flowId, index, ResultActionType.chat, chatMsg,
                concatLast, searchInfo, context);
    }

    /**
     * Same defaulting as the plain chat shorthand (flowId "0"), but it routes through the
     * think-chat overload.
     */
    public static Map<String, Object> buildThinkChat(boolean stream, String chatId, String taskId, int index, String chatMsg, boolean concatLast,
                                                     List<LLMSearchInfo> searchInfo, Context context) {
        return buildThinkChat(stream, chatId, taskId, "0", index, chatMsg, concatLast, searchInfo, context);
    }

    public static Map<String, Object> buildThinkChat(boolean stream, String chatId, String taskId, String flowId, int index, String chatMsg, boolean concatLast,
                                                     List<LLMSearchInfo> searchInfo, Context context) {
        // Reuses the general chat builder with the think_chat type, so reasoning output carries
        // the same ChatData fields as normal chat output.
        return buildChat(stream, chatId, taskId, flowId, index, ResultActionType.think_chat, chatMsg,
                concatLast, searchInfo, context);
    }

    /**
     * Central builder for streamed or one-shot chat text. index and concatLast are copied as given
     * for the front end to place or append the fragment. searchInfo is attached by reference and
     * may be null.
     */
    public static Map<String, Object> buildChat(boolean stream, String chatId,
                                                String taskId, String flowId,
                                                int index,
                                                ResultActionType actionType,
                                                String chatMsg, boolean concatLast,
                                                List<LLMSearchInfo> searchInfo, Context context) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(actionType);
        ChatData chatData = new ChatData();
        chatData.setMessage(chatMsg);
        chatData.setConcatLast(concatLast);
        chatData.setId(chatId);
        chatData.setIndex(index);
        chatData.setTaskId(taskId);
        chatData.setFlowId(flowId);
        chatData.setStream(stream);
        chatData.setSearchInfo(searchInfo);
        // context is optional here: a null context leaves chatTraceId null instead of failing,
        // which the shorthand overloads rely on when they pass context through.
        chatData.setChatTraceId(context != null ? context.getChatTraceId() : null);
        actionVO.setData(chatData);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * Builds a multiMsg action whose data is a mutable HashMap. The time sits inside that data
     * rather than on the outer map, and context must be non-null because its trace id is read
     * directly.
     */
    public static Map<String, Object> buildMultiMsg(String chatSessionId, Boolean replaceLast, List<MsgNodeMessage.MessageElement> messageElementList, String messageId, Context context) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.multiMsg);
        Map<String, Object> data = new HashMap<>();
        data.put("id", chatSessionId);
        data.put("replaceLast", replaceLast);
        data.put("msgList", messageElementList);
        data.put("time", System.currentTimeMillis() + "");
        data.put("messageId", messageId);
        data.put("chatTraceId", context.getChatTraceId());
        actionVO.setData(data);
        Map<String, Object> map = new HashMap<>();
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    public static Map<String, Object> buildMultiMsg(String chatSessionId, Boolean replaceLast, List<MsgNodeMessage.MessageElement> messageElementList, String messageId, Context context, Action action) {
        // Builds the base multi-message result first, then edits it in place rather than
        // duplicating the map-building code.
        Map<String, Object> resultVoMap = buildMultiMsg(chatSessionId, replaceLast, messageElementList, messageId, context);
        // The unchecked casts hold only because the base builder stores a List of ActionVO with
        // exactly one entry whose data is a HashMap. If that builder changed its data type, this
        // cast would fail at runtime.
        List<ActionVO> actionList = (List<ActionVO>) resultVoMap.get(ACTION_LIST);
        Map<String, Object> data = (Map<String, Object>) actionList.get(0).getData();
        // Adds the flow node's id and name so the front end can tell which node produced the
        // messages; action must be non-null.
        data.put("nodeId", action.getId());
        data.put("nodeName", action.getName());
        return resultVoMap;
    }

    /**
     * Uses the same multiMsg type as buildMultiMsg but adds the message config, allowUserInput and
     * sseAutoClose flags, and has no replaceLast entry. Those flags tell the front end whether the
     * user may reply and whether the event stream should close. context must be non-null.
     */
    public static Map<String, Object> buildAskUserMsg(String chatSessionId, List<MsgNodeMessage.MessageElement> messageElementList, String messageId, MessageConfig messageConfig, boolean allowUserInput, boolean sseAutoClose, Context context) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.multiMsg);
        Map<String, Object> data = new HashMap<>();
        data.put("id", chatSessionId);
        data.put("config", messageConfig);
        data.put("msgList", messageElementList);
        data.put("time", System.currentTimeMillis() + "");
        data.put("messageId", messageId);
        data.put("allowUserInput", allowUserInput);
        data.put("sseAutoClose", sseAutoClose);
        data.put("chatTraceId", context.getChatTraceId());
        actionVO.setData(data);
        Map<String, Object> map = new HashMap<>();
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    // 初始化时返回的llm相关信息
    public static Map<String, Object> buildGetChatInfo(String llm, String llmStyle, String promptTemplate) {
        // This getChatInfo builder adds no time entry to the outer map, and the same holds for its
        // two overloads.
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.getChatInfo);
        // The constructor takes promptTemplate before llmStyle, the reverse of this method's
        // parameter order, so the arguments are deliberately reordered.
        GetChatInfoData chatData = new GetChatInfoData(llm, promptTemplate, llmStyle);
        actionVO.setData(chatData);
        Map<String, Object> map = new HashMap<>();
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    public static Map<String, Object> buildGetChatInfo(String llm, String llmStyle, String promptTemplate, boolean isSuccess) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.getChatInfo);
        // Same as the three-argument form, plus a success flag passed through to GetChatInfoData.
        GetChatInfoData chatData = new GetChatInfoData(llm, promptTemplate, llmStyle, isSuccess);
        actionVO.setData(chatData);
        Map<String, Object> map = new HashMap<>();
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    public static Map<String, Object> buildGetChatInfo(String llm, String llmStyle, String llmCustomStyle, String promptTemplate, boolean isSuccess) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.getChatInfo);
        // Adds llmCustomStyle between llmStyle and isSuccess in the constructor call;
        // promptTemplate still comes second.
        GetChatInfoData chatData = new GetChatInfoData(llm, promptTemplate, llmStyle, llmCustomStyle, isSuccess);
        actionVO.setData(chatData);
        Map<String, Object> map = new HashMap<>();
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    // 注入变量的时候使用的返回
    public static Map<String, Object> buildInjectInfo(Map<String, String> var_map) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.injectInfo);
        // A null variable map is replaced by an empty HashMap so the payload is never null; a
        // non-null map is attached as the same object, not copied.
        actionVO.setData(var_map == null ? new HashMap<>() : var_map);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * 前端根据不同的type处理
     *
     * @param forwardMsgKey forward message key
     */
    public static Map<String, Object> buildForward(String chatSessionId, ForwardType type, String actionKey, String forwardMsgKey) {
        // The forward data is an all-String map. type is turned into text with toString(), so a
        // null type throws a NullPointerException here.
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.forward);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("id", chatSessionId);
        dataMap.put("type", type.toString());
        dataMap.put("actionKey", actionKey);
        dataMap.put("forwardMsgKey", forwardMsgKey);
        actionVO.setData(dataMap);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));

        return map;
    }

    public static Map<String, Object> buildErrMsg(ErrorCode error, String chatSessionId, Context context) {
        // Unpacks the ErrorCode into its code and message strings so both error entry points share
        // one path, including the stop-stream check.
        return buildErrMsg(error.getCode(), error.getMessage(), chatSessionId, context);
    }

    public static Map<String, Object> buildErrMsg(String id, String msg, String chatSessionId, Context context) {
        // id must be non-null. An id equal to the STOP_STREAM code is not reported as an error but
        // turned into a stopStream action. That branch reads the trace id from context directly,
        // so it needs a non-null context, while the error branch below accepts null.
        if (id.equals(Errors.STOP_STREAM.getCode()))
            return buildStopStream(chatSessionId, context);
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.error);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("id", chatSessionId);
        dataMap.put("code", id);
        dataMap.put("desc", msg);
        dataMap.put("time", System.currentTimeMillis() + "");
        // Only the error branch tolerates a missing context, sending a null chatTraceId.
        dataMap.put("chatTraceId", context != null ? context.getChatTraceId() : null);
        actionVO.setData(dataMap);
        Map<String, Object> map = new HashMap<>();
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    public static Map<String, Object> buildFakeErrMsg(String id, String msg, String chatSessionId) {
        ActionVO actionVO = new ActionVO();
        // Carries the same id, code, desc and time fields as an error but is tagged fakeOk, and it
        // has no chatTraceId because no context is taken.
        actionVO.setType(ResultActionType.fakeOk);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("id", chatSessionId);
        dataMap.put("code", id);
        dataMap.put("desc", msg);
        dataMap.put("time", System.currentTimeMillis() + "");
        actionVO.setData(dataMap);
        Map<String, Object> map = new HashMap<>();
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    public static Map<String, Object> buildWaiting(long lngFlowId, String taskId, String chatSessionId, Context context) {
        // An empty taskId becomes null for the message lookup; otherwise it must parse as a long,
        // for example "123" becomes 123L. Non-numeric text throws a NumberFormatException before
        // anything is built.
        Long lngTaskId = StringUtils.isEmpty(taskId) ? null : Long.parseLong(taskId);
        Message lastUserMessage = MessageService.getLastUserMessage(chatSessionId, lngTaskId);
        // With no earlier user message the id falls back to "0", so userInputMessageId is never
        // null.
        String messageId = lastUserMessage == null ? "0" : String.valueOf(lastUserMessage.getMessageId());
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.waiting);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("id", chatSessionId);
        // The numeric flow id is stored as text, for example 42 becomes "42", keeping every value
        // in this map a String.
        dataMap.put("flowId", String.valueOf(lngFlowId));
        dataMap.put("taskId", taskId);
        dataMap.put("chatTraceId", context.getChatTraceId());
        dataMap.put("userInputMessageId", messageId);
        actionVO.setData(dataMap);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * Sends a flow's end-node output map as given, next to the session id and the flow id
     * converted to a String. The data map is typed Object so it can hold the nested output map.
     */
    public static Map<String, Object> buildEndOutput(String chatSessionId, long flowId, Map<String, String> outputDataMap, Context context) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.endOutput);
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("id", chatSessionId);
        dataMap.put("flowId", String.valueOf(flowId));
        dataMap.put("output", outputDataMap);
        dataMap.put("chatTraceId", context.getChatTraceId());
        actionVO.setData(dataMap);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }


    /**
     * Signals that waiting has ended, carrying only the session and trace ids. The overload below
     * also sends taskId and flowId.
     */
    public static Map<String, Object> buildWaitingDone(String chatSessionId, Context context) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.waitingDone);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("id", chatSessionId);
        dataMap.put("chatTraceId", context.getChatTraceId());
        actionVO.setData(dataMap);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * Same waitingDone action as the short form, plus the task and flow ids; flowId is converted
     * to its decimal String.
     */
    public static Map<String, Object> buildWaitingDone(String chatSessionId, long flowId, String taskId, Context context) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.waitingDone);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("id", chatSessionId);
        dataMap.put("taskId", taskId);
        dataMap.put("flowId", String.valueOf(flowId));
        dataMap.put("chatTraceId", context.getChatTraceId());
        actionVO.setData(dataMap);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    public static Map<String, Object> buildRecommendQuestion(List<Map<String, Object>> questionList, Context context) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.recommendQuestion);
        // The initial capacity of 4 is enough for the two entries without the map resizing.
        Map<String, Object> dataMap = new HashMap<>(4);
        dataMap.put("questionList", questionList);
        dataMap.put("chatTraceId", context.getChatTraceId());
        actionVO.setData(dataMap);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    // 表示停止流式输出的时候使用的返回
    public static Map<String, Object> buildStopStream(String chatSessionId, Context context) {
        // Reached directly or from buildErrMsg when the stop-stream code is seen; context must be
        // non-null.
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.stopStream);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("id", chatSessionId);
        dataMap.put("chatTraceId", context.getChatTraceId());
        actionVO.setData(dataMap);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));

        return map;
    }

    /**
     * Resends a GaiInitConfig under the changeConfig type, the same payload shape as buildInitial.
     */
    public static Map<String, Object> buildChangeConfig(GaiInitConfig gaiInitConfig) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.changeConfig);
        actionVO.setData(gaiInitConfig);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    public static Map<String, Object> buildStreamDone(String chatId, String taskId, String flowId, String chatMsgJustRecord, String messageId, String runId, Context context) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.streamDone);
        // The payload map is built with an anonymous HashMap subclass and its instance
        // initializer. runId is included here, and context is read while that initializer runs, so
        // it must be non-null.
        actionVO.setData(new HashMap<String, String>() {{
            put("id", chatId);
            put("taskId", taskId);
            put("flowId", flowId);
            put("runId", runId);
            put("messageId", messageId);
            put("chatTraceId", context.getChatTraceId());
        }});
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * Same streamDone payload as the overload above, minus runId.
     */
    public static Map<String, Object> buildStreamDone(String chatId, String taskId, String flowId, String chatMsgJustRecord, String messageId, Context context) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.streamDone);
        actionVO.setData(new HashMap<String, String>() {{
            put("id", chatId);
            put("taskId", taskId);
            put("flowId", flowId);
            put("messageId", messageId);
            put("chatTraceId", context.getChatTraceId());
        }});
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    public static Map<String, Object> buildStreamStart(String chatId, String taskId, String flowId, Context context) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.streamStart);
        // Marks the start of a stream with the ids the matching streamDone will also carry, so the
        // front end can pair the two.
        actionVO.setData(new HashMap<String, String>() {{
            put("id", chatId);
            put("taskId", taskId);
            put("flowId", flowId);
            put("chatTraceId", context.getChatTraceId());
        }});
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    public static Map<String, Object> buildProcessList(List<Skill> skillList) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.processList);
        actionVO.setData(skillList);
        Map<String, Object> map = new HashMap<>();
        // The time is stored as a Long here, as in buildPreSaveSkillList, not as a String.
        map.put("time", System.currentTimeMillis());
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    public static Map<String, Object> buildChatBottom(ContextData contextData, Context context) {
        // Writes the trace id into the caller's ContextData object before wrapping it, so the
        // caller's instance is modified as a side effect.
        contextData.setChatTraceId(context.getChatTraceId());
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.chatBottom);
        actionVO.setData(contextData);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * 用户协议确认的返回，数据与 initial 时的内容一样。
     */
    public static Map<String, Object> buildUserAgree(GaiInitConfig gaiInitConfig) {
        ActionVO actionVO = new ActionVO();
        // Only the action type differs from buildInitial.
        actionVO.setType(ResultActionType.userAgree);
        actionVO.setData(gaiInitConfig);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    public static Map<String, Object> buildResult(String resultActionType, Object data, Context context) {
        ActionVO actionVO = new ActionVO();
        // The type name must match a ResultActionType constant exactly; otherwise valueOf throws
        // an IllegalArgumentException, and a null name throws a NullPointerException.
        actionVO.setType(ResultActionType.valueOf(resultActionType));
        actionVO.setData(data);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        // Each call gets a fresh random UUID as its request id, so two results never share one
        // even when their data is the same.
        map.put("requestId", UUID.randomUUID().toString());
        return map;
    }

    public static Map<String, Object> buildIdentifySkill(String skillId) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.identifySkill);
        // The payload is the bare skill id string, not a map.
        actionVO.setData(skillId);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        return map;
    }

    /**
     * Typed counterpart of buildResult: it skips the name lookup by taking the enum directly, and
     * it also adds a random requestId.
     */
    public static Map<String, Object> buildCustomCtrlResult(ResultActionType resultActionType, Object data) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(resultActionType);
        actionVO.setData(data);
        Map<String, Object> map = new HashMap<>();
        map.put("time", System.currentTimeMillis() + "");
        map.put(ACTION_LIST, Collections.singletonList(actionVO));
        map.put("requestId", UUID.randomUUID().toString());
        return map;
    }

}
