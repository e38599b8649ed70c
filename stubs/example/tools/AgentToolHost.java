// Host example (stand-in host, not the host's code): one agent tool call as a ReAct agent makes it once its model has
// chosen a tool (the model call itself sits behind the licence check, which stays in force). The run's trace is opened
// as the model call of the run opens it (TraceUtil.buildTraceId), the agent's tools are offered as the planner offers
// them (ToolService.toolToFunction), then the chosen tool is called with the given inputs through
// ToolService.functionCall, as ReActPlanner does after the model's answer. Returns the tool's result; calls makes
// several such calls in turn in one process (one store), e.g. a save and then a query. listTools lists an MCP server's
// tools for an MCP tool's configuration (url, authtype, ...) as the host does when such a tool is configured
// (MCPService.toolsList: initialize, then list tools).
package example.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.spec.McpSchema;

import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.agent.AgentCallBackMessage;
import kd.ai.gai.core.engine.agent.AgentMessage;
import kd.ai.gai.core.engine.agent.result.AgentAction;
import kd.ai.gai.core.engine.agent.tool.ToolService;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.MCPService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.id.ID;

public final class AgentToolHost {

    private AgentToolHost() {
    }

    public static BaseResult call(long agentId, String toolName, Map<String, Object> inputs) {
        Context context = Context.create4API();
        String chatSessionId = context.getChatSessionId();
        Agent agent = AgentService.getAgent(agentId, true);
        if (agent == null) {
            throw new IllegalArgumentException("no agent " + agentId);
        }
        RunStep runStep = new RunStep();
        runStep.setRunId(ID.genLongId());
        runStep.setRunStepId(ID.genLongId());
        AgentMessage agentMessage = new AgentMessage();
        agentMessage.setRunId(String.valueOf(runStep.getRunId()));
        AgentCallBackMessage callback = new AgentCallBackMessage();
        callback.setAgentMessage(agentMessage);
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(callback);
        TraceUtil.buildTraceId(context, llmMessage);

        ToolService.toolToFunction(chatSessionId, agent.getToolList(), null);
        return ToolService.functionCall(chatSessionId, agent, new AgentAction(toolName, inputs, ""), runStep);
    }

    /** Each call is [agentId, toolName, inputs]; returns the results in order. */
    public static List<BaseResult> calls(JSONArray calls) {
        List<BaseResult> results = new ArrayList<>();
        for (int i = 0; i < calls.size(); i++) {
            JSONArray c = calls.getJSONArray(i);
            results.add(call(c.getLongValue(0), c.getString(1), c.getJSONObject(2)));
        }
        return results;
    }

    /** The tools with their input schemas as the server lists them, in the MCP SDK's JSON form. */
    public static JSONObject listTools(JSONObject toolConfig) throws JsonProcessingException {
        McpSchema.ListToolsResult tools = MCPService.getService().toolsList(toolConfig.toJSONString());
        return JSON.parseObject(new ObjectMapper().writeValueAsString(tools));
    }
}
