/*
 * Defines lower-case field keys for a chat message record, linking it to its session, assistant,
 * run, run step, skill and traces.
 */
package kd.ai.gai.core.constant.agent;

/**
 * 助手聊天消息架构配置
 */
public class ChatMessageKeyConst {

	/**
	 * Lower-case "sessionid" differs from AgentConstants.SESSION_ID, "sessionId"; string keys
	 * match case-sensitively.
	 */
	public static final String SESSION_ID = "sessionid";
	public static final String TYPE = "type";
	public static final String CONTENT_TAG = "content_tag";
	public static final String THOUGHT_TAG = "thought_tag";
	public static final String ASSISTANT_ID = "assistantid";
	public static final String RUN_ID = "runid";
	public static final String RUN_STEP_ID = "runstepid";
	public static final String CONFIG_TAG = "config_tag";
	public static final String SKILL_ID = "skillid";
	public static final String SKILL_TYPE = "skilltype";
	public static final String SKILL_SRC = "skillsrc";
	public static final String MSG_STATUS = "msgstatus";
	public static final String TRACE_ID = "traceid";
	public static final String CHAT_TRACE_ID = "chattraceid";

}
