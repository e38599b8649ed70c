/*
 * Gathers string keys for assistant records, chat sessions, runs, tools and files, together with a
 * few fixed values: the general assistant id 10000, the unbound id 0, paging and title limits, and
 * file size limits in bytes. The request.* and response.* values use a dotted form such as
 * request.agent.start and response.agent.start. The byte limits are int products, 10 * 1024 * 1024
 * = 10,485,760 and 150 * 1024 * 1024 = 157,286,400, both well under Integer.MAX_VALUE of
 * 2,147,483,647.
 */
package kd.ai.gai.core.constant.agent;

public class AgentConstants {
	public static final String ID = "id";
	public static final String CONTEXT_TAG = "context_tag";
	public static final String NUMBER = "number";
	public static final String SEQ = "seq";
	public static final String USEORG = "useorg";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String CTRLSTRATEGY = "ctrlstrategy";
	public static final String PICTURE = "picture";
	public static final String DESC = "desc";
	public static final String DESCRIPTION = "description";
	public static final String ENABLE = "enable";
	public static final String DISABLE = "disable";
	public static final String STATUS = "status";
	public static final String CREATOR = "creator";
	public static final String MODIFIER = "modifier";
	public static final String CREATETIME = "createtime";
	public static final String MODIFYTIME = "modifytime";
	public static final String CREATEORG = "createorg";
	public static final String CREATORID = "creatorid";
	public static final String ORG = "org";
	public static final String MASTERID = "masterid";
	public static final String ISPRESET = "ispreset";
	public static final String LIST = "list";
	public static final String TITLE = "title";
	public static final String SKILL_TITLE = "skillTitle";
	public static final String MEMORY_TITLE = "memoryTitle";
	/**
	 * Plain int limits, 25 for titles and 45 for the last message; this class does not fix their
	 * unit.
	 */
	public static final int TITLE_MAX_LENGTH = 25;
	public static final int LAST_MESSAGE_MAX_LENGTH = 45;
	public static final String TASK_ID = "taskId";
	public static final String RUN_ID = "runId";
	public static final String SKILL_TYPE = "skillType";
	public static final String SKILL_IDS = "skillIds";
	public static final String COLOR = "color";
	public static final String TRACE = "trace";
	public static final String GAI_CHAT_SESSION_ID = "gaiChatSessionId";
	public static final String GAI_SESSION_ID = "gaiSessionId";
	public static final String CALL_BACK_INFO = "callBackInfo";
	public static final String REQUIRED_PARAMS = "requiredParams";
	public static final String SLIDE_ENV = "slideEnv";
	public static final String NEED_PUSH_MSG = "needPushMsg";
	public static final String AS_TOOL = "asTool";
	public static final String NEED_REPLY = "needReply";
	public static final String SERVICE_DESC = "servicedesc";
	/**
	 * OPEN_API_DESC holds "discription", which differs from DESCRIPTION's "description" and
	 * SERVICE_DESC's "servicedesc"; string keys match exactly, so the three are not
	 * interchangeable.
	 */
	public static final String OPEN_API_DESC = "discription";
	public static final String FLOW = "flow";
	// 通用助手
	public static final long GENERAL_ASSISTANT_ID = 10000L;
	/**
	 * An absolute resource path ending in .png, stored as a plain string; nothing here checks that
	 * the image exists.
	 */
	public static final String GENERAL_AGENT_AVATAR = "/kingdee/gai/images/pc/agent/avatar/common_agent.png";
	// 不绑定助手
	public static final long NO_ASSISTANT_ID = 0L;

	/**
	 * Same text as Constant_EntityName.GAI_AGENT, "gai_agent", but a separate constant, so
	 * changing one does not change the other.
	 */
	public static final String GAI_AGENT = "gai_agent";
	/**
	 * CHAT_SESSION_ID and SESSION_ID use camelCase values, unlike
	 * ChatSessionKeyConst.CHAT_SESSION_ID ("chatsessionid") and ChatMessageKeyConst.SESSION_ID
	 * ("sessionid"); these keys differ in case and must not be mixed.
	 */
	public static final String CHAT_SESSION_ID = "chatSessionId";
	public static final String SESSION_ID = "sessionId";
	public static final String CHAT_TRACE_ID = "chatTraceId";
	public static final String MESSAGE_ID = "messageId";
	public static final String ASSISTANT_ID = "assistantId";
	public static final String SKILL_ID = "skillId";
	public static final String CONFIG = "config";
	public static final String CONFIG_TAG = "config_tag";
	public static final String TOOL_ID = "toolId";
	public static final String FILE_ID = "fileId";
	public static final String LAST_ID = "lastId";
	public static final String PAGE_SIZE = "pageSize";
	/**
	 * The default for the PAGE_SIZE key is 20; it is an int, while PAGE_SIZE itself is the key
	 * name "pageSize".
	 */
	public static final int PAGE_SIZE_DEFAULT = 20;
	public static final String SEARCH_KEY = "searchKey";
	public static final String INPUT = "input";
	/**
	 * BOS_LIST and BOS_LIST_F7 hold the form identifiers "bos_list" and "bos_listf7", which differ
	 * only by the f7 suffix.
	 */
	public static final String BOS_LIST = "bos_list";
	public static final String BOS_LIST_F7 = "bos_listf7";
	public static final String METHOD = "method";
	public static final String DURATION = "duration";
	public static final String MSG = "msg";
	public static final String RUN_STATUS = "runStatus";
	public static final String ENTITY_ID_LIST = "entityIdList";

	// 消息关联文件大小最大值10M
	public static final int MESSAGE_FILE_MAX_SIZE = 10 * 1024 * 1024;
	// 对话文件上传150M
	public static final int MESSAGE_FILE_150M_SIZE = 150 * 1024 * 1024;
	public static final String SESSION_TEMP_FILE_PREFIX = "tempFile";
	/**
	 * A #RRGGBB color literal: red EA, green F6 and blue FF, that is 234, 246 and 255.
	 */
	public static final String AGENT_DEFAULT_BG_COLOR = "#EAF6FF";
	public static final String REFRESH = "refresh";
	/**
	 * "query_entity" matches the tail of Constant_EntityName.GAI_PROCESS_QUERY_ENTITY
	 * ("gai_process_query_entity"), but the two are separate constants.
	 */
	public static final String AGENT_NAME_QUERY_ENTITY = "query_entity";

	/**
	 * 缓存key
	 * 待发送的多媒体消息
	 */
	public static final String CACHE_KEY_WAIT_TO_SEND_MEDIA_MSG = "waitToSendMediaMsg";
	/**
	 * 缓存key
	 * 已经校验过的助手
	 */
	public static final String CACHE_KEY_CHECKED_AGENT_VERSION = "checkedAgentVersion";

	/**
	 * 查询助手列表
	 */
	public static final String REQUEST_AGENT_LIST_ALL = "request.agent.list.all";
	/**
	 * Request and response keys come in pairs whose values differ only in the leading request. or
	 * response. segment, as in request.agent.list.all and response.agent.list.all.
	 */
	public static final String RESPONSE_AGENT_LIST_ALL = "response.agent.list.all";

	/**
	 * 查询助手
	 */
	public static final String REQUEST_AGENT_DETAIL = "request.agent.detail";
	public static final String RESPONSE_AGENT_DETAIL = "response.agent.detail";

	/**
	 * 开始执行智能任务
	 */
	public static final String REQUEST_AGENT_START = "request.agent.start";
	public static final String RESPONSE_AGENT_START = "response.agent.start";
	
	/**
	 * 取消执行智能任务
	 */
	public static final String REQUEST_AGENT_CANCEL = "request.agent.cancel";
	/**
	 * Cancel has its own request and response pair, separate from the start pair above.
	 */
	public static final String RESPONSE_AGENT_CANCEL = "response.agent.cancel";

	/**
	 * 查询助手详情
	 */
	public static final String REQUEST_ASSISTANT_DETAIL = "request.assistant.detail";

	/**
	 * 保存对话日志
	 */
	public static final String REQUEST_SESSION_RUN_SAVE = "request.session.run.save";
	/**
	 * The response counterpart of REQUEST_SESSION_RUN_SAVE, formed by swapping request. for
	 * response.
	 */
	public static final String RESPONSE_SESSION_RUN_SAVE = "response.session.run.save";

	/**
	 * 保存对话日志详情
	 */
	public static final String REQUEST_SESSION_RUN_STEP_SAVE = "request.session.run.step.save";

	/**
	 * 保存对话消息
	 */
	public static final String REQUEST_SESSION_MESSAGE_SAVE = "request.session.message.save";

	/**
	 * 查询对话消息
	 */
	public static final String REQUEST_SESSION_MESSAGE_LIST_ALL = "request.session.message.list.all";

	/**
	 * 工具：知识语料检索
	 */
	public static final String REQUEST_TOOL_RETRIEVAL = "request.tool.retrieval";

	/**
	 * 工具：提示词调用
	 */
	public static final String REQUEST_TOOL_GPT_PROMPT = "request.tool.gpt_prompt";

	/**
	 * 工具：流程调用
	 */
	public static final String REQUEST_TOOL_GPT_PROCESS = "request.tool.gpt_process";

	/**
	 * 工具：调用三方开放接口
	 */
	public static final String REQUEST_TOOL_THIRD_OPENAPI = "request.tool.third_openapi";

	/**
	 * 工具：实体元数据
	 */
	public static final String REQUEST_TOOL_ENTITY_METADATA = "request.tool.entity.metadata";

	/**
	 * 查询工具详情
	 */
	public static final String REQUEST_TOOL_DETAIL = "request.tool.detail";

	/**
	 * 保存文件元数据
	 */
	public static final String REQUEST_FILE_METADATA_SAVE = "request.file.metadata.save";
	public static final String RESPONSE_FILE_METADATA_SAVE = "response.file.metadata.save";

	/**
	 * 查询文件详情
	 */
	public static final String REQUEST_FILE_DETAIL = "request.file.detail";

	/**
	 * 保存智能任务执行日志
	 */
	public static final String REQUEST_LOG_STEP_SAVE = "request.log.step.save";
	/**
	 * The event key follows REQUEST_LOG_STEP_SAVE's request.log.<kind>.save pattern; the monitor
	 * key instead reads request.monitor.log.save.
	 */
	public static final String REQUEST_LOG_EVENT_SAVE = "request.log.event.save";
	public static final String REQUEST_MONITOR_LOG_SAVE = "request.monitor.log.save";

	/**
	 * LLM问答
	 */
	public static final String REQUEST_LLM_COMPLETION = "request.llm.completion";

	/**
	 * 调用宇宙动作
	 */
	public static final String REQUEST_TOOL_COSMIC_ACTION = "request.tool.cosmic_action";

}
