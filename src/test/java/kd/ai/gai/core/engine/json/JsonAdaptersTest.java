/*
 * Checks that JsonUtil's Gson setup reads data back into the right concrete classes. A stored Flow
 * whose actions carry a numeric type string comes back as LLMAction, CodeAction, JavaPluginAction,
 * ToolAction and MessageAction, both straight from JSON and after a base64 round trip, and a
 * single action written by actionToJson keeps its class. Callback messages written by
 * messageToJson read back through the LLMParsedMessage base type as their own subclasses. An
 * unknown or missing node type, or a message naming a class that is not a callback message or
 * naming none, ends in JsonParseException. Each test builds its objects from FLOW_JSON or
 * literals, so the tests share no state.
 */
package kd.ai.gai.core.engine.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParseException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.engine.agent.AgentCallBackMessage;
import kd.ai.gai.core.engine.agent.AgentMessage;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.message.llmcallback.ChatCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * The Gson adapters registered in JsonUtil: a stored flow reads back into the Action subclass
 * of each node type, and a cached callback message reads back into its own class.
 */
class JsonAdaptersTest {

    /** A flow as it is stored: start 0 -> LLM 3 -> code 4 -> preset operation 5 -> tool 6 -> message 7 -> end 1. */
    private static final String FLOW_JSON = "{"
            + "\"defId\":77,\"number\":\"f1\",\"name\":\"flow one\",\"id\":0,\"maxNodeId\":14,"
            + "\"start\":{\"id\":0,\"name\":\"start\",\"transferOutList\":[8]},"
            + "\"end\":{\"id\":1,\"name\":\"end\",\"transferInList\":[13]},"
            + "\"actions\":["
            + "{\"id\":3,\"name\":\"ask model\",\"type\":\"2\",\"llmPromptId\":901,\"isStream\":true,"
            + "\"userInputMapper\":{\"inVarName\":\"q\",\"outNodeId\":0,\"outVarName\":\"system.user_input\"},"
            + "\"transferInList\":[8],\"transferOutList\":[9]},"
            + "{\"id\":4,\"name\":\"script\",\"type\":\"14\",\"code\":\"return {a:1}\",\"enableParseJson\":true,"
            + "\"language\":\"javascript\",\"varList\":[{\"name\":\"x\",\"type\":\"Array<Integer>\",\"input\":false}],"
            + "\"transferInList\":[9],\"transferOutList\":[10]},"
            + "{\"id\":5,\"name\":\"operation\",\"type\":\"3\",\"actionId\":4242,\"serviceName\":\"a.b.C\","
            + "\"action\":\"run\",\"operationType\":\"1\",\"appId\":\"app1\",\"transferInList\":[10],\"transferOutList\":[11]},"
            + "{\"id\":6,\"name\":\"tool\",\"type\":\"17\",\"toolId\":31,\"toolType\":\"api\",\"toolName\":\"weather\","
            + "\"operationId\":\"op1\",\"operationName\":\"query\","
            + "\"inputVarList\":[{\"name\":\"city\",\"type\":\"String\",\"desc\":\"city name\",\"value\":\"Paris\",\"input\":true}],"
            + "\"transferInList\":[11],\"transferOutList\":[12]},"
            + "{\"id\":7,\"name\":\"say\",\"type\":\"5\",\"replaceLastMessage\":true,"
            + "\"varList\":[{\"name\":\"m\",\"type\":\"1\",\"value\":\"hello\",\"input\":true}],"
            + "\"transferInList\":[12],\"transferOutList\":[13]}"
            + "],"
            + "\"transfers\":["
            + "{\"id\":8,\"fromNodeId\":0,\"toNodeId\":3},{\"id\":9,\"fromNodeId\":3,\"toNodeId\":4},"
            + "{\"id\":10,\"fromNodeId\":4,\"toNodeId\":5},{\"id\":11,\"fromNodeId\":5,\"toNodeId\":6},"
            + "{\"id\":12,\"fromNodeId\":6,\"toNodeId\":7},{\"id\":13,\"fromNodeId\":7,\"toNodeId\":1}"
            + "]}";

    @Test
    void storedFlowReadsBackIntoTheNodeClasses() {
        // fromJson chooses each action's class from its "type" string: in FLOW_JSON 2 gives
        // LLMAction, 14 CodeAction, 3 JavaPluginAction, 17 ToolAction and 5 MessageAction, as
        // assertNodes checks node by node.
        Flow flow = JsonUtil.fromJson(FLOW_JSON, Flow.class);
        assertNodes(flow);

        // Through the base64 form FlowCacheData keeps, written and read again.
        Flow again = JsonUtil.fromBase64String(JsonUtil.toBase64String(flow));
        // The base64 copy must pass the same node checks, so the subclass information survives
        // writing; the flow's own fields and its transfers are checked on top.
        assertNodes(again);
        assertEquals(77, again.getDefId());
        assertEquals(6, again.getTransfers().size());
        // Transfer 13 is the last edge, from message node 7 to end node 1, so findTransferById
        // resolves ids against the restored transfers list.
        Transfer last = again.findTransferById(13);
        assertEquals(7, last.getFromNodeId());
        assertEquals(1, last.getToNodeId());
    }

    /**
     * Shared checks for a flow read from FLOW_JSON: five actions, because start 0 and end 1 sit in
     * their own fields and are not among them; each node is looked up by id and assertInstanceOf
     * fails the test when its class is wrong.
     */
    private static void assertNodes(Flow flow) {
        assertEquals(5, flow.getActions().size());
        LLMAction llm = assertInstanceOf(LLMAction.class, flow.findActionById(3));
        assertEquals(901, llm.getLlmPromptId());
        assertTrue(llm.isStream());
        assertEquals("system.user_input", llm.getUserInputMapper().getOutVarName());
        assertEquals(ProcessNodeType.Llm, llm.getNodeType());

        CodeAction code = assertInstanceOf(CodeAction.class, flow.findActionById(4));
        assertEquals("return {a:1}", code.getCode());
        assertTrue(code.isEnableParseJson());
        // The var type "Array<Integer>" gives an item field type named INTEGER, so the element
        // type is taken out of the generic form.
        assertEquals("INTEGER", code.getVarList().get(0).getItemVarFieldType().name());

        // A type-3 node lands on JavaPluginAction, with actionId 4242 read as a long and the
        // string fields copied as given.
        JavaPluginAction op = assertInstanceOf(JavaPluginAction.class, flow.findActionById(5));
        assertEquals(4242L, op.getActionId());
        assertEquals("a.b.C", op.getServiceName());
        assertEquals("run", op.getAction());
        assertEquals("app1", op.getAppId());

        ToolAction tool = assertInstanceOf(ToolAction.class, flow.findActionById(6));
        assertEquals(Long.valueOf(31), tool.getToolId());
        assertEquals("weather", tool.getToolName());
        assertEquals("Paris", tool.getInputVarList().get(0).getValue());
        assertTrue(tool.getInputVarList().get(0).isInput());

        MessageAction msg = assertInstanceOf(MessageAction.class, flow.findActionById(7));
        assertTrue(msg.isReplaceLastMessage());

        // The order along the transfers is intact.
        assertEquals(Arrays.asList(3, 4, 5, 6, 7), Arrays.asList(flow.actionList().stream().map(Action::getId).toArray()));
    }

    @Test
    void singleNodeJsonKeepsItsClass() {
        Flow flow = JsonUtil.fromJson(FLOW_JSON, Flow.class);
        // actionToJson writes one node alone; reading it back through the Action base type must
        // still give ToolAction, so the written form carries what the reader needs to choose the
        // subclass.
        String json = JsonUtil.actionToJson(flow.findActionById(6));
        Action tool = JsonUtil.fromJson(json, Action.class);
        assertInstanceOf(ToolAction.class, tool);
        assertEquals("op1", ((ToolAction) tool).getOperationId());
    }

    @Test
    void dateConstantWithAFormatReadsBackInItsFormat() {
        // constantValue holds a date with a time; with type DATE and format yyyy-MM-dd the reader
        // rewrites it in that format, so the time part is gone on read.
        ParamDefinition date = JsonUtil.fromJson(
                "{\"name\":\"due\",\"type\":\"DATE\",\"format\":\"yyyy-MM-dd\",\"constantValue\":\"2023-01-01 12:00:00\"}", ParamDefinition.class);
        assertEquals("2023-01-01", date.getConstantValue());
    }

    @Test
    void nodeWithUnknownTypeIsRefused() {
        // Type 999 matches no node class and a missing type gives nothing to choose by; both must
        // fail with JsonParseException rather than yield a plain Action or null.
        assertThrows(JsonParseException.class,
                () -> JsonUtil.fromJson("{\"id\":3,\"type\":\"999\"}", Action.class));
        assertThrows(JsonParseException.class,
                () -> JsonUtil.fromJson("{\"id\":3}", Action.class));
    }

    @Test
    void callbackMessageKeepsItsClass() {
        // Every asserted field is set, including a flowId above the int range, so a value cut down
        // to an int on the way would show as a mismatch.
        LLMActionCallbackMessage sent = new LLMActionCallbackMessage();
        sent.setChatSessionId("s-1");
        sent.setFlowId(1234567890123L);
        sent.setNodeId(5);
        sent.setPageId("page-9");
        sent.setMergeLastMessageCard(true);
        sent.setStream(true);
        Map<String, String> jsonValue = new HashMap<>();
        jsonValue.put("answer", "42");
        sent.setJsonValue(jsonValue);

        // fromJson is asked only for the base type LLMParsedMessage yet must return
        // LLMActionCallbackMessage, so messageToJson has to record which subclass was written.
        LLMParsedMessage back = JsonUtil.fromJson(JsonUtil.messageToJson(sent), LLMParsedMessage.class);
        LLMActionCallbackMessage got = assertInstanceOf(LLMActionCallbackMessage.class, back);
        assertEquals("s-1", got.getChatSessionId());
        assertEquals(1234567890123L, got.getFlowId());
        assertEquals(5, got.getNodeId());
        assertEquals("page-9", got.getPageId());
        assertTrue(got.isMergeLastMessageCard());
        assertTrue(got.isStream());
        assertEquals("42", got.getJsonValue().get("answer"));

        ChatCallbackMessage chat = new ChatCallbackMessage();
        chat.setUserInput("hi there");
        chat.setInParaMap(Collections.singletonMap("k", "v"));
        ChatCallbackMessage chatBack = assertInstanceOf(ChatCallbackMessage.class,
                JsonUtil.fromJson(JsonUtil.messageToJson(chat), LLMParsedMessage.class));
        assertEquals("hi there", chatBack.getUserInput());
        assertEquals("v", chatBack.getInParaMap().get("k"));

        // An Agent inside an AgentMessage inside an AgentCallBackMessage checks that fields two
        // levels down survive, not only top-level ones.
        Agent agent = new Agent();
        agent.setName("helper");
        agent.setRoleMode("react");
        AgentMessage agentMessage = new AgentMessage();
        agentMessage.setRunId("run-7");
        agentMessage.setAgent(agent);
        AgentCallBackMessage agentCallback = new AgentCallBackMessage();
        agentCallback.setAgentMessage(agentMessage);
        agentCallback.setTraceId(99L);
        AgentCallBackMessage agentBack = assertInstanceOf(AgentCallBackMessage.class,
                JsonUtil.fromJson(JsonUtil.messageToJson(agentCallback), LLMParsedMessage.class));
        assertEquals(99L, agentBack.getTraceId());
        assertEquals("run-7", agentBack.getAgentMessage().getRunId());
        assertEquals("helper", agentBack.getAgentMessage().getAgent().getName());

        // Even a message with no fields set reads back as its own class.
        assertInstanceOf(PromptTestCallbackMessage.class,
                JsonUtil.fromJson(JsonUtil.messageToJson(new PromptTestCallbackMessage()), LLMParsedMessage.class));
    }

    @Test
    void callbackMessageNamingAnotherClassIsRefused() {
        // A class name that is not a callback message is refused instead of instantiated, and a
        // message with no class name fails too.
        assertThrows(JsonParseException.class,
                () -> JsonUtil.fromJson("{\"@class\":\"java.util.ArrayList\"}", LLMParsedMessage.class));
        assertThrows(JsonParseException.class,
                () -> JsonUtil.fromJson("{\"taskId\":\"1\"}", LLMParsedMessage.class));
    }
}
