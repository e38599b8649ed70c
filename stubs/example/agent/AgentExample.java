// Host example (stand-in host, not the host's code): plays the host's chat client for agents and assistants — opens a
// session, sends a chat turn through the project's chat turn handler (what the assistant facade's chat runs after its
// licence check), waits until the asynchronous run has answered, stops a chat, and reads back what the project stored.
package example.agent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;

import kd.ai.gai.core.domain.dto.FeedParams;
import kd.ai.gai.core.domain.dto.StopParams;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.sys.action.ChatHistoryMessageAction;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.service.GaiCosmicAppService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.ai.gai.core.trace.MonitorServiceHelper;
import kd.ai.gai.core.trace.util.SessionLogUtil;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class AgentExample {

    private AgentExample() {
    }

    /**
     * Opens a session of the assistant window (SLIDEENV.ASSISTANT: the product's own chat window, whose model calls
     * carry no per-prompt licence check, unlike the assistant facade's HTTP_API sessions), chats once with the agent as the chosen skill and
     * returns the stored answer, the run with its steps and the session's message page once the run has answered.
     */
    public static Map<String, Object> chat(long agentId, String input, long waitMs) {
        Context context = Context.create(SLIDEENV.ASSISTANT, 0L, null, null, null, null);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("chatSessionId", context.getChatSessionId());
        Result result = turn(context, agentId, Skill.Type.AGENT, input);
        // a turn that failed (e.g. an unknown agent) has no data: its error code and message are the answer
        out.put("turn", result.getErrorCode().getCode() + " "
                + (result.getData() == null ? result.getErrorCode().getMessage() : result.getData()));
        if (result.getData() == null) {
            return out;
        }
        long runId = Long.parseLong(result.getData().get("runId"));
        out.put("answer", waitForAnswer(runId, waitMs));
        out.put("run", run(runId));
        PageQuery page = new PageQuery();
        page.setPageSize(10);
        out.put("messages", ChatService.getChatMessagePage(context.getChatSessionId(), page));
        return out;
    }

    /**
     * Several chat turns in one session of the assistant window, opened as the host's assistant window opens it
     * (GaiUtils.newContextInSlide on a page with slide environment ASSISTANT: the assistant and its skills as the licence
     * lets the user have them). Each turn takes its skill as ChatHandler.process does: the chosen agent or flow
     * ({"skillType": "AGENT" or "PROCESS", "skillId"}), or none, so that a flow waiting at an AskUser node gets the
     * input as its answer, or else the assistant's model picks one of the session's skills. Returns the session's skills
     * and, per turn, the turn's result and what it led to: an agent run's answer, a flow's End outputs or the AskUser
     * node it waits at.
     */
    public static Map<String, Object> session(long assistantId, List<JSONObject> turns, long waitMs) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId(GaiFormIdEnum.GAI_GPT_CONVERSATION.getId());
        page.setCustomParam(GaiUtils.SLIDE, SLIDEENV.ASSISTANT.name());
        String session = GaiUtils.newContextInSlide(SessionManager.getCurrent().openView(page), null, assistantId).getChatSessionId();
        Context context = FlowCacheData.getContext(session);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("chatSessionId", session);
        out.put("skills", context.getSkillList());
        List<Object> results = new ArrayList<>();
        long flowId = 0L;
        for (JSONObject t : turns) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("input", t.getString("input"));
            boolean answersAskUser = t.getLongValue("skillId") == 0L && FlowCacheData.getCache(session, session + "_ASK_USER") != null;
            Skill.Type type = t.getObject("skillType", Skill.Type.class);
            Result result = turn(context, t.getLongValue("skillId"), type, t.getString("input"));
            r.put("turn", result.getErrorCode().getCode() + " "
                    + (result.getData() == null ? result.getErrorCode().getMessage() : result.getData()));
            if (type == Skill.Type.AGENT && result.getData() != null) {
                r.put("answer", waitForAnswer(Long.parseLong(result.getData().get("runId")), waitMs));
            } else if (type == Skill.Type.PROCESS || answersAskUser) {
                flowId = type == Skill.Type.PROCESS ? t.getLongValue("skillId") : flowId;
                r.put("flow", waitForFlow(session, flowId, waitMs));
            }
            results.add(r);
        }
        out.put("turns", results);
        return out;
    }

    /** The flow's End outputs once it has ended, or the AskUser node it waits at ("waiting at node N"); null after waitMs. */
    static Object waitForFlow(String session, long processId, long waitMs) {
        for (long end = System.currentTimeMillis() + waitMs; System.currentTimeMillis() < end; sleep(100)) {
            String ask = FlowCacheData.getCache(session, session + "_ASK_USER");
            if (ask != null) {
                return "waiting at node " + JSON.parseObject(ask).getIntValue("nodeId");
            }
            // taken from the cache, so that a later run's outputs are seen
            String result = FlowCacheData.getAndRemoveCache(session, session + "_" + processId);
            if (result != null) {
                return JSON.parseObject(result).get("data");
            }
        }
        return null;
    }

    /**
     * Opens a session, starts a chat turn with the agent and, while the model task runs, stops it through the assistant
     * facade's stopChat (StopStreamHandler); returns the stored user message status, the run and what was answered.
     */
    public static Map<String, Object> stop(long agentId, String input, long waitMs) {
        Context context = Context.create(SLIDEENV.ASSISTANT, 0L, null, null, null, null);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("chatSessionId", context.getChatSessionId());
        Result result = turn(context, agentId, Skill.Type.AGENT, input);
        String taskId = result.getData().get("task_id");
        long runId = Long.parseLong(result.getData().get("runId"));
        out.put("turn", result.getErrorCode().getCode() + " " + result.getData());
        StopParams stop = new StopParams();
        stop.setSessionId(context.getChatSessionId());
        stop.setTaskId(taskId);
        out.put("stopChat", GaiCosmicAppService.stopChat(stop));
        sleep(waitMs);
        DynamicObject user = QueryServiceHelper.queryOne("gai_chat_message", "msgstatus",
                new QFilter("runid", "=", runId).and("type", "=", ChatMessageTypeEnum.USER.getId()).toArray());
        out.put("userMessageStatus", user == null ? null : user.getString("msgstatus"));
        out.put("flowCancelled", FlowCacheData.getCache(context.getChatSessionId(), "flowCancelled"));
        DynamicObjectCollection answers = QueryServiceHelper.query("gai_chat_message", "content_tag",
                new QFilter("runid", "=", runId).and("type", "=", ChatMessageTypeEnum.ASSISTANT.getId()).toArray());
        List<String> texts = new ArrayList<>();
        for (DynamicObject a : answers) {
            texts.add(a.getString("content_tag"));
        }
        out.put("assistantMessages", texts);
        out.put("run", run(runId));
        return out;
    }

    /**
     * Chats once with the agent (as chat does), then lists the trace the run wrote (gai_log: session, traces, steps) as
     * the trace query side reads it back: MonitorServiceHelper.queryStepLogsByChatSessionId and queryTraceLogs.
     */
    public static Map<String, Object> trace(long agentId, String input, long waitMs) {
        Context context = Context.create(SLIDEENV.ASSISTANT, 0L, null, null, null, null);
        Result result = turn(context, agentId, Skill.Type.AGENT, input);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("chatSessionId", context.getChatSessionId());
        out.put("answer", waitForAnswer(Long.parseLong(result.getData().get("runId")), waitMs));
        // the last model call's trace is written after the answer: the session's traces once unchanged for a second
        Object traces = null;
        long since = System.currentTimeMillis();
        for (long end = since + waitMs; System.currentTimeMillis() < end && System.currentTimeMillis() - since < 1000; sleep(100)) {
            Object now = MonitorServiceHelper.queryStepLogsByChatSessionId(context.getChatSessionId());
            if (!now.equals(traces)) {
                traces = now;
                since = System.currentTimeMillis();
            }
        }
        out.put("session", traces);
        Long traceId = SessionLogUtil.lastTraceIdByChatSessionId(context.getChatSessionId());
        out.put("lastTrace", traceId == null ? null : MonitorServiceHelper.queryTraceLogs(traceId));
        return out;
    }

    /**
     * Chats once with the agent in a session whose callback URL points at a small receiver started here on a free port
     * of this machine (the client of the callback URL push, PushMsgService); returns the answer and the action types
     * and texts the receiver got, in order.
     */
    public static Map<String, Object> push(long agentId, String input, long waitMs) throws IOException {
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/chat-callback", exchange -> {
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            JSONObject message = JSON.parseObject(body).getJSONObject("message");
            for (Object action : message.getJSONArray("actionList")) {
                JSONObject a = (JSONObject) action;
                Object data = a.get("data");
                String text = data instanceof JSONObject ? ((JSONObject) data).getString("message") : null;
                received.add(a.getString("type") + (text == null ? "" : ": " + text));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/chat-callback?token=example";
            Context context = Context.create(SLIDEENV.ASSISTANT, 0L, null, null, null, null);
            context.setCallbackUrl(url);
            FlowCacheData.putContext(context.getChatSessionId(), context);
            Result result = turn(context, agentId, Skill.Type.AGENT, input);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("callbackUrl", url);
            out.put("answer", waitForAnswer(Long.parseLong(result.getData().get("runId")), waitMs));
            // the pushes that follow the stored answer: the stream's end, then the end of waiting
            for (long end = System.currentTimeMillis() + waitMs; !received.contains("waitingDone") && System.currentTimeMillis() < end; ) {
                sleep(100);
            }
            out.put("received", new ArrayList<>(received));
            return out;
        } finally {
            server.stop(0);
        }
    }

    /**
     * Opens a session of the side window (SLIDEENV.MAIN, whose turns keep operations data: the user feedback), chats once
     * with the agent (the model call of such a session is licence-checked, and the licence stand-in refuses it) and, once
     * the turn's feedback record holds its error, sends the user's feedback as the assistant facade's feedBack passes it on after
     * its licence check (IUserFeedbackService.reportUserFeedback with the app's FeedParams); returns the turn's result and
     * the stored feedback (gai_user_feedback of the turn's chat trace id) read back. The feedback report reads the preset
     * parameter row vip_knowledge_config (gai_n2a_param_config): knowledgeConfig is stored as it when the store has none.
     */
    public static Map<String, Object> feedback(long agentId, String input, int like, String feedType, String feedContent,
            String knowledgeConfig, long waitMs) {
        if (QueryServiceHelper.queryOne("gai_n2a_param_config", "id", new QFilter("name", "=", "vip_knowledge_config").toArray()) == null) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gai_n2a_param_config");
            row.set("number", "vip_knowledge_config");
            row.set("name", "vip_knowledge_config");
            row.set("value_tag", knowledgeConfig);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        Context context = Context.create(SLIDEENV.MAIN, 0L, null, null, null, null);
        Map<String, Object> out = new LinkedHashMap<>();
        Result result = turn(context, agentId, Skill.Type.AGENT, input);
        out.put("turn", result.getErrorCode().getCode() + " " + result.getErrorCode().getMessage());
        String chatTraceId = FlowCacheData.getContext(context.getChatSessionId()).getChatTraceId();
        out.put("before", waitForFeedback(chatTraceId, "feedbacktype", "3", waitMs));
        FeedParams feed = new FeedParams();
        feed.setChatSessionId(context.getChatSessionId());
        feed.setMonitorTraceId(chatTraceId);
        feed.setFeedbackSource("COSMIC_APP");
        feed.setLike(like);
        feed.setFeedType(feedType);
        feed.setFeedContent(feedContent);
        IUserFeedbackService.create().reportUserFeedback(new UserFeedbackEventParams(context.getSlideenv(), feed));
        out.put("feedback", waitForFeedback(chatTraceId, "content", feedContent, waitMs));
        return out;
    }

    /**
     * Chats in one session of the assistant window with the stored flow as the chosen skill, once per input (with the flow's
     * input parameters; each turn waits for the End outputs), then calls the chat history action on that session as the
     * host does (IGPTService.invokeGptAction) with the given parameters (enableTop, top); returns the End outputs of each
     * turn and what the action answered.
     */
    public static Map<String, Object> history(long processId, List<String> inputs, Map<String, String> flowParams,
            Map<String, String> actionParams, long waitMs) {
        Context context = Context.create(SLIDEENV.ASSISTANT, 0L, null, null, null, null);
        List<Object> turns = new ArrayList<>();
        for (String input : inputs) {
            turn(context, processId, Skill.Type.PROCESS, input, flowParams);
            turns.add(waitForFlow(context.getChatSessionId(), processId, waitMs));
        }
        Map<String, String> params = new LinkedHashMap<>(actionParams);
        params.put(ChatHistoryMessageAction.CHAT_SESSION_ID_KEY, context.getChatSessionId());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("turns", turns);
        out.put("action", DispatchServiceHelper.invokeBOSService(RequestContext.get().getAccountId(), "IGPTService",
                "invokeGptAction", new Object[]{ChatHistoryMessageAction.class.getName(), "invokeAction", new Object[]{"history", params}}));
        return out;
    }

    /** The stored feedback of the chat trace id once its field holds the value (what is stored after waitMs otherwise). */
    static Map<String, Object> waitForFeedback(String chatTraceId, String field, String value, long waitMs) {
        String fields = "chattraceid,feedbacktype,contenttype,content,question,answer,agentname,agenttype";
        DynamicObject stored = null;
        for (long end = System.currentTimeMillis() + waitMs; System.currentTimeMillis() < end; sleep(100)) {
            stored = QueryServiceHelper.queryOne("gai_user_feedback", fields, new QFilter("chattraceid", "=", chatTraceId).toArray());
            if (stored != null && value.equals(stored.getString(field))) {
                break;
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (String name : fields.split(",")) {
            out.put(name, stored == null ? null : stored.get(name));
        }
        return out;
    }

    /** One chat turn of the session: ChatHandler.process with the skill the user chose. */
    static Result turn(Context context, long skillId, Skill.Type skillType, String input) {
        return turn(context, skillId, skillType, input, null);
    }

    /** One chat turn of the session with the skill's input parameters (the chat's inParaMap). */
    static Result turn(Context context, long skillId, Skill.Type skillType, String input, Map<String, String> params) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setInParaMap(params);
        chatMessage.setSkillId(skillId);
        chatMessage.setSkillType(skillType);
        chatMessage.setUserInput(input);
        chatMessage.setChatSessionId(context.getChatSessionId());
        return HandlerFactory.runHandler(FlowCacheData.getContext(context.getChatSessionId()), chatMessage);
    }

    /**
     * The run's answer: its assistant message once it is enabled (the planners first store a disabled copy of the user's
     * message, and enable the answer as the user message is) and the run is no longer in progress; null after waitMs.
     */
    public static String waitForAnswer(long runId, long waitMs) {
        for (long end = System.currentTimeMillis() + waitMs; System.currentTimeMillis() < end; sleep(100)) {
            DynamicObjectCollection rows = QueryServiceHelper.query("gai_chat_message", "content_tag",
                    new QFilter("runid", "=", runId).and("type", "=", ChatMessageTypeEnum.ASSISTANT.getId())
                            .and("enable", "=", EnableEnum.YES.getKeyStr()).toArray(), "id desc");
            DynamicObject run = BusinessDataServiceHelper.loadSingle(runId, "gai_run");
            if (!rows.isEmpty() && !RunStepStatusEnum.IN_PROGRESS.getId().equals(run.getString("runstatus"))) {
                return rows.get(0).getString("content_tag");
            }
        }
        return null;
    }

    /** The stored run (gai_run) with its steps. */
    static Map<String, Object> run(long runId) {
        Map<String, Object> out = new LinkedHashMap<>();
        DynamicObject run = BusinessDataServiceHelper.loadSingle(runId, "gai_run");
        if (run == null) {
            return out;
        }
        out.put("runStatus", run.getString("runstatus"));
        List<Map<String, Object>> steps = new ArrayList<>();
        DynamicObjectCollection entries = run.getDynamicObjectCollection("gai_run_step_entry");
        for (DynamicObject step : entries) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("type", step.getString("type"));
            s.put("skillType", step.getString("agentskilltype"));
            s.put("status", step.getString("stepstatus"));
            s.put("details", step.getString("stepdetails_tag"));
            steps.add(s);
        }
        out.put("steps", steps);
        return out;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
