/*
 * Defines the string keys, status codes and type codes for the log forms, so other code can refer
 * to form fields without writing literals. Nested holder classes group the keys by level: Trace
 * for header fields, Step for entry rows and Event for event rows. Two keys are dotted paths built
 * from keys in other groups. StepType turns a raw step-type string into a constant, ignoring case,
 * and falls back to OTHER; isLLMStep and isProcessStep then sort the result into groups. The other
 * enums pair a stored code with a label, and CustomControlEventNameEnum can also be looked up by
 * its key.
 */
package kd.ai.gai.core.trace.constant;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 日志接收常量类
 **/
public class Constant {

    // app配置
    public static final String GAI_LOG_BILL_FORM_ID = "gai_log";
    public static final String APP_NUMBER = "gai";
    public static final String APP_CLOUD_AI = "ai";
    public static final String GAI_LOG_VIEW_FORM_ID = "gai_log_view";
    /**
     * These two constants are the names of keys, not event values; the accepted event keys are
     * listed in CustomControlEventNameEnum.
     */
    public static final String CUSTOM_CONTROL_EVENT_NAME = "eventName";
    public static final String CUSTOM_CONTROL_PAGE_ID = "pageId";

    // 基础通用字段
    public static final String ENTITY_NUMBER = "number";
    public static final String ENTITY_NAME = "name";

    // 文件字段
    public static class UserInfo {
        /**
         * Three separate keys for the user picture; the code gives no fallback order between them.
         */
        public static final String USER_PICTURE_FIELD = "picturefield";
        public static final String USER_HEADER_AVATAR = "avatar";
        public static final String USER_HEADER_PICTURE = "picture";
    }

    public static class Session {
        public static final String CHAT_SESSION_ID = "chatsessionid";
        public static final String SESSION_ID = "sessionid";
    }

    /**
     * Header-level field keys. Trace.ID and Step.ID are both "id", so a key alone does not tell
     * which level a value came from.
     */
    public static class Trace {
        // 字段
        public static final String ID = "id";
        public static final String TRACE_ID = "traceid";
        public static final String TRACE_NUM = "tracenum";
        public static final String BASEDATA_NUMBER = "number";
        public static final String BASEDATA_NAME = "name";
        /**
         * The codes named here are the ones BillStatus holds in getStatus, and the enable codes
         * below match Enable.getEnable.
         */
        public static final String BASEDATA_STATUS = "status";          // 状态 A 暂存 B已提交 C 已审核
        public static final String BASEDATA_ENABLE = "enable";          // 启用状态 1 启用 0 禁用
        public static final String BASEDATA_USEORG = "useorg";          // 使用组织
        public static final String BASEDATA_CREATEORG = "createorg";    // 创建组织
        public static final String BASEDATA_CREATEORG_NAME = "createorg_name";    // 创建组织名称
        public static final String ORG = "org";                         // 组织
        // 信息字段
        public static final String USER_ID = "userid";
        public static final String USER_NAME = "username";
        public static final String CLOUD_ID = "cloudid";
        public static final String APP_ID = "appid";
        public static final String CREATE_TIME = "createtime";
        public static final String MODIFY_TIME = "modifytime";
        public static final String AUDIT_DATE = "auditdate";
        public static final String CREATOR = "creator";
        public static final String MODIFIER = "modifier";
        public static final String AUDITOR = "auditor";
        public static final String ENTRYENTITY = "entryentity";
        /**
         * Resolves to "entryentity.stepid". String.format is not a constant expression, so this
         * value is computed when Trace is initialised and is not inlined into callers the way
         * plain literals are.
         */
        public static final String ENTRYENTITY_STEP_ID = String.format("%s.%s", ENTRYENTITY, Step.STEP_ID);
        // 业务字段
        public static final String TRACE_INPUT = "traceinput";
        public static final String TRACE_OUTPUT = "traceoutput";
        public static final String TRACE_THOUGHT_OUTPUT = "tracethoughtoutput";
        public static final String MONITOR_TRACE_ID = "monitortraceid";
        public static final String ASSISTANT_ID = "assistant";          // 助理
        public static final String AGENT_ID = "agent";                  // 智能体
        public static final String PROMPT_ID = "prompt";                // 提示词
        public static final String PROCESS_ID = "process";              // 任务流
        public static final String VECTOR_MODEL = "vectormodel";        // 向量模型
        /**
         * The key text is "generationmodel", not the constant's name, so search by value when
         * tracing this field.
         */
        public static final String LLM_MODEL = "generationmodel";       // 语言模型
    }

    public static class Step {
        public static final String ID = "id";
        /**
         * Step keys that also exist at trace level carry a step_ prefix ("step_traceid",
         * "step_createtime"), which keeps them apart from Trace.TRACE_ID and Trace.CREATE_TIME.
         */
        public static final String TRACE_ID = "step_traceid";
        public static final String STEP_ID = "stepid";
        public static final String PARENT_STEP_ID = "parentstepid";
        public static final String STEP_TYPE = "steptype";
        public static final String STEP_TYPE_NAME = "steptype_name";
        public static final String STEP_INPUT = "stepinput";
        public static final String STEP_OUTPUT = "stepoutput";
        /**
         * Several fields come in pairs where the second key adds a _tag suffix, for example
         * stepinput and stepinput_tag; each pair is two separate keys.
         */
        public static final String STEP_INPUT_TAG = "stepinput_tag";
        public static final String STEP_OUTPUT_TAG = "stepoutput_tag";
        public static final String GPT_PROCESS_ID = "gptprocessid";
        public static final String GPT_PROCESS_NAME = "gptprocessname";
        public static final String GPT_PROCESS_NUMBER = "gptprocessnumber";
        public static final String GPT_PROCESS_NODE_ID = "gptprocessnodeid";
        public static final String GPT_PROCESS_NODE_NAME = "gptprocessnodename";
        public static final String MODEL_NAME = "modelname";
        public static final String TAGS = "tags";
        public static final String METADATA = "metadata";
        public static final String METADATA_TAG = "metadata_tag";
        public static final String TOTAL_TOKEN = "totaltoken";
        public static final String STEP_BEGIN_TIME = "stepbegintime";
        public static final String STEP_FINISH_TIME = "stepfinishtime";
        public static final String LATENCY = "latency";
        public static final String CREATE_TIME = "step_createtime";
        public static final String SUBENTRYENTITY = "subentryentity";
        /**
         * Resolves to "entryentity.subentryentity.stepid", a three-level path: header entry, then
         * sub-entry, then step id. It is computed at class initialisation, like
         * Trace.ENTRYENTITY_STEP_ID.
         */
        public static final String SUBENTRYENTITY_STEP_ID = String.format("%s.%s.%s", Trace.ENTRYENTITY, SUBENTRYENTITY, STEP_ID);
        public static final String THOUGHT = "thought";
        public static final String CONVERSATION = "conversation";
        public static final String THOUGHT_TAG = "thought_tag";
        public static final String CONVERSATION_TAG = "conversation_tag";
        public static final String ERROR_CODE = "errorcode";
        public static final String FIRST_TOKEN_TIME = "firsttokentime";
        public static final String ENTRY_ID = "entryid";
    }

    public static class Event {
        /**
         * Every Event key has an event_ prefix, so its text differs from the Step key of the same
         * meaning, such as STEP_ID, MODEL_NAME or TOTAL_TOKEN.
         */
        public static final String STEP_ID = "event_stepid";
        public static final String EVENT_ID = "event_eventid";
        public static final String EVENT_NAME = "event_eventname";
        public static final String STEP_TYPE = "event_steptype";
        public static final String EVENT_INPUT = "event_eventinput";
        public static final String EVENT_OUTPUT = "event_eventoutput";
        public static final String EVENT_INPUT_TAG = "event_eventinput_tag";
        public static final String EVENT_OUTPUT_TAG = "event_eventoutput_tag";
        public static final String GPT_PROCESS_ID = "event_gptprocessid";
        public static final String GPT_PROCESS_NODE_ID = "event_gptprocessnodeid";
        public static final String MODEL_NAME = "event_modelname";
        public static final String TAGS = "event_tags";
        public static final String METADATA = "event_metadata";
        public static final String METADATA_TAG = "event_metadata_tag";
        public static final String TOTAL_TOKEN = "event_totaltoken";
        public static final String EVENT_TIME = "event_eventtime";
        public static final String CREATE_TIME = "event_createtime";
    }

    /**
     * Pairs each bill status code (A, B, C) with a fixed Chinese label. Unlike StepType, these
     * labels are plain strings and are not loaded through a multi-language bridge.
     */
    public enum BillStatus {
        TEMP("A", "暂存"),
        SUBMIT("B", "已提交"),
        AUDIT("C", "已审核");

        private String status;
        private String name;

        BillStatus(String status, String name) {
            this.status = status;
            this.name = name;
        }

        public String getStatus() {
            return status;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Enable codes are the strings "1" and "0", not numbers, so compare them as text.
     */
    public enum Enable {
        ENABLE("1", "启用"),
        DISABLED("0", "禁用");

        private String enable;
        private String name;

        Enable(String enable, String name) {
            this.enable = enable;
            this.name = name;
        }

        public String getEnable() {
            return enable;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Four levels, from SESSION down to EVENT. LogType below has only the first three, with no
     * EVENT.
     */
    public enum NodeType {
        SESSION,
        TRACE,
        STEP,
        EVENT
    }

    /**
     * Each constant pairs a stored code with a label bridge. The code texts mix separators
     * ("vector-retriever" has a hyphen, "gpt_process_start" has underscores), so a lookup must
     * match the code text exactly; only case is ignored.
     */
    public enum StepType {

        LLM("llm", new MultiLangEnumBridge("提示词", "Constant_0", "ai-gai-core")),
        PROCESS("process", new MultiLangEnumBridge("任务流", "Constant_1", "ai-gai-core")),
        GPT_PROCESS_START("gpt_process_start", new MultiLangEnumBridge("开始", "Constant_2", "ai-gai-core")),
        GPT_PROCESS_END("gpt_process_end", new MultiLangEnumBridge("结束", "Constant_3", "ai-gai-core")),
        GPT_PROMPT("prompt", new MultiLangEnumBridge("提示词组装", "Constant_4", "ai-gai-core")),
        GPT_PROCESS_ACTION("action", new MultiLangEnumBridge("自定义操作", "Constant_5", "ai-gai-core")),
        GPT_PROCESS_MESSAGE("message", new MultiLangEnumBridge("消息", "Constant_6", "ai-gai-core")),
        GPT_VECTOR_RETRIEVER("vector-retriever", new MultiLangEnumBridge("向量检索", "Constant_7", "ai-gai-core")),
        GPT_GENERATION("generation", new MultiLangEnumBridge("LLM生成", "Constant_8", "ai-gai-core")),
        ASK_USER("ask_user", new MultiLangEnumBridge("用户澄清", "Constant_9", "ai-gai-core")),
        GPT_TRUST_LAYER("trust-layer", new MultiLangEnumBridge("敏感词审查", "Constant_10", "ai-gai-core")),
        CODE("code", new MultiLangEnumBridge("代码", "Constant_11", "ai-gai-core")),
        REPO("repo", new MultiLangEnumBridge("知识库", "Constant_12", "ai-gai-core")),
        REPO_REPLY("repo_reply", new MultiLangEnumBridge("知识库回复", "Constant_13", "ai-gai-core")),
        VIRTUAL("virtual", new MultiLangEnumBridge("虚拟节点", "Constant_14", "ai-gai-core")),
        TOOL("tool", new MultiLangEnumBridge("工具", "Constant_15", "ai-gai-core")),
        RECOMMEND("recommend", new MultiLangEnumBridge("问题推荐", "Constant_16", "ai-gai-core")),
        OTHER("other", new MultiLangEnumBridge("其它", "Constant_17", "ai-gai-core")),
        BATCH_PROCESS("batch_process", new MultiLangEnumBridge("批处理", "Constant_18", "ai-gai-core")),
        LOOP("loop", new MultiLangEnumBridge("循环", "Constant_19", "ai-gai-core"));
        private String type;

        private MultiLangEnumBridge name;

        StepType(String type, MultiLangEnumBridge name) {
            this.type = type;
            this.name = name;
        }

        /**
         * Parses first, so a null or unknown string becomes OTHER and returns false. The LLM
         * constant ("llm") is not in this group: isLLMStep("Generation") is true, but
         * isLLMStep("llm") is false.
         */
        public static boolean isLLMStep(String st) {
            StepType stepType = parseStepType(st);
            return stepType == GPT_VECTOR_RETRIEVER || stepType == GPT_TRUST_LAYER || stepType == GPT_PROMPT || stepType == Constant.StepType.GPT_GENERATION;
        }

        /**
         * Covers twelve process-node types. PROCESS, TOOL, LLM and OTHER are in neither this group
         * nor isLLMStep, and the two groups share no member. For example, isProcessStep("LOOP") is
         * true and isProcessStep("process") is false.
         */
        public static boolean isProcessStep(String st) {
            StepType stepType = parseStepType(st);
            return stepType == GPT_PROCESS_START || stepType == GPT_PROCESS_END || stepType == GPT_PROCESS_ACTION || stepType == GPT_PROCESS_MESSAGE
                    || stepType == ASK_USER || stepType == CODE || stepType == REPO || stepType == REPO_REPLY || stepType == BATCH_PROCESS || stepType == LOOP
                    || stepType == RECOMMEND || stepType == VIRTUAL;
        }

        /**
         * Scans values() in declaration order with StringUtils.equalsIgnoreCase, which accepts
         * null. No constant has a null code, so null falls through to OTHER. Because "other" also
         * maps to OTHER, callers cannot tell an unknown code from an explicit "other".
         */
        public static StepType parseStepType(String type) {
            for (StepType item : values()) {
                if (StringUtils.equalsIgnoreCase(item.getType(), type)) {
                    return item;
                }
            }
            return OTHER;
        }

        /**
         * Unlike parseStepType, an unmatched code comes back unchanged instead of becoming OTHER,
         * so getStepTypeName("foo") returns "foo". A null argument matches nothing
         * (String.equalsIgnoreCase(null) is false) and null is returned. Any exception, including
         * one from loading the label, also returns the raw code.
         */
        public static String getStepTypeName(String stepType) {
            try {
                StepType[] values = StepType.values();
                for (StepType value : values) {
                    if (value.getType().equalsIgnoreCase(stepType)) {
                        // 使用loadKDString获取多语言字符串
                        return value.getName();
                    }
                }
                return stepType;
            } catch (Exception e) {
                return stepType;
            }
        }

        public String getType() {
            return type;
        }

        /**
         * Asks the bridge for the label on every call instead of storing the text when the enum is
         * created.
         */
        public String getName() {
            return name.loadKDString();
        }
    }

    /**
     * 定义自定义控件事件 key 的枚举
     */
    public enum CustomControlEventNameEnum {
        CREATE_NEW_DATA("createNewData"),
        CUSTOM_EVENT("customEvent");

        /**
         * The key is the text received from the custom control, compared as-is.
         */
        private final String key;

        /**
         * 构造函数，接收一个 key 并初始化
         *
         * @param key 事件 key
         */
        CustomControlEventNameEnum(String key) {
            this.key = key;
        }

        /**
         * 根据 key 获取对应的枚举值
         *
         * @param key 事件 key
         * @return 对应的枚举值，如果没有找到则返回 null
         */
        public static CustomControlEventNameEnum fromKey(String key) {
            // The match is case-sensitive String.equals on the constant's key, so "customevent"
            // gives null. A null key also gives null, without an exception.
            for (CustomControlEventNameEnum e : values()) {
                if (e.getKey().equals(key)) {
                    return e;
                }
            }
            return null;
        }

        /**
         * 获取事件的 key
         *
         * @return 事件 key
         */
        public String getKey() {
            return key;
        }
    }

    /**
     * 定义日志类型的枚举
     */
    public enum LogType {
        SESSION("session"),
        TRACE("trace"),
        STEP("step");

        /**
         * LogType has getKey but no reverse lookup; turning a key string back into a constant is
         * not done here.
         */
        private final String key;

        /**
         * 构造函数，接收一个 key 并初始化
         *
         * @param key 日志类型 key
         */
        LogType(String key) {
            this.key = key;
        }

        /**
         * 获取日志类型的 key
         *
         * @return 日志类型 key
         */
        public String getKey() {
            return key;
        }
    }

    public static final String NODE_NAME = "nodeName";
    /**
     * The inline comments name the purpose of these keys; the values themselves are short
     * camelCase names.
     */
    public static final String PROCESS_FLOW_ID = "flowId";  // 任务流 ID
    public static final String LLM_TASK_ID = "taskId";          // 任务 ID
    public static final String EVENT_PARAMS = "eventParams";

    // cosmic 反馈
    public static final String FEED_BACK_COSMIC_APP = "COSMIC_APP";
    /**
     * The assistant and agent cache-key fragments differ only in their middle word, each wrapped
     * in underscores.
     */
    public static final String CHAT_SESSION_ASSISTANT_CACHE_KEY = "_chat_session_assistant_cache_";
    public static final String CHAT_SESSION_AGENT_CACHE_KEY = "_chat_session_agent_cache_";
}
