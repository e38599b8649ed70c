/*
 * Gathers the shared string keys, entity and field identifiers, status codes, cache-key prefixes,
 * numeric limits and localized texts of the ai-gai-core module, grouped into nested static classes
 * by area: prompt forms, knowledge repositories with their files and chunks, the flow engine, task
 * caches, structured repository schemas and model parameters. Other classes read these public
 * static final values directly. A few values are built at class initialization: localized texts
 * through ResManager.loadKDString, comma-joined field lists through String.join, and the
 * ENGINE.scriptCtx map, which a static block fills with one invoker instance per name. Each nested
 * class is a separate class that initializes on its own, so its computed values appear when that
 * class is first used, not when Constant loads.
 */
package kd.ai.gai.core;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.flow.connector.sys.GetContext;
import kd.ai.gai.core.flow.connector.sys.JavaActionInvoker;
import kd.ai.gai.core.flow.connector.sys.MessageInvoker;
import kd.ai.gai.core.flow.connector.sys.MicroServiceInvoker;
import kd.ai.gai.core.flow.connector.sys.MicroServiceInvoker2;
import kd.ai.gai.core.flow.connector.sys.openapi.OpenAPIToolKit;
import kd.bos.dataentity.resource.ResManager;

/**
 * Fields set from a literal or a constant expression are compile-time constants, which the
 * compiler copies into every class that reads them, so changing such a value needs those classes
 * rebuilt. Fields set through a method call, such as ResManager.loadKDString or String.join, are
 * instead evaluated once when their class initializes.
 */
public class Constant {
	public static final String ID = "id";

	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String MASTERID = "masterid";

	public static final String DB_KEY = "aidb";
	/**
	 * 云家族ID
	 */
	public static final String CLOUD_ID = "ai";

	/**
	 * aicc_appid
	 */
	public static final String AICC_APPID = "aicc";
	/**
	 * gai_appid
	 */
	public static final String GAI_APPID = "gai";

	/**
	 * aicc服务名
	 */
	public static final String AICC_SERVICE = "AiccService";

	/**
	 * aicc同步方法名
	 */
	public static final String AICC_SYNC_METHOD = "syncService";

	/**
	 * aicc异步方法名
	 */
	public static final String AICC_ASYNC_METHOD = "asyncService";

	/**
	 * aicc初始化空间方法名
	 */
	public static final String AICC_INIT_TENANT = "initTenant";

	/**
	 * aicc删除空间实例方法名
	 */
	public static final String AICC_DEL_INSTANCE = "deleteInstance";

	/**
	 * aicc添加空间实例方法名
	 */
	public static final String AICC_SAVE_INSTANCE = "saveInstance";

	/**
	 * aicc查询空间实例方法名
	 */
	public static final String AICC_QUERY_INSTANCES = "queryInstance";

	/**
	 * aicc拉取空间实例方法名
	 */
	public static final String AICC_GET_SERVICE = "getService";
	/**
	 * aicc停止流方法名
	 */

	public static final String AICC_STOP_METHOD = "stopStream";

	public static final String GAI_GROUP_NUMBER = "AI_GAI";

	public static final long GAI_GROUP_ID = 606L;

	public static final String GPT_STREAM = "stream";

	public static final String IS_ENCRYPT = "isEncrypt";

	public static final String AICC_CLOUD_ID_FIELD = "notify_ms_cloudid";

	public static final String AICC_APP_ID_FIELD = "notify_ms_appid";

	public static final String AICC_SERVICE_FIELD = "notify_ms_service_name";

	public static final String AICC_METHOD_FIELF = "notify_ms_method_name";

	public static final String AICC_CALLBACK_SERVICE = "GaiCallBackService";

	public static final String AICC_LLM_CALLBACK_METHOD = "llmNotify";

	public static final String AICC_EMBEDDING_CALLBACK_METHOD = "embeddingNotify";

	public static final String AICC_EMBEDDING_STRUCTURED_CALLBACK_METHOD = "embeddingStructuredNotify";

	public static final String AICC_CONTEXT_KEY_PRIORITY = "priority";

	/**
	 * Held as the string "0", not a number, so a check against it has to compare strings; an
	 * integer 0 or a Long would not be equal to it.
	 */
	public static final String OK = "0";

	/**
	 * GPTPRO界面防抖-控制参数
	 */
	public static final String SELF_CONTROL_GAI = "gpt_gai";

	/**
	 * gpt_skill界面防抖-控制参数
	 */
	public static final String SELF_CONTROL_SKILL_GAI = "gpt_skill";

	/**
	 * ai_gai_gpt_flow界面防抖-控制参数
	 */
	public static final String SELF_CONTROL_FLOW = "ai_gai_gpt_flow";

	/**
	 * gai_gpt_playground界面防抖-控制参数
	 */
	public static final String SELF_CONTROL_PLAYGROUND = "gai_gpt_playground";

	/**
	 * SELF_CONTROL_OPTIMIZATION_STREAM优化界面防抖-控制参数
	 */
	public static final String SELF_CONTROL_OPTIMIZATION_STREAM = "gai_optimization_stream";

	/**
	 * cache key前缀
	 */
	public static final String CACHE_SEND_PRE = "ai_gai_send_cache_";

	/**
	 * The same literal is passed as the project argument of every ResManager.loadKDString call in
	 * this class except the outer call that builds GaiPrompt.TEMPLATE_DEFAULT_PROMPT, which names
	 * "ai-gai-plugin".
	 */
	public static final String PROJECT_NAME = "ai-gai-core";

	public static final String LLM_DONE = "[DONE]";

	/**
	 * LLM_DONE preceded by the server-sent-events "data: " field prefix; code that detects the end
	 * of a stream must pick the form that matches whether the line still carries that prefix.
	 */
	public static final String LLM_DONE_FULL = "data: [DONE]";

	public static final String LOCALEID_ZH_CN = "zh_CN";

	public static final String KEY_FLOW = "flow";

	/**
	 * Uses HH for the 24-hour clock and MM for month, mm for minutes; swapping the case of either
	 * letter silently changes what is formatted.
	 */
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static final String DATE_FORMAT = "yyyy-MM-dd";

	public static final String AI_GAI_THREAD_POOL_PREFIX = "ai-gai-threadPool";

	public static final int EXCEL_CELL_MAX_LENGTH = 32767;

	public static final String DEFAULT_CLIENT_TYPE = "cosmicPC";

	public static class GaiPromptStyle {
		public static final String FORM_ID = "gai_prompt_style";
		public static final String CALLBACK_ACTION_ID = "gai_prompt_style_callback";
		public static final String SERVICE_NUMBER = "serviceNumber";
		public static final String ENTRYENTITY = "entryentity";
		public static final String LLMSTYLE = "llmStyle";
		public static final String ADVANCED_STYLE = "advanced_style";
	}

	public static class SimpleChat {
		public static final String USER_INPUT = "userInput";
		public static final String INIT_CONTENT = "initConent";
		public static final String SERVICE_NUMBER = "serviceNumber";
		public static final String SIMPLE_CHAT_RESULT = "simpleChatResult";
		public static final String MESSAGE = "message";
	}

	public static class Operation {
		public static final String KEY_ENTRYENTITY_INPUT = "input";
		public static final String KEY_ENTRYENTITY_OUTPUT = "output";
		public static final String KEY_INPUT_TYPE = "input_type";
		public static final String KEY_INPUT_NAME = "input_name";
		public static final String KEY_INPUT_DESC = "input_desc";

		public static final String KEY_OUTPUT_TYPE = "output_type";
		public static final String KEY_OUTPUT_NAME = "output_name";
		public static final String KEY_OUTPUT_DESC = "output_desc";
	}

	/**
	 * Deprecated; its input and output keys carry the same six values as Operation, so reading a
	 * record through either class addresses the same fields, and only KEY_FILEIDS is unique to
	 * this class.
	 */
	@Deprecated
	public static class GaiProcess {
		public static final String KEY_OUTPUT_NAME = "output_name";
		public static final String KEY_OUTPUT_TYPE = "output_type";
		public static final String KEY_OUTPUT_DESC = "output_desc";
		public static final String KEY_FILEIDS = "fileids";
		public static final String KEY_INPUT_NAME = "input_name";
		public static final String KEY_INPUT_TYPE = "input_type";
		public static final String KEY_INPUT_DESC = "input_desc";
	}

	/**
	 * Keys of the prompt form's fields, entries and toolbar operations, kept in lowercase names;
	 * prompt_test_control holds the same value as SELF_CONTROL_PLAYGROUND, so both name one
	 * control parameter.
	 */
	public static class GaiPrompt {
		// 提示词单据基础数据
		public static final String form_id = "gai_prompt";
		// 提示词测试控件界面防抖参数
		public static final String prompt_test_control = "gai_gpt_playground";
		public static final String number = "number";
		public static final String name = "name";
		public static final String blgids = "blgids";
		public static final String desc = "desc";
		public static final String ispreset = "ispreset";
		public static final String isencrypted = "isencrypted";
		public static final String result = "result";

		/**
		 * Same value as out_var_configs below; because two constants share a value, a switch over
		 * these strings cannot list both as separate cases, since that gives duplicate case
		 * labels.
		 */
		public static final String out_entry_id = "out_var_configs";
		public static final String analysis_json = "analysis_json";// 分析json

		public static final String out_var = "out_var";
		public static final String out_var_name = "out_var_name";
		public static final String out_var_type = "out_var_type";

		public static final String out_json_analysis = "out_json_analysis";

		public static final String out_var_newentry = "newentry_out";
		public static final String out_var_deleteentry_out = "deleteentry_out";
		public static final String out_var_moveentryup_out = "moveentryup_out";
		public static final String out_var_moveentrydown_out = "moveentrydown_out";

		public static final String user_input = "user_input";
		public static final String operate_newentry = "newentry";

		public static final String pre_var = "pre_var";
		public static final String field_var = "var";
		public static final String var_name = "var_name";
		public static final String var_type = "var_type";

		public static final String model_style = "model_style";
		public static final String language_model = "language_model";
		public static final String out_field_type = "out_field_type";
		/**
		 * Same value as operate_newentry above, so both identify one operation key and cannot
		 * appear together as cases of a single switch.
		 */
		public static final String var_newentry = "newentry";
		public static final String var_deleteentry = "deleteentry";
		public static final String var_moveentryup = "moveentryup";
		public static final String var_moveentrydown = "moveentrydown";
		public static final String prompt = "prompt";
		public static final String prompt_tag = "prompt_tag";
		public static final String prompt_largecontent_tag = "largecontent_tag";
		public static final String confirm = "confirm"; // 测试Button
		public static final String confirm_desc = "confirm_desc"; // 测试Button
		public static final String var_configs = "var_configs";
		public static final String out_var_configs = "out_var_configs";

		public static final String pompt_repo_config = "prompt_repo_config";
		public static final String remember_count = "remembercount";
		public static final String repoid = "repoid";
		public static final String repo_name = "repo_name";
		public static final String doc_total = "doc_total";
		public static final String repo_type = "repotype";
		public static final String repo_newentry = "advconbaritemap2";
		public static final String repo_deleteentry = "advconbaritemap3";
		public static final String repo_moveup = "advconbaritemap4";
		public static final String repo_movedown = "advconbaritemap5";
		public static final String op_newrepo = "custom_newrepo";
		public static final String tap_newrepo = "tap_newrepo";

		public static final String BOS_LIST_F7 = "bos_listf7";

		/**
		 * These two placeholders must appear verbatim in TEMPLATE_DEFAULT_PROMPT, where the name
		 * and prompt lines contain them; a substitution looking for them finds nothing if the
		 * template text drops or alters either token.
		 */
		public static final String PROMPT_OPTIMITIZE_TEMPLATE_NAME = "{{name}}";
		public static final String PROMPT_OPTIMITIZE_TEMPLATE_PROMPT = "{{prompt}}";

		/**
		 * Built once, when GaiPrompt initializes, from nested lookups: each line of the prompt is
		 * loaded under its own Constant_1509545x key in "ai-gai-core", the pieces are concatenated
		 * after the first sentence, and the whole text is then passed to an outer lookup under
		 * "GaiPromptPlugin_3" in "ai-gai-plugin". The value is not recomputed afterward, so it
		 * keeps whatever text the lookups returned at that moment.
		 */
		public static final String TEMPLATE_DEFAULT_PROMPT = ResManager.loadKDString("你是一位大模型提示词优化专家，请根据提示词名称和内容优化以下提示词内容，来指导大模型进行内容生成。\n"
				+ ResManager.loadKDString("**提示词名称**：{{name}}\n", "Constant_15095450", "ai-gai-core", new Object[0])
				+ ResManager.loadKDString("**提示词内容**：{{prompt}}\n", "Constant_15095451", "ai-gai-core", new Object[0])
				+ ResManager.loadKDString("要求：\n", "Constant_15095452", "ai-gai-core", new Object[0])
				+ ResManager.loadKDString(
				"1.如果**提示词内容**为空，则只根据提示词名称进行构思并生成提示词内容。如果提示词内容不为空，则只根据提示词内容，输出优化后的提示词。\n",
				"Constant_15095453", "ai-gai-core", new Object[0])
				+ ResManager.loadKDString("2.从这些维度优化：消除歧义性、增强逻辑连贯性、提高可执行性、确保意图明确性。\n",
				"Constant_15095454", "ai-gai-core", new Object[0])
				+ ResManager.loadKDString("3.提示词内容要清晰、精确、易于理解，在保持质量的同时，尽可能简洁。\n",
				"Constant_15095455", "ai-gai-core", new Object[0])
				+ ResManager.loadKDString("4.保留原提示词内容的核心功能。\n", "Constant_15095456", "ai-gai-core", new Object[0])
				+ ResManager.loadKDString("5.只需要输出提示词内容即可，不要输出任何描述或解释。",
				"Constant_15095457", "ai-gai-core", new Object[0]) + "",
				"GaiPromptPlugin_3",
				"ai-gai-plugin", new Object[0]);

		public static final String CUSTOM_STYLE = "customstyle";

	}

	public static class RepoInfo {
		public static final String upload_view = "gai_repo_upload_files";
		public static final String show_chunk_view = "gai_repo_show_chunk";
		/**
		 * Five entries; text, pdf and json also exist as separate handle_ constants, while docx
		 * and doc appear only here, and handle_db is not in the array. Being an array, its
		 * elements can be reassigned even though the reference is final.
		 */
		public static final String[] handle_file_type = {"text", "pdf", "json", "docx", "doc"};
		public static final String handle_text = "text";
		public static final String handle_pdf = "pdf";
		/**
		 * MIME types for the legacy Word format and the Office Open XML word-processing format
		 * respectively, the counterparts of the "doc" and "docx" entries above.
		 */
		public static final String MIMU_word = "application/msword";
		public static final String MIMU_words = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		public static final String handle_json = "json";
		public static final String handle_db = "db";

		public static final String form_id = "gai_repo_info";
		public static final String id = "id";
		public static final String number = "number";
		public static final String name = "name";
		public static final String useorg = "useorg";
		public static final String creator = "creator";
		public static final String modifytime = "modifytime";
		public static final String index_method = "index_method";
		public static final String file_total = "file_total";
		public static final String status = "status";
		/**
		 * Repository status codes run A for init, B for running, C for usable and D for error, all
		 * single-letter strings compared by value.
		 */
		public static final String status_init = "A";
		public static final String status_running = "B";
		public static final String status_useable = "C";
		public static final String status_error = "D";
		public static final String enable = "enable";
		/**
		 * Flags are stored as the strings "1" and "0", not as booleans or numbers, so comparisons
		 * must use these exact strings.
		 */
		public static final String enable_Y = "1";
		public static final String enable_N = "0";
		public static final String isfulltext = "isfulltext";
		public static final String isfulltext_Y = "1";
		public static final String isfulltext_N = "0";
		public static final String metric_type = "metric_type";// 索引方法l2、内积等
		public static final String metric_type_L2 = "l2";// L2
		public static final String metric_type_COSINE = "cosine";// 余弦相似性
		public static final String repo_source = "repo_source";// 知识库来源
		public static final String repo_source_dev = "dev";
		public static final String repo_source_ms = "ms";
		public static final String repo_source_ms_db = "ms_db";
		public static final String type = "type";
		public static final String type_QA = "qa";
		public static final String type_code_gen = "kd_code_gen";

		public static final String chunk_strategy = "chunk_strategy";
		public static final String chunk_maxlength = "chunk_maxlength";
		public static final String identifierType = "identifiertype";
		public static final int PRESET = 1;
		public static final int CUSTOM = 2;
		public static final String combo_presetIdentifier = "combo_presetidentifier";
		public static final String text_customIdentifier = "text_customidentifier";
		public static final String checkbox_replacesymbol = "checkbox_replacesymbol";
		public static final String checkbox_deleteurl = "checkbox_deleteurl";
		public static final String desc = "desc";

		public static final String doc_manage = "doc_manage";
		public static final String file_name = "file_name";
		public static final String file_type = "file_type";
		public static final String file_path = "file_path";
		public static final String file_progress = "progress";
		public static final String file_log = "log";
		public static final String file_url = "url";
		public static final String file_title = "title";
		public static final String file_size = "file_size";
		public static final String string_num = "string_num";
		public static final String hit_num = "hit_num";
		public static final String create_date = "create_date";
		public static final String file_tmp_path = "file_tmp_path";
		public static final String file_source = "file_source";
		public static final String file_source_doc = "doc";
		public static final String file_source_html = "html";
		public static final String file_source_code_gen = "code";
		public static final String file_source_db = "db";
		public static final String file_source_bill = "bill";

		public static final String link_domain_identifying = "{domainContextUrl}";
		/**
		 * Regular-expression form of link_domain_identifying: the Java literal yields
		 * \{domainContextUrl\}, escaping the braces that a regex would otherwise treat as a
		 * quantifier, so String.replaceAll with it replaces the literal text {domainContextUrl}.
		 * The two constants must be changed together.
		 */
		public static final String link_domain_identifying_replace = "\\{domainContextUrl\\}";

		public static final String file_status = "file_status";
		/**
		 * File status letters do not follow processing order: A upload, B chunking, F embedding, C
		 * success, D chunk error, G embedding error, H delete error, E temporary, and I, J, K for
		 * running, success and error of the full-text stage. Code must test them by equality,
		 * never by alphabetical order.
		 */
		public static final String file_status_upload = "A";
		public static final String file_status_running_chunk = "B";
		public static final String file_status_running_embedding = "F";
		public static final String file_status_success = "C";
		public static final String file_status_err_chunk = "D";
		public static final String file_status_err_embedding = "G";
		public static final String file_status_err_del = "H";
		public static final String file_status_temp = "E";
		public static final String file_status_running_ft = "I";
		public static final String file_status_success_ft = "J";
		public static final String file_status_err_ft = "K";

		public static final String show_repo_id = "showRepoId";
		public static final String show_file_id = "showFileId";

	}

	public static class RepoTask {
		/**
		 * Held as a long literal of 7200000; the unit is set by the code that compares against it.
		 */
		public static final long ms_max_task_time = 7200000;
	}

	public static class RepoVector {
		/**
		 * Fixed vector dimension of 1536 components, next to the field keys of a stored vector
		 * record.
		 */
		public static final int VECTOR_SIZE = 1536;
		public static final String F_ID = "id";
		public static final String F_VECTOR = "vector";
		public static final String F_REPOD_ID = "repoId";

	}

	public static class GaiTextChunk {
		/**
		 * Chunk statuses reuse the letters A to D in the same order as RepoInfo statuses: A init,
		 * B embedding running, C success, D error.
		 */
		public static final String form_id = "gai_text_chunk";
		public static final String ID = "id";
		public static final String status = "status";
		public static final String status_init = "A";
		public static final String status_embedding_running = "B";
		public static final String status_success = "C";
		public static final String status_error = "D";
		public static final String repo_id = "repoid";
		public static final String file_id = "fileid";

		public static final String page_id = "pageid";

		public static final String task_id = "taskid";
		public static final String businessId = "businessId";

		public static final String source = "source";
		public static final String source_link = "link";
		public static final String source_db = "db";
		public static final String order = "order";
		public static final String title = "title";
		public static final String url = "url";
		public static final String content = "content";
		public static final String content_tag = "content_tag";
		public static final String code_content = "code_content";
		public static final String code_content_tag = "code_content_tag";

		public static final String strigtotal = "strigtotal";

	}

	public static class DeepSeekConstant {
		/**
		 * TAG is the first character of both THINKBEGIN and THINKEND, so a streamed fragment that
		 * ends in it may be the start of either tag.
		 */
		public static final String TAG = "<";
		public static final String THINKBEGIN = "<think>";
		public static final String THINKEND = "</think>";
		/**
		 * Both keys end in an underscore, so whatever is appended to them stays separated from the
		 * prefix, for example thinkTagFlag_ followed by the appended value.
		 */
		public static final String THINK_TAG_FLAG = "thinkTagFlag_";
		public static final String THINK_TAG_BUFFER = "thinkTagBuffer_";

		/**
		 * The private constructor keeps this holder from being instantiated outside Constant.
		 */
		private DeepSeekConstant() {
		}
	}

	public static class KnowledgeQuote {
		/**
		 * A run of eight '#' characters.
		 */
		public static final String IDENTIFIER = "########";
		private KnowledgeQuote() {
		}
	}

	public static class TaskCache {
		/**
		 * Several prefixes are leading parts of others: SebTask_success begins
		 * SebTask_success_content, usedKnowledge begins usedKnowledge_chunk and prompt begins
		 * prompt_react. A scan that selects keys by prefix therefore also picks up the longer keys
		 * unless it checks what follows.
		 */
		public static final String LLM_TASK_PRE = "llmTask";
		public static final String EMBEDDING_TASK_PRE = "EbTask";
		public static final String STRUCTURED_EMBEDDING_TASK_PROCESSING_PRE = "SebTask_processing";
		public static final String STRUCTURED_EMBEDDING_TASK_SUCCESS_PRE = "SebTask_success";
		public static final String STRUCTURED_EMBEDDING_TASK_FAILED_PRE = "SebTask_failed";
		public static final String STRUCTURED_EMBEDDING_TASK_SUCCESS_CONTENT_PRE = "SebTask_success_content";
		public static final String CHAT_TASK_STREAM_BUFFER_PRE = "streamBuffer";
		public static final String CHAT_TASK_STREAM_BUFFER_HAS_THINK_PRE = "streamHasThink";
		public static final String CHAT_TASK_STREAM_BUFFER_THINK_PRE = "streamThinkBuffer";
		public static final String CHAT_TASK_STREAM_BUFFER_THINK_NEWLINE = "streamThinkNewLine";
		public static final String CHAT_TASK_STREAM_REPO_BUFFER_PRE = "streamRepoBuffer";
		public static final String CHAT_TASK_STREAM_REPO_BUFFER_THINK_PRE = "streamRepoThinkBuffer";
		public static final String CHAT_TASK_STREAM_USED_FILE_IDS = "usedFileIds";
		public static final String CHAT_TASK_STREAM_USED_KNOWLEDGE = "usedKnowledge";
		public static final String CHAT_TASK_STREAM_USED_KNOWLEDGE_CHUNK = "usedKnowledge_chunk";
		public static final String CHAT_TASK_STREAM_NEEDCACHED_KNOWLEDGE = "needcachedKnowledge";
		public static final String CHAT_TASK_PROMPT_PRE = "prompt";
		public static final String CHAT_TASK_PROMPT_PRE_REACT = "prompt_react";
		public static final String CHAT_FILE_PREVIEW = "filePreview";
		public static final String STOP_STREAM = "stop_stream";

		public static final String CHAT_TASK_THINK_TAG = "streamThinkTag_";

		public static final String CHAT_TASK_STREAM_TRUSTY_BUFFER = "streamTrustyBuffer";
		public static final String CHAT_TASK_STREAM_TRUSTY_THINK_BUFFER = "streamTrustyThinkBuffer";

		public static final String CHAT_TASK_STREAM_MESSAGEQUEUE_BUFFER = "streamMessageQueueBuffer";
	}

	public static class ENGINE {
		/**
		 * The start and end nodes carry the fixed ids 0 and 1; START_NODE_ID is also the leading
		 * part of the property names built below.
		 */
		public static final int START_NODE_ID = 0;
		public static final int END_NODE_ID = 1;
		public static final String START_FLOW_MESSAGE = "startFlowMessage";
		public static final String SYSTEM_VAR_PREFIX = "system.";
		public static final String USER_INPUT = SYSTEM_VAR_PREFIX + "user_input";
		/**
		 * Concatenates the int node id, a dot and USER_INPUT: 0 + "." + "system.user_input" gives
		 * "0.system.user_input". The two property names after it follow the same pattern, giving
		 * "0.system.chat_history" and "0.system.chat_sessionid".
		 */
		public static final String USER_INPUT_PROPERTY_NAME = START_NODE_ID + "." + USER_INPUT;
		// 对话历史记录变量
		public static final String CHAT_HISTORY_PROPERTY_NAME = START_NODE_ID + "." + SYSTEM_VAR_PREFIX + "chat_history";
		// 对话标识变量
		public static final String CHAT_SESSION_PROPERTY_NAME =START_NODE_ID +"." + SYSTEM_VAR_PREFIX +"chat_sessionid";
		/**
		 * Unlike the property names above, this and the following system variables carry only the
		 * "system." prefix with no node id, for example "system.user_attachments".
		 */
		public static final String USER_ATTACHMENTS = SYSTEM_VAR_PREFIX + "user_attachments";
		public static final String USER_GAI_ATTACHMENTS_ID = SYSTEM_VAR_PREFIX + "user_gai_attachments_id";
		public static final String PROMPT_OUTPUT = "prompt_output";
		public static final String REASONING_OUTPUT = "reasoning_output";
		public static final String PROMPT_REFERENCE_OUTPUT = "reference_output";
		public static final String PAGE_ID = "PAGE_ID";
		public static final String ROOT_PAGE_ID = "ROOT_PAGE_ID";
		// 对话历史记录
		public static final String CHAT_HISTORY = SYSTEM_VAR_PREFIX + "chat_history";
		/**
		 * CHAT_HISTORY and CHAT_SESSION are the unprefixed forms of CHAT_HISTORY_PROPERTY_NAME and
		 * CHAT_SESSION_PROPERTY_NAME; prepending "0." to them gives the property names.
		 */
		public static final String CHAT_SESSION = SYSTEM_VAR_PREFIX + "chat_sessionid";
		public static final String CHAT_ENVIRONMENT = SYSTEM_VAR_PREFIX + "chat_environment";
		public static final String SKILL_ID = SYSTEM_VAR_PREFIX + "skill_id";
		public static final String USER_CHAT_HISTORY = SYSTEM_VAR_PREFIX + "user_chat_history";
		// 上传的文件列表
		public static final String FILES = SYSTEM_VAR_PREFIX + "files";
		public static final String EXECUTE_DATE = SYSTEM_VAR_PREFIX + "execute_date";
		/**
		 * Upper-case "TRUE"; an exact equals check against it does not accept "true".
		 */
		public static final String STOPPED_FLAG = "TRUE";
		public static final String ASK_USER_OUTPUT = "askUser_output";
		public static final String ALLOW_USER_INPUT = "allowUserInput";
		public static final String SSE_AUTO_CLOSE = "sseAutoClose";
		/**
		 * Suffix appended to another key, so the resulting key ends in "_ASK_USER".
		 */
		public static final String ASK_USER_CACHE_KEY_SUFFIX = "_ASK_USER";
		/**
		 * Loop iterations are capped at 200.
		 */
		public static final int MAX_LOOP_COUNT = 200;
		// 辅助变量
		public static final String LOOP_BREAK = "loopBreak";
		public static final String LOOP_INDEX = "loopIndex";
		public static final String PARALLEL_INDEX = "parallelIndex";
		public static final String PARALLEL_LIMIT = "parallelLimit";
		public static final String PARENT_MEMORY_PROPERTIES = "parentMemoryProperties";
		// 变量前缀
		public static final String PARALLEL_BLOCK_INPUT_PREFIX = "parallelBlockInput";
		// 默认无并行次数
		public static final int DEFAULT_PARALLEL_INDEX = -1;
		// 最大并行次数
		public static final int MAX_PARALLEL_LIMIT = 10;
		// 默认并行次数
		public static final int DEFAULT_PARALLEL_LIMIT = 3;

		/**
		 * The process default of 100 is half the ceiling of 200, just as the parallel default of 3
		 * stays under its maximum of 10.
		 */
		public static final int MAX_PROCESS_LIMIT = 200;
		public static final int DEFAULT_PROCESS_LIMIT = 100;

		/**
		 * The private constructor keeps ENGINE from being instantiated; its nested classes have no
		 * such constructor.
		 */
		private ENGINE() {
		}

		/**
		 * Role values "user" and "assistant" used as entries of the user chat history.
		 */
		public static class UserChatHistory {
			public static final String USER = "user";
			public static final String ASSISTANT = "assistant";
		}

		public static class Files {
			public static final String ID = "id";
			public static final String NAME = "name";
			public static final String URL = "url";
		}

		// 并行块开始节点名称
		public static final String NODE_NAME_PARALLEL_BLOCK_START = ResManager.loadKDString("_并行开始", "Constant_15095458",
				"ai-gai-core", new Object[0]);
		// 并行块结束节点名称
		public static final String NODE_NAME_PARALLEL_BLOCK_END = ResManager.loadKDString("_并行结束", "Constant_15095459",
				"ai-gai-core", new Object[0]);
		// flow并行节点线程池
		public final static String FLOW_PARALLEL_THREAD_POOL_PREFIX = "ai-gai-flow-parallel-threadPool";
		// tryLock，超时时间10分钟
		public static final int TRY_LOCK_TIMEOUNT = 10 * 60 * 1000;
		/**
		 * Placeholders have the same double-brace form that VAR_STR produces, so VAR_STR formatted
		 * with "item" equals ARRAY_ITEM_VAR.
		 */
		public static final String ARRAY_ITEM_VAR = "{{item}}";
		public static final String ARRAY_INDEX_VAR = "{{index}}";
		// 是否调试
		public static final String DEBUG_IS_DEBUG = "debug_is_debug";
		// 调试信息
		public static final String DEBUG_INFO = "debug_info";
		/**
		 * Key for the result of a process run in debug mode, next to the two debug keys above.
		 */
		public static final String DEBUG_PROCESS_RESULT = "debugProcessResult";
		// 变量值前缀
		public static final String VAR_VALUE_PREFIX = "VAR_VALUE_";
		// 变量类型前缀
		public static final String VAR_TYPE_PREFIX = "VAR_TYPE_";

		/**
		 * The dollar sign is a legal character in a Java identifier, so the field name repeats its
		 * value "$input".
		 */
		public static final String $INPUT = "$input";

		/**
		 * Format pattern for a variable reference: String.format(VAR_STR, "x") returns "{{x}}",
		 * since braces are not format specifiers and pass through unchanged.
		 */
		public static final String VAR_STR = "{{%s}}";
		public static final String OUTPUT = "output";

		public final static String FLOW_RUNTIME_DOC = "FLOW_RUNTIME_DOC";

		public static final String FLOW_CANCELLED = "flowCancelled";
		/**
		 * Mutable map shared by every caller, keyed by the name each invoker is registered under.
		 * It is filled by the static block below when ENGINE initializes, which reading a
		 * compile-time constant of ENGINE does not trigger, but reading this map or the localized
		 * node names does. The initial capacity of 2 is only a hint: the map grows to hold all six
		 * entries.
		 */
		public static final Map<String, Object> scriptCtx = new HashMap<>(2);

		static {
			// Static initializers run in textual order, so this block depends on scriptCtx being
			// declared and assigned above it; moved above the declaration it would find the field
			// still null and fail with a NullPointerException during class initialization. Each
			// invoker is constructed once here and the same instance is shared afterward.
			scriptCtx.put("invokeMicroService", new MicroServiceInvoker());
			scriptCtx.put("invokeMicroService2", new MicroServiceInvoker2());
			scriptCtx.put("invokeJavaAction", new JavaActionInvoker());
			scriptCtx.put("OpenAPI", new OpenAPIToolKit());
			scriptCtx.put("sendMessage", new MessageInvoker());
			scriptCtx.put("GetContext", new GetContext());
		}
	}

	public static class OpenAPI {
		/**
		 * Computed as 5 * 60 in long arithmetic, giving 300; the unit is set by the code that
		 * reads it.
		 */
		public static final long TASK_MAX_TIME = 5 * 60L;
	}

	/**
	 * 消息拆分的缓存key
	 */
	public static class MsgSplit {
		/**
		 * Every key starts with "MsgSplit.", keeping this group's entries apart from other cached
		 * keys that share a store.
		 */
		public static final String ENABLE = "MsgSplit.Enable";
		public static final String STATE = "MsgSplit.State";
		public static final String STREAM_BUFFER = "MsgSplit.streamBuffer";
		public static final String STREAM_TTINK_BUFFER = "MsgSplit.streamThinkBuffer";
		public static final String SEQ_NO = "MsgSplit.seqNo";
		public static final String LLM = "MsgSplit.LLM";
		public static final String SEARCH_INFO = "MsgSplit.searchInfo";
	}

	/**
	 * 信任层缓存key
	 */
	public static class TrustLayer {
		/**
		 * Both keys start with "TrustLayer.", the same dotted-prefix scheme as MsgSplit.
		 */
		public static final String MASKING_CONTEXT = "TrustLayer.MaskingContext";
		public static final String SENSITIVE_CHECK_ENABLE = "TrustLayer.SensitiveCheck.Enable";
	}

	/**
	 * 知识库QA节点，RAG模式
	 *
	 */

	public static class Repo {
		/**
		 * Retrieval modes chosen by string: select, structure, meta, universal, and the two
		 * dynamic outline modes, where "dynamic" is the older one and "dynamic_universal" the
		 * newer one, as their comments note.
		 */
		public static final String REPO_TYPE_SELECT = "select";
		public static final String REPO_TYPE_STRUCTURE = "structure";
		/**
		 * 旧的动态大纲模式
		 */
		public static final String REPO_TYPE_DYNAMIC = "dynamic";
		/**
		 * 基础元数据检索
		 */
		public static final String REPO_TYPE_META = "meta";
		/**
		 * 通用知识库检索
		 */
		public static final String REPO_TYPE_UNIVERSAL = "universal";
		/**
		 * 新的动态大纲模式
		 */
		public static final String REPO_TYPE_DYNAMIC_UNIVERSAL = "dynamic_universal";

		/**
		 * Input and output variable keys of the repository node.
		 */
		public static final String QUERY = "query";
		public static final String OUTPUT_LIST = "outputList";
	}

	/**
	 * 知识库QA节点内容回复
	 * 
	 *
	 */

	public static class RepoReply {
		public static final String QUESTION_CONTENT = "question";
		public static final String RETRIEVAL_CONTENT = "retrievalContent";
		public static final String ANSWER = "answer";
		public static final String ANSWER_THOUGHT = "answerThought";
		public static final String REFERENCE = "reference";
	}

	/**
	 * 智能推荐节点，推荐提问模式
	 * 
	 *
	 */

	public static class Recommend {
		public static final String USER_QUESTION = "userQuestion";
		public static final String RECOMMEND_QUESTION = "recommendQuestion";

	}

	/**
	 * 图像识别节点
	 * 
	 *
	 */

	public static class Vision {
		/**
		 * The OUTPUT value "output" matches ENGINE.OUTPUT, so both address the same variable name.
		 */
		public static final String ATTACHMENTS = "attachments";
		public static final String OUTPUT = "output";
		public static final String TEMPLATE = "template";
		public static final String BUSINESS_OBJECT = "businessObject";
		public static final String BUSINESS_OBJECT_NUMBER = "businessObjectNumber";
		public static final String SAVE_PERMISSION = "savePermission";
		public static final String IS_BACK_FILL = "isBackFill";

		public static final String STATUS = "status";
		public static final String DATA = "data";
		public static final String MESSAGE = "message";
		public static final String BIZAPPID = "bizAppId";
		public static final String BIZFORMID = "bizFormId";
		public static final String BIZOUTPUT = "bizOutput";
		public static final String TEMPLATEOUTPUT = "templateOutput";
		public static final String BILLDATA = "billData";
		public static final String TEMPLATEDATA = "templateData";
	}

	/**
	 * 单据节点变量
	 */
	public static class BillOperate {
		/**
		 * The bill node's single input key "ids" is paired with output keys for data, result,
		 * failed and successful ids, message and status.
		 */
		public static final String input_var_ids = "ids";
		public static final String output_var_data = "data";
		public static final String output_var_result = "result";
		public static final String output_var_errorIds = "errorIds";
		public static final String output_var_successIds = "successIds";
		public static final String output_var_message = "message";
		public static final String output_var_status = "status";

	}

	public static class Agent {
		/**
		 * FUNCTION_NAME and FUNCTION_ARGUMENS are dotted paths, "function.name" and
		 * "function.arguments"; FUNCTIONCALL and FUNCTION_CALL differ only by the underscore, so
		 * they are distinct keys.
		 */
		public static final String FUNCTION_NAME = "function.name";
		public static final String FUNCTION_ARGUMENS = "function.arguments";
		public static final String FUNCTIONCALL = "functioncall";
		public static final String FUNCTION_CALL = "function_call";
		public static final String TOOL_CALL = "tool_call";
		/**
		 * "&" has no special meaning in a regular expression, so String.split(FUNCTION_SPLIT)
		 * splits on it literally: "a&b" gives "a" and "b".
		 */
		public static final String FUNCTION_SPLIT = "&";
		public static final String FUNCTION_CALL_MASK = "function_call_mask";

	}

	public static class RepoSchema {
		public static final String NUMBER_PREFIX = "repoSchema_";
		/**
		 * Two-digit year followed by month, day, hour, minute and second, which formats to twelve
		 * digits with no separators.
		 */
		public static final String PURE_DATETIME_PATTERN = "yyMMddHHmmss";
		public static final String ENTITY_NAME = "gai_repo_schema";

		public static final String FIELDS_ENTITY_NAME = "gai_repo_sche_field_list";
		public static final String ID = "id";
		public static final String NUMBER = "number";
		public static final String NAME = "name";
		public static final String REPO_ID = "repoid";
		public static final String REPO_NUMBER = "repo_number";
		public static final String REPO_NAME = "repo_name";
		public static final String REPO_TYPE = "repo_type";
		public static final String VECTOR_MODEL = "vector_model";
		public static final String VECTOR_DB_TYPE = "vector_db_type";
		public static final String VECTOR_METRIC_TYPE = "vector_metric_type";
		public static final String VECTOR_COLLECTION_NAME = "vector_collection_name";
		public static final String SEARCH_TYPE = "search_type";
		public static final String FULL_SEARCH_TYPE = "full_search_type";
		public static final String FULL_SEARCH_INDEX_NAME = "full_search_index_name";
		public static final String TOKENIZER_TYPE = "tokenizer_type";
		public static final String DATA_SRC_NUMBER = "data_src_number";
		public static final String EXTERNAL = "external";
		public static final String MSERVICE_CALL_BACK = "mservice_call_back";
		public static final String DATA_TOTAL_COUNT = "data_total_count";
		public static final String DATA_SUCCESS_COUNT = "data_success_count";
		public static final String DATA_FAILED_COUNT = "data_failed_count";
		public static final String STATUS = "status";
		public static final String ENABLE = "enable";

		public static final String FIELD_ID = "fieldid";
		public static final String FIELD_KEY = "field_key";
		public static final String FIELD_NAME = "field_name";
		public static final String FIELD_TYPE = "field_type";
		public static final String VECTOR_INDEX_ENABLE = "vector_index_enable";
		public static final String FULL_INDEX_ENABLE = "full_index_enable";

		/**
		 * Joins 18 field keys with commas into "id,number,name,repoid,...,status,enable". The
		 * metric type, tokenizer type and the three data counts are defined above but not part of
		 * this list.
		 */
		public static final String BASIC_FIELD = String.join(",", ID, NUMBER, NAME, REPO_ID, REPO_NUMBER, REPO_NAME,
				REPO_TYPE, VECTOR_MODEL, VECTOR_DB_TYPE, VECTOR_COLLECTION_NAME, SEARCH_TYPE, FULL_SEARCH_TYPE,
				FULL_SEARCH_INDEX_NAME, DATA_SRC_NUMBER, EXTERNAL, MSERVICE_CALL_BACK, STATUS, ENABLE);

		/**
		 * Starts with the same 18 keys as BASIC_FIELD, then adds the six entry fields, each
		 * prefixed with the entry entity name, such as "gai_repo_sche_field_list.fieldid". The
		 * string ends with a comma, which any code that splits or extends it meets as an empty
		 * last element or a ready separator.
		 */
		public static final String ALL_FIELD = String.join(",", ID, NUMBER, NAME, REPO_ID, REPO_NUMBER, REPO_NAME,
				REPO_TYPE, VECTOR_MODEL, VECTOR_DB_TYPE, VECTOR_COLLECTION_NAME, SEARCH_TYPE, FULL_SEARCH_TYPE,
				FULL_SEARCH_INDEX_NAME, DATA_SRC_NUMBER, EXTERNAL, MSERVICE_CALL_BACK, STATUS, ENABLE,
				FIELDS_ENTITY_NAME + "." + FIELD_ID, FIELDS_ENTITY_NAME + "." + FIELD_KEY,
				FIELDS_ENTITY_NAME + "." + FIELD_NAME, FIELDS_ENTITY_NAME + "." + FIELD_TYPE,
				FIELDS_ENTITY_NAME + "." + VECTOR_INDEX_ENABLE, FIELDS_ENTITY_NAME + "." + FULL_INDEX_ENABLE) + ",";

		/**
		 * Batch sizes of 500 for indexing and 200 for vectors.
		 */
		public static final int INDEX_BATCH_SIZE = 500;
		public static final int VECTOR_BATCH_SIZE = 200;

		public static final String THREAD_NAME_PREFIX = "gai-repo-schema-";

		/**
		 * Same value as the top-level GAI_APPID.
		 */
		public static final String APP_ID = "gai";

		/**
		 * Localized once when RepoSchema initializes, then reused unchanged.
		 */
		public static final String LOG_PREFIX = ResManager.loadKDString("<结构化知识库>", "Constant_15095460", "ai-gai-core", new Object[0]) + "";

	}

	public static class CustomOperation {
		public static final String KEY_SERVICENAME = "servicename";
		public static final String KEY_APP = "app";
		public static final String KEY_APPID = "appid";
		public static final String KEY_ACTION = "action";
		public static final String KEY_OPERATION = "operationtype";
	}

	public static class ModelParam {
		/**
		 * MIN_KEY through STEPVALUE_KEY describe a parameter's range, labels and step, while the
		 * names from TEMPERATURE down are the parameter names themselves.
		 */
		public static final String MIN_KEY = "min";
		public static final String MAX_KEY = "max";
		public static final String RANGER_KEY = "ranger";
		public static final String DESC_KEY = "desc";
		public static final String NAME_KEY = "name";
		public static final String TITLE_KEY = "title";
		public static final String VALUE_KEY = "value";
		public static final String STEPVALUE_KEY = "stepvalue";
		public static final String TEMPERATURE = "temperature";
		public static final String TOP_P = "top_p";
		public static final String TOP_K = "top_k";
		public static final String PENALTY_SCORE = "penalty_score";
		public static final String PRESENCE_PENALTY = "presence_penalty";
		public static final String FREQUENCY_PENALTY = "frequency_penalty";
		/**
		 * The field name reads MAX_TOKNES, but its value is "max_tokens", so lookups use
		 * "max_tokens".
		 */
		public static final String MAX_TOKNES = "max_tokens";
	}

}
