/*
 * Defines lower-case field keys for a chat session: its creator, assistant, session id, last
 * message and client.
 */
package kd.ai.gai.core.constant.agent;

/**
 * 助手聊天会话架构配置
 */
public class ChatSessionKeyConst {

	public static final String CREATOR = "creator";
	public static final String ASSISTANT_ID = "assistantid";
	public static final String CHAT_SESSION_ID = "chatsessionid";
	public static final String LAST_MESSAGE_TIME = "lastmessagetime";
	public static final String LAST_USER_MESSAGE = "lastusermessage";
	public static final String CLIENT_TYPE = "clienttype";
	public static final String OP_USER_NAME = "opusername";

}
