package kd.ai.gai.core.engine.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import example.agent.AgentExample;
import kd.ai.aicc.stub.AiccService;
import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.dto.FeedParams;
import kd.ai.gai.core.domain.dto.StopParams;
import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.plan.ReActPlanner;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.sys.action.ActionCalls;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.GaiCosmicAppService;
import kd.ai.gai.core.service.SkillService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.ai.gai.core.trace.MonitorServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Chat turns of an assistant-window session (ChatHandler.process, as the assistant facade's chat runs it
 * after its licence check) routed to an agent of each planner or to a flow; the runs' stored answers, steps and traces;
 * a stop while the model task runs. Agents and tools: stubs/example/agent/rows.json (the concat host action as tool).
 */
class AgentChatTest {

    private static final String CONCAT = "concat {\"str1\": \"Hello, \", \"str2\": \"world\"}";
    private static final long FLOW_ID = 880201L;

    @BeforeAll
    static void storeRows() {
        ActionCalls.storeRows("../agent/rows.json");
        String flow = "{\"defId\":880201,\"number\":\"p8_upper\",\"name\":\"p8 upper\",\"id\":0,\"maxNodeId\":8,"
                + "\"start\":{\"id\":0,\"name\":\"start\",\"transferOutList\":[5]},"
                + "\"end\":{\"id\":1,\"name\":\"end\",\"transferInList\":[6],\"outputVars\":[{\"name\":\"answer\",\"type\":\"String\",\"input\":false}],"
                + "\"outParamMap\":[{\"inVarName\":\"answer\",\"outNodeId\":4,\"outVarName\":\"result\"}]},"
                + "\"actions\":[{\"id\":4,\"name\":\"code\",\"type\":\"14\",\"language\":\"javascript\",\"enableParseJson\":true,"
                + "\"code\":\"var s = {{q}};\\nreturn {result: s.toUpperCase()}\","
                + "\"inParamMap\":[{\"inVarName\":\"q\",\"outNodeId\":0,\"outVarName\":\"system.user_input\"}],"
                + "\"varList\":[{\"name\":\"q\",\"type\":\"String\",\"input\":false}],"
                + "\"outputVarList\":[{\"name\":\"result\",\"type\":\"String\",\"input\":false}],\"transferInList\":[5],\"transferOutList\":[6]}],"
                + "\"transfers\":[{\"id\":5,\"fromNodeId\":0,\"toNodeId\":4},{\"id\":6,\"fromNodeId\":4,\"toNodeId\":1}]}";
        DynamicObject process = BusinessDataServiceHelper.newDynamicObject("gai_process");
        process.set("id", FLOW_ID);
        process.set("number", "p8_upper");
        process.set("name", "p8 upper");
        process.set("enable", "1");
        process.set("flow", Base64.getEncoder().encodeToString(flow.getBytes(StandardCharsets.UTF_8)));
        SaveServiceHelper.save(new DynamicObject[]{process});
    }

    private static Context session() {
        return Context.create(SLIDEENV.ASSISTANT, 0L, null, null, null, null);
    }

    private static Result turn(Context context, long skillId, Skill.Type type, String input) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setSkillId(skillId);
        chatMessage.setSkillType(type);
        chatMessage.setUserInput(input);
        chatMessage.setChatSessionId(context.getChatSessionId());
        return HandlerFactory.runHandler(FlowCacheData.getContext(context.getChatSessionId()), chatMessage);
    }

    /** The run's answer, read as the agent example reads it (the enabled assistant message of a settled run). */
    private static String answer(long runId) {
        return AgentExample.waitForAnswer(runId, 15_000);
    }

    private static List<String> steps(long runId) {
        List<String> out = new ArrayList<>();
        DynamicObject run = BusinessDataServiceHelper.loadSingle(runId, "gai_run");
        if (run != null) {
            for (DynamicObject step : run.getDynamicObjectCollection("gai_run_step_entry")) {
                out.add(step.getString("agentskilltype") + ":" + step.getString("type") + ":" + step.getString("stepstatus"));
            }
        }
        return out;
    }

    private static long runId(Result result) {
        assertEquals("0", result.getErrorCode().getCode(), result.getErrorCode().getMessage());
        return Long.parseLong(result.getData().get("runId"));
    }

    /** A chat turn with an agent chosen goes to the agent; the ReAct planner calls the tool once and answers with its result. */
    @Test
    void reactAgentCallsTheToolOnceAndStoresItsAnswerAndStep() throws Exception {
        Context context = session();
        long runId = runId(turn(context, 880101L, Skill.Type.AGENT, CONCAT));
        assertEquals("{\"data\":\"Hello, world\"}", answer(runId));
        assertEquals(java.util.Collections.singletonList("tool:concat:completed"), steps(runId));
        assertEquals("completed", BusinessDataServiceHelper.loadSingle(runId, "gai_run").getString("runstatus"));

        PageQuery page = new PageQuery();
        page.setPageSize(1);
        List<ChatMessageDTO> newest = ChatService.getChatMessagePage(context.getChatSessionId(), page).getList();
        assertEquals(1, newest.size());
        assertEquals("{\"data\":\"Hello, world\"}", newest.get(0).getMessage());
        assertTrue(ChatService.getChatMessagePage(context.getChatSessionId(), page).getHasMore());
    }

    /** A ReAct agent without a style runs on a model whose parameters need one (Ernie with system prompt). */
    @Test
    void reactAgentWithoutAStyleRunsOnAModelWhoseParametersNeedOne() throws Exception {
        DynamicObject agent = BusinessDataServiceHelper.loadSingle(880101L, "gai_agent");
        agent.set("llm", "ERNIE_WITH_SYSTEM");
        SaveServiceHelper.save(new DynamicObject[]{agent});
        try {
            long runId = runId(turn(session(), 880101L, Skill.Type.AGENT, CONCAT));
            assertEquals("{\"data\":\"Hello, world\"}", answer(runId));
        } finally {
            agent.set("llm", "GPT35_LOCAL");
            SaveServiceHelper.save(new DynamicObject[]{agent});
        }
    }

    /** A step time of the agent service with six fraction digits is read to its millisecond and written back as such. */
    @Test
    void aStepTimeWithMicrosecondsKeepsItsMilliseconds() throws Exception {
        RunStep step = JSON.parseObject("{\"stepCreateTime\":\"2024-01-01T12:00:00.123456\"}", RunStep.class);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2024-01-01 12:00:00.123"), step.getStepCreateTime());
        assertEquals("{\"stepCreateTime\":\"2024-01-01T12:00:00.123000\"}", JSON.toJSONString(step));
    }

    /**
     * Each summary round of the ReAct planner copies the ReAct history that is new since the last one into the summary
     * history, also once that history is longer than the agent's remember count (1: the last 20 entries are read).
     */
    @Test
    void reactSummaryRoundCopiesTheNewestTurnOnceTheHistoryIsCapped() throws Exception {
        Context context = session();
        ReActPlanner planner = new ReActPlanner();
        AgentMessage summary = new AgentMessage();
        summary.setAgent(AgentService.getAgent(880101L, true));
        long reactId = planner.buildPrompt(context, summary).getId();
        summary.setLastMessage(true);
        long summaryId = 0;
        for (int turn = 1; turn <= 11; turn++) {
            Thread.sleep(2); // turns are apart in time
            ChatHistoryService.save(context.getChatSessionId(), reactId,
                    Arrays.asList(new ChatItem(0, "question " + turn), new ChatItem(1, "answer " + turn)));
            summaryId = planner.buildPrompt(context, summary).getId();
        }
        List<UserHistoryMessage> copied = ChatHistoryService.getPromptHistory(context.getChatSessionId(), 2, summaryId);
        assertEquals("question 11", copied.get(0).getUser());
        assertEquals("answer 11", copied.get(1).getAssistant());
    }

    /**
     * The function-call planner gets the streamed tool call, runs the tool and streams the model's answer on its result;
     * with slow model callbacks, the answer is still the model's, not the disabled copy of the user's text stored first.
     */
    @Test
    void functionCallAgentRunsTheStreamedToolCallAndAnswersWithItsResult() throws Exception {
        System.setProperty("aicc.stub.callback.delay.ms", "1500");
        try {
            long runId = runId(turn(session(), 880102L, Skill.Type.AGENT, CONCAT));
            assertEquals("{\"data\":\"Hello, world\"}", answer(runId));
            assertEquals(java.util.Collections.singletonList("tool:concat:completed"), steps(runId));
        } finally {
            System.clearProperty("aicc.stub.callback.delay.ms");
        }
    }

    /** An "&" inside the streamed tool arguments and inside the tool's result reaches the tool and the answer whole. */
    @Test
    void functionCallAgentKeepsAnAmpersandInTheToolsArgumentsAndResult() throws Exception {
        long runId = runId(turn(session(), 880102L, Skill.Type.AGENT, "concat {\"str1\": \"Tom & \", \"str2\": \"Jerry\"}"));
        assertEquals("{\"data\":\"Tom & Jerry\"}", answer(runId));
    }

    /**
     * An agent without tools runs the RAG planner: the knowledge base's chunk goes into the prompt, line by line, and the
     * trace of the run (gai_log) reads it back.
     */
    @Test
    void ragAgentPutsTheRetrievedChunkIntoThePromptAndTracesIt() throws Exception {
        Context context = session();
        long runId = runId(turn(context, 880103L, Skill.Type.AGENT, "怎么申请年假？"));
        assertEquals("Echo: Question: 怎么申请年假？", answer(runId));

        String prompt = null;
        // the model call's trace is written after the answer is stored
        for (long end = System.currentTimeMillis() + 15_000; prompt == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            JSONArray traces = MonitorServiceHelper.queryStepLogsByChatSessionId(context.getChatSessionId()).getJSONArray("traces");
            for (Object trace : traces) {
                for (Object step : ((JSONObject) trace).getJSONArray("steps")) {
                    JSONObject s = (JSONObject) step;
                    if ("generation".equals(s.getString("steptype"))) {
                        prompt = s.getString("stepinput_tag") != null ? s.getString("stepinput_tag") : s.getString("stepinput");
                    }
                }
            }
        }
        assertNotNull(prompt, "the traced model call");
        assertTrue(prompt.contains("You answer from the knowledge base.\\n\\n怎么申请年假？\\n在人事系统中提交请假单"), prompt);
    }

    /** A chat turn with a flow chosen starts the flow; its end output is kept for the session. */
    @Test
    void chatTurnWithAFlowChosenRunsTheFlow() throws Exception {
        Context context = session();
        assertEquals("0", turn(context, FLOW_ID, Skill.Type.PROCESS, "route me").getErrorCode().getCode());
        String key = context.getChatSessionId() + "_" + FLOW_ID;
        String output = null;
        for (long end = System.currentTimeMillis() + 10_000; output == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            output = FlowCacheData.getCache(context.getChatSessionId(), key);
        }
        assertNotNull(output, "the flow's end output");
        assertEquals("ROUTE ME", JSONObject.parseObject(output).getJSONObject("data").getString("answer"));
    }

    /**
     * One session of the assistant window as the host opens it: the chosen flow waits at its AskUser node and the next
     * turn, without a skill, is its answer; a turn without a skill otherwise needs the session's skills, which the
     * licence leaves empty.
     */
    @Test
    @SuppressWarnings("unchecked")
    void nextTurnAnswersTheWaitingFlowAndTheModelsPickNeedsLicensedSkills() {
        ActionCalls.storeRows("../flow/rows.json");
        List<JSONObject> turns = new ArrayList<>();
        for (String turn : new String[]{"{\"skillType\":\"PROCESS\",\"skillId\":61003,\"input\":\"hi\"}",
                "{\"input\":\"blue\"}", "{\"input\":\"run 61001 on hello\"}"}) {
            turns.add(JSONObject.parseObject(turn));
        }
        List<Map<String, Object>> done = (List<Map<String, Object>>) AgentExample.session(880301L, turns, 15_000).get("turns");
        assertEquals("waiting at node 7", done.get(0).get("flow"));
        assertEquals("colour=BLUE", ((Map<String, Object>) done.get(1).get("flow")).get("answer"));
        assertEquals("gai.engine.000017 助手没有可用技能", done.get(2).get("turn"));
    }

    /**
     * Behind the licence filter of the session's skills (the licence stand-in leaves them empty): with the assistant's
     * skills as a licensed user has them, a turn without a chosen skill lets the assistant's prompt pick one. A reply
     * naming a skill's id starts that flow; a reply naming none is the turn's answer.
     */
    @Test
    void withoutAChosenSkillTheModelsReplyStartsTheSkillItNames() throws Exception {
        ActionCalls.storeRows("../flow/rows.json");
        String session = (String) AgentExample.session(880301L, new ArrayList<>(), 0).get("chatSessionId");
        Context context = FlowCacheData.getContext(session);
        context.setSkillList(SkillService.getList(880301L, false));
        FlowCacheData.putContext(session, context);

        assertEquals("0", turn(context, 0L, null, "run 61001 on hello").getErrorCode().getCode());
        String output = null;
        for (long end = System.currentTimeMillis() + 10_000; output == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            output = FlowCacheData.getCache(session, session + "_61001");
        }
        assertNotNull(output, "the flow the reply named");
        assertEquals("RUN 61001 ON HELLO", JSONObject.parseObject(output).getJSONObject("data").getString("answer"));
        // the routing reply's last chunks, which the started flow no longer needs, are sent before the next turn
        for (long end = System.currentTimeMillis() + 10_000; AiccService.runningTasks() > 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
        }

        assertEquals("0", turn(context, 0L, null, "good morning").getErrorCode().getCode());
        PageQuery page = new PageQuery();
        page.setPageSize(1);
        String newest = null;
        for (long end = System.currentTimeMillis() + 10_000; !"Echo: good morning".equals(newest) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            List<ChatMessageDTO> last = ChatService.getChatMessagePage(session, page).getList();
            newest = last.isEmpty() ? null : last.get(0).getMessage();
        }
        assertEquals("Echo: good morning", newest);
    }

    /**
     * The user's feedback on a turn of a side-window session (MAIN: its model call is licence-checked and refused) is stored
     * on the turn's feedback record, as the facade's feedBack passes it on after its licence check.
     */
    @Test
    void usersFeedbackIsStoredOnTheTurnsFeedbackRecord() throws Exception {
        QFilter[] config = new QFilter("name", "=", "vip_knowledge_config").toArray();
        boolean preset = QueryServiceHelper.queryOne("gai_n2a_param_config", "id", config) == null;
        if (preset) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gai_n2a_param_config");
            row.set("name", "vip_knowledge_config");
            row.set("value_tag", "{}");
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        String requestTraceId = RequestContext.get().getTraceId();
        RequestContext.get().setTraceId("p8feedback" + System.nanoTime()); // the turn's own request, as on the host
        try {
            Context context = Context.create(SLIDEENV.MAIN, 0L, null, null, null, null);
            assertEquals("ai.gai.20007", turn(context, 880102L, Skill.Type.AGENT, CONCAT).getErrorCode().getCode());
            String chatTraceId = FlowCacheData.getContext(context.getChatSessionId()).getChatTraceId();
            // the turn's own record updates run on a pool and can race (the error type may be lost); wait for them to settle
            feedback(chatTraceId, "feedbacktype", "3");

            FeedParams feed = new FeedParams();
            feed.setChatSessionId(context.getChatSessionId());
            feed.setMonitorTraceId(chatTraceId);
            feed.setFeedbackSource("COSMIC_APP");
            feed.setLike(1);
            feed.setFeedType("ask");
            feed.setFeedContent("p8 why no answer?");
            IUserFeedbackService.create().reportUserFeedback(new UserFeedbackEventParams(SLIDEENV.MAIN, feed));
            DynamicObject stored = feedback(chatTraceId, "content", "p8 why no answer?");
            assertEquals("1", stored.getString("feedbacktype"));
            assertEquals("ask", stored.getString("contenttype"));
            assertEquals(CONCAT, stored.getString("question"));
        } finally {
            RequestContext.get().setTraceId(requestTraceId);
            if (preset) {
                DeleteServiceHelper.delete("gai_n2a_param_config", config);
            }
        }
    }

    private static DynamicObject feedback(String chatTraceId, String field, String value) throws InterruptedException {
        DynamicObject stored = null;
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            stored = QueryServiceHelper.queryOne("gai_user_feedback", "feedbacktype,contenttype,content,question",
                    new QFilter("chattraceid", "=", chatTraceId).toArray());
            if (stored != null && value.equals(stored.getString(field))) {
                break;
            }
        }
        assertNotNull(stored, "the turn's feedback record");
        return stored;
    }

    /** stopChat while the model task of the turn runs: the task ends without an answer and the user message is cancelled. */
    @Test
    void stopChatEndsTheRunningModelTaskWithoutAnAnswer() throws Exception {
        Context context = session();
        Result result = turn(context, 880102L, Skill.Type.AGENT, CONCAT);
        long runId = runId(result);
        StopParams stop = new StopParams();
        stop.setSessionId(context.getChatSessionId());
        stop.setTaskId(result.getData().get("task_id"));
        assertEquals("ok", GaiCosmicAppService.stopChat(stop));

        Thread.sleep(1500);
        DynamicObject user = QueryServiceHelper.queryOne("gai_chat_message", "msgstatus",
                new QFilter("runid", "=", runId).and("type", "=", ChatMessageTypeEnum.USER.getId()).toArray());
        assertEquals("cancelled", user.getString("msgstatus"));
        assertTrue(QueryServiceHelper.query("gai_chat_message", "id",
                new QFilter("runid", "=", runId).and("type", "=", ChatMessageTypeEnum.ASSISTANT.getId()).toArray()).isEmpty());
        assertTrue(steps(runId).isEmpty());
        assertFalse(FlowCacheData.getCache(context.getChatSessionId(), "flowCancelled") == null);
    }
}
