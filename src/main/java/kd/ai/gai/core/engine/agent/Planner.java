/*
 * Strategy interface for agent role modes. AgentHandler.process calls getPromptParam and
 * buildPrompt to shape the LLM request, and AgentHandler.callback later calls callback with the
 * LLM reply. getInstance is the single factory that maps a mode string to an implementation.
 */
package kd.ai.gai.core.engine.agent;

import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.plan.ExecutingPlanner;
import kd.ai.gai.core.engine.agent.plan.ExpressingPlanner;
import kd.ai.gai.core.engine.agent.plan.FunctionCallPlanner;
import kd.ai.gai.core.engine.agent.plan.PlanningPlanner;
import kd.ai.gai.core.engine.agent.plan.RagPlanner;
import kd.ai.gai.core.engine.agent.plan.ReActPlanner;
import kd.ai.gai.core.engine.agent.plan.ReviewingPlanner;
import kd.bos.exception.KDBizException;

public interface Planner {

    /**
     * Matching is exact and case-sensitive: Rag is capitalized while the others are lowercase, so
     * react works but React throws. Each call makes a new instance, so instance fields are not
     * shared between process and callback.
     */
    static Planner getInstance(String plan) {
        switch (plan) {
            case "planning":
                return new PlanningPlanner();
            case "executing":
                return new ExecutingPlanner();
            case "expressing":
                return new ExpressingPlanner();
            case "reviewing":
                return new ReviewingPlanner();
            case "react":
                return new ReActPlanner();
            case "functioncall":
                return new FunctionCallPlanner();
            case "Rag":
                return new RagPlanner();
            default:
                throw new KDBizException(Errors.plannerNotExisted(plan));
        }
    }

    Prompt buildPrompt(Context context, AgentMessage message);

    Map<String, String> getPromptParam(AgentMessage message);

    Result callback(Context context, AgentCallBackMessage callBackMessage);

}
