/*
 * Defines the lowercase string keys under which user feedback records store their fields, such as
 * the agent, the operator, the question, the answer and the trace and session identifiers; the
 * class holds only public static final String constants and has no behavior.
 */
package kd.ai.gai.core.constant.op;

public class UserFeedbackKeyConst {
    public static final String AGENT = "agent";
    public static final String CLIENT_TYPE = "clienttype";
    public static final String OP_TIME = "optime";
    public static final String OP_USERNAME = "opusername";
    public static final String SYS_USER = "sysuser";
    public static final String SYS_USER_ORG = "sysuserorg";
    public static final String FEEDBACK_TYPE = "feedbacktype";
    public static final String CONTENT_TYPE = "contenttype";
    public static final String QUESTION = "question";
    public static final String ANSWER = "answer";
    public static final String TRACEID = "traceid";
    public static final String CHAT_SESSIONID = "chatsessionid";
    /**
     * Kept distinct from TRACEID: the two constants map to different keys, chattraceid and
     * traceid.
     */
    public static final String CHAT_TRACE_ID = "chattraceid";
    public static final String CONTENT = "content";
    public static final String AGENT_TYPE = "agenttype";
    public static final String AGENT_NAME = "agentname";
    public static final String ASSISTANT = "assistant";
}
