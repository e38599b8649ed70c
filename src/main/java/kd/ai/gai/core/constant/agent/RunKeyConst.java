/*
 * Defines field keys for an assistant run record: status, linked session and messages, error
 * details, lifecycle timestamps, tool, prompt, process and file ids, model and token counts,
 * followed by the keys of its step log entry.
 */
package kd.ai.gai.core.constant.agent;

/**
 * 助手运行记录配置参数
 */
public class RunKeyConst {
	public static final String RUN_STATUS = "runstatus";
	public static final String SESSION_ID = "sessionid";
	public static final String MESSAGE_ID = "messageid";
	public static final String ASSISTANT_MESSAGE_ID = "assistantmessageid";
	public static final String ERROR_MSG_TAG = "errormsg_tag";
	public static final String ERROR_CODE = "errorcode";
	/**
	 * The lifecycle time keys share the at suffix: expiredat, startedat, cancelledat, failedat and
	 * completedat.
	 */
	public static final String EXPIRED_AT = "expiredat";
	public static final String STARTED_AT = "startedat";
	public static final String CANCELLED_AT = "cancelledat";
	public static final String FAILED_AT = "failedat";
	public static final String COMPLETED_AT = "completedat";
	public static final String TOOL_IDS = "toolids";
	public static final String PROMPT_IDS = "promptids";
	public static final String PROCESS_IDS = "processids";
	public static final String FILE_IDS = "fileids";
	public static final String METADATA_TAG = "metadata_tag";
	public static final String LLM = "llm";
	public static final String PROMPT_TOKENS = "prompttokens";
	public static final String COMPLETION_TOKENS = "completiontokens";

	/**
	 * 智能执行日志
	 */
	public static final String GAI_RUN_STEP_ENTRY = "gai_run_step_entry";
	/**
	 * The keys from here on are grouped under GAI_RUN_STEP_ENTRY. Most repeat a run-level key with
	 * a step prefix; for example, startedat becomes stepstartedat and errorcode becomes
	 * steperrorcode.
	 */
	public static final String TYPE = "type";
	public static final String STEP_CHAT_ITEM_ID = "stepchatitemid";
	public static final String STEP_TOOLS_TYPE = "steptoolstype";
	public static final String STEP_TOOLS_ID = "steptoolsid";
	public static final String STEP_STATUS = "stepstatus";
	public static final String STEP_DETAILS_TAG = "stepdetails_tag";
	public static final String STEP_ERROR_MSG_TAG = "steperrormsg_tag";
	public static final String STEP_ERROR_CODE = "steperrorcode";
	public static final String STEP_EXPIRED_AT = "stepexpiredat";
	public static final String STEP_STARTED_AT = "stepstartedat";
	public static final String STEP_CANCELLED_AT = "stepcancelledat";
	public static final String STEP_FAILED_AT = "stepfailedat";
	public static final String STEP_COMPLETED_AT = "stepcompletedat";
	public static final String STEP_PROMPT_TOKENS = "stepprompttokens";
	public static final String STEP_COMPLETION_TOKENS = "stepcompletiontokens";
	/**
	 * Apart from TYPE, "agentskilltype" is the only key in the step group without the step prefix.
	 */
	public static final String AGENT_SKILL_TYPE = "agentskilltype";
}
