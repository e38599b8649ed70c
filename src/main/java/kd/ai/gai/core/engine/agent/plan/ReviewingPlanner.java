/*
 * Implements Planner with prompt building, prompt parameters and callback each returning null, so
 * a caller routed here gets no prompt, no parameter map and no result, and must handle null.
 */
package kd.ai.gai.core.engine.agent.plan;

import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.AgentCallBackMessage;
import kd.ai.gai.core.engine.agent.AgentMessage;
import kd.ai.gai.core.engine.agent.Planner;

public class ReviewingPlanner implements Planner {



    @Override
    public Prompt buildPrompt(Context context, AgentMessage agentMessage) {
        return null;
    }

    @Override
    public Map<String, String> getPromptParam(AgentMessage agentMessage) {
        return null;
    }

    @Override
    public Result callback(Context ctx, AgentCallBackMessage msg) {
        return null;
    }

}
