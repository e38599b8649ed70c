/*
 * Holds fixed string keys for agent function-call handling as public constants; the class has no
 * state or behavior.
 */
package kd.ai.gai.core.engine.agent.constant;

public class AgentConstant {

    /**
     * 这是 FunctionCall OpenAI 风格中使用的体现
     */
    public static final String TOOLS = "tools";

    /**
     * 这是 FunctionCall 以提示词的形式体现的一个体现
     */
    public static final String TOOLNames = "tool_names";

    public static final String FUNCTION = "function";

    public static final String INSTRUCTION = "instruction";


}
