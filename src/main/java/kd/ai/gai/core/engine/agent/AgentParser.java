/*
 * Contract for turning raw LLM text into an AgentResult, such as AgentAction or AgentFinish.
 */
package kd.ai.gai.core.engine.agent;

public interface AgentParser {
	
	AgentResult parse(String text);
	
}
