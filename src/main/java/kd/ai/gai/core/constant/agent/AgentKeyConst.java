/*
 * Defines field keys for an assistant's header, such as model, version, prologue and role mode,
 * and names the sub-entities for its start questions and its linked repositories, tools, prompts,
 * processes and open APIs.
 */
package kd.ai.gai.core.constant.agent;

/**
 * 助手 key配置
 */
public class AgentKeyConst {
	public static final String CTRLSTRATEGY = "ctrlstrategy";
	public static final String PICTURE = "picture";
	public static final String BGCOLOR = "bgcolor";
	public static final String TYPE = "type";
	public static final String AGENTNAME = "agentname";
	public static final String VERSION = "version";
	public static final String REMEMBERCOUNT = "remembercount";
	public static final String PROLOGUE = "prologue";
	public static final String DESCRIPTION = "description";
	public static final String ROLEDESC_TAG = "roledesc_tag";
	public static final String LLM = "llm";
	public static final String LLMNAME = "llmname";
	public static final String LLMSTYLE = "llmstyle";
	public static final String ROLE_MODE = "rolemode";

	/**
	 * 开场白
	 */
	public static final String GAI_AGENT_START = "gai_agent_start";
	public static final String QUESTION = "question";

	/**
	 * 其他组件
	 */
	public static final String GAI_AGENT_PREFIX = "gai_agent_";

	/**
	 * GAI_AGENT_PREFIX plus REPO gives this value, gai_agent_repo. The same holds for TOOL, PROMPT
	 * and PROCESS with their entries below, while GAI_AGENT_OPENAPI has no short key in this
	 * class.
	 */
	public static final String GAI_AGENT_REPO = "gai_agent_repo";
	public static final String REPO = "repo";

	public static final String GAI_AGENT_TOOL = "gai_agent_tool";
	public static final String TOOL = "tool";

	public static final String GAI_AGENT_PROMPT = "gai_agent_prompt";
	public static final String PROMPT = "prompt";

	public static final String GAI_AGENT_PROCESS = "gai_agent_process";

	public static final String GAI_AGENT_OPENAPI = "gai_agent_openapi";

	public static final String PROCESS = "process";

	public static final String REPO_AUTO_CALL = "repoautocall";

	public static final String ISPRESET = "ispreset";

}
