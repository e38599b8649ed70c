/*
 * Catalogue of error codes for the AI platform, each constant pairing a code string with a message
 * text. Codes are grouped by numeric range: 10000s for configuration and service-call failures,
 * 20000s for input checks, then third-party, assistant, licence, privacy, interface, skill,
 * masking, app and streaming groups. A bracketed prefix in most messages names the module.
 * Messages containing %s are templates that must be filled with String.format or similar before
 * display. Only the vision-flow constants resolve their text through ResManager; the rest hold
 * fixed Chinese literals.
 */
package kd.ai.gai.core.code;

import kd.bos.dataentity.resource.ResManager;

/**
 * AI 错误码
 */
public enum GaiErrorCode {

    // 系统级别定义的错误码
    OK("0", "success"),

    /**
     * Initialisation errors raised when a module's parameter configuration is empty.
     */
    LANGUAGE_MODEL_INIT_ERROR("ai.gai.10000", "【模型参数-语言模型】参数初始化失败，参数配置为空。"),
    VAR_FIELD_TYPE_INIT_ERROR("ai.gai.10001", "【提示词-变量字段类型】参数初始化失败，参数配置为空。"),
    OUT_FIELD_TYPE_INIT_ERROR("ai.gai.10002", "【提示词-输出类型】参数初始化失败，参数配置为空。"),
    EMBEDDING_INIT_ERROR("ai.gai.10003", "【知识库-索引方式】参数初始化失败，参数配置为空。"),
    PROMPT_MS_ASYNC_ERROR("ai.gai.10004", "【GPT提示-微服务】异步调用异常。"),
    MESSAGE_TYPE_INIT_ERROR("ai.gai.10005", "【消息配置-消息类型】参数初始化失败，参数配置为空。"),
    MESSAGE_CALLBACK_ERROR("ai.gai.10006", "【Agent 平台-微服务异步调用】大模型回调异常。"),
    OCR_MSERVICE_ERROR("ai.gai.10007", "【Agent 平台-OCR预置操作】微服务调用异常。"),
    OCR_OPREATE_ERROR("ai.gai.10008", "【Agent 平台-OCR预置操作】操作名称配置错误，操作名称为：ocr。"),
    PRAMPT_NO_EXIET_ERROR("ai.gai.10009", "GPT提示不存在，请联系管理员。"),
    PROMPT_MS_SYNC_ERROR("ai.gai.10010", "【GPT提示-微服务】LLM同步调用异常。"),
    REPO_CHUNK_FILE_ERR("ai.gai.10011", "【知识库-文件分块】文件不能为空。"),
    REPO_CHUNK_FILE_TYPE_ERR("ai.gai.10012", "【知识库-文件分块】不支持的文件类型。"),
    REPO_CHUNK_METHOD_ERR("ai.gai.10013", "【知识库-文件分块】chunk方式暂未支持。"),
    REPO_MILVUES_INIT_ERR("ai.gai.10014", "【向量数据库】连接失败，请检查配置参数。"),
    REPO_FILE_SOURCE_ERR("ai.gai.10015", "【知识库-社区】Json文件格式不规范。"),
    ATT_FILE_ERR("ai.gai.10016", "【苍穹-附件服务】获取文件IO异常。"),
    MESSAGE_CHAT_SESSION_ERROR("ai.gai.10017", "【Agent 平台-微服务调用】调用历史对话异常，参数 chatSessionId 为空。"),
    REPO_FILE_SOURCE_KDCODE_ERR("ai.gai.10018", "【知识库-代码生成】训练数据，Json文件格式不规范。"),
    REPO_EMBEDDING_ERR("ai.gai.10019", "【知识库】Embedding模型配置为空。"),
    REPO_EMBEDDING_PARAM_ERR("ai.gai.10020", "【知识库】Embedding参数错误。"),
    /**
     * Template with one %s slot for the underlying cause of the asynchronous embedding failure.
     */
    REPO_EMBEDDING_ASYN_ERR("ai.gai.10021", "【知识库】Embedding异步调用异常,%s。"),
    RAG_REPO_PARAMS_ERR("ai.gai.10022", "【知识库-文本问答】参数有误，请检查。"),
    RAG_REPO_RUNNING_ERR("ai.gai.10023", "【知识库-文本问答】知识库正在初始化中，请完成后再执行该操作。"),
    RAG_REPO_EMBEDDING_LLM_ERR("ai.gai.10024", "【知识库-文本问答】知识库未配置可用的向量化模型（Embedding），请先配置。"),
    RAG_REPO_EXEIT_ERR("ai.gai.10025", "【知识库-文本问答】知识库不存在，请检查数据是否正常。"),
    RAG_PROMPT_REPO_ERR("ai.gai.10026", "【GPT提示-文本问答】参数有误，请检查。"),
    RAG_REPO_TASK_ERR("ai.gai.10027", "【知识库】任务启动失败，请联系管理员。"),
    PROCESS_NO_EXIET_ERR("ai.gai.10028", "【GPT任务】数据不存在，请联系管理员。"),
    REPO_FILE_CUSTOM_ERR("ai.gai.10029", "【知识库-自定分块】数据异常，%s 。"),
    PRAMPT_MS_CALl_ERROR("ai.gai.10030", "【GPT提示-微服务】调用异常：%s。"),
    RAG_REPO_CHUNK_EXEIT_ERR("ai.gai.10031", "【知识库-文本问答】知识库中块数据不存在，请检查数据是否正常。"),
    REPO_DEL_ERR("ai.gai.10032", "【知识库】操作异常,%s。"),
    PARAM_TYPE_INIT_ERROR("ai.gai.10033", "【节点参数类型】参数初始化失败，参数配置为空。"),

    /**
     * Input-validation and licence errors start the 20000 range.
     */
    NO_PROMPT_ID("ai.gai.20001", "提示id要大于0."),
    NO_PROMPT("ai.gai.20002", "没有对应提示."),
    NO_USER_INPUT("ai.gai.20003", "用户输入不能为空."),
    OPEN_FLOW_NO_INPUT("ai.gai.20004", "openFlow操作输入预置的 entityNumber 参数不能为空."),
    ERR_MAP_OBJECT("ai.gai.20005", "aicc notify 返回对象转换出错."),
    ERR_ENGINECACHE_KEY("ai.gai.20006", "EngineCache 一级缓存key 不为 Null"),
    NO_GPT_LICENSE_ERR("ai.gai.20007", "没有AI相关许可，请联系管理员。"),

    // 三方接口错误码
    ERR_OPEN_API("ai.gai.30001", "【GPT提示-OpenAPI】调用异常,请重试"),

    // 助手错误信息
    ERR_ASSISTANT("ai.gai.40001", "【助手】调用异常,%s"),

    // 授权
    LIC_ASSISTANT_ERR("ai.gai.50001", "没有%s许可，请联系管理员。"),
    LIC_BIND_DATA_ERR("ai.gai.50002", "绑定的许可分组ID值异常，请联系管理员。"),

    // 隐私政策&使用协议
    PRIVACY_TENANTE_ERR("ai.gai.50003", "未签署苍穹大模型服务协议，请联系管理员。"),
    /**
     * The tenant-level service agreement (50003) and the user-level privacy agreement are separate
     * checks with separate codes.
     */
    PRIVACY_USER_ERR("ai.gai.50004", "未签署苍穹大模型隐私协议，请签署。"),
    PRIVACY_ERR_TENANTE_AGREEMENT_LOAD_FAILED("ai.gai.50005", "加载苍穹大模型服务协议内容失败"),
    PRIVACY_ERR_USER_AGREEMENT_LOAD_FAILED("ai.gai.50006", "加载苍穹大模型隐私协议内容失败"),
    /**
     * The %s slot carries the specific licence-check detail.
     */
    LIC_PARAMS_ERR("ai.gai.50007", "许可检查，%s。"),


    // 接口错误
    OPENAPI_RAG_REPO_PARAMS_ERR("ai.gai.60001", "【知识库-文本问答】OpenAPI接口参数有误，请检查。"),
    /**
     * The %s slot holds the description of the faulty parameter, placed mid-sentence.
     */
    RAG_REPO_MS_PARAMS_ERR("ai.gai.60002", "【知识库-检索】接口参数有误,%s,请检查。"),
    /**
     * The message names the configuration key elasticsearch.server.gaisearch so the operator knows
     * what to check.
     */
    GAI_ES_ERR("ai.gai.60003", "【知识库-全文索引】连接不上es服务，请检查mc参数(elasticsearch.server.gaisearch)是否正确,请检查。"),
    REPO_FT_ERR("ai.gai.60004", "【全文索引】全文索引异常,%s,请检查。"),
    REPO_HYBRID_ERR("ai.gai.60005", "【知识库-混合检索】混合检索异常,%s,请检查。"),
    REPO_SEARCH_ERR("ai.gai.60006", "【知识库-检索】检索异常,%s,请检查。"),
    REPO_MILVUS_ERR("ai.gai.60006", "【向量库】服务异常,%s,请检查。"),
    //技能
    SKILL_NO_EXIET_ERROR("ai.gai.70001", "GPT技能不存在，请联系管理员。"),
    
    // Trusty AI
    TRUSTY_ERROR_NO_MASKING_FIELD("ai.gai.80001", "类(%s)的属性中未找到任何掩蔽字段，请使用（注解@MaskingField）标注掩蔽字段。"),
    /**
     * The two %s slots are filled in order: the class name first, then the field name; 80003 uses
     * the same order.
     */
    TRUSTY_ERROR_SET_FIELD_VALUE("ai.gai.80002", "设置(%s)类对象的属性(%s)的值失败。"),
    TRUSTY_ERROR_GET_FIELD_VALUE("ai.gai.80003", "获取(%s)类对象的属性(%s)的值失败。"),


    //cosmic-app
    COSMIC_APP_NO_ASSISTANT("ai.gai.90001", "系统中没有预置助手"),
    COSMIC_APP_PARAMS_LESS("ai.gai.90002", "缺少必要参数"),
    COSMIC_APP_PARAMS_PERMISSION("ai.gai.90003", "无权访问该智能体"),
    COSMIC_APP_PARAMS_INVALID("ai.gai.90004", "参数JSON格式不合法"),
    /**
     * This code does not follow the ai.gai prefix; it is the bare string "-201".
     */
    COSMIC_APP_SESSIONID_EXPIRE("-201", "session过期"),
    /* FlowStream */
    SSE_ERROR_UNKHNOW("ai.gai.sse.1001", "流式接口发生异常。异常信息：%s"),
    /**
     * The 3600s timeout appears only as text here; this enum does not read or enforce it.
     */
    SSE_ERROR_OUTPUT_TIMEOUT("ai.gai.sse.1002", "对话内容流式输出超时（3600s），终止输出。"),
    /**
     * The %s slot takes the sessionId that already has an unfinished request.
     */
    SSE_ERROR_SESSION_NOT_SUPPORT_BATCH_REQUEST("ai.gai.sse.1003","相同会话不支持并发请求。sessionId[%s]存在未处理完成的请求。"),
    SSE_ERROR_SESSIONID_ILEGAL("ai.gai.sse.1004","会话ID非法。"),

    //视觉识别 工具类
    VISION_FLOW_PARAM_ERROR("ai.gai.flow.1001", ResManager.loadKDString("缺少必要参数", "GaiErrorCode_001001", "ai-gai-core")),
    VISION_FLOW_NOT_SUPPORT_TEMPLATE("ai.gai.flow.1002", ResManager.loadKDString("未知的模版类型，请核实后再试。", "GaiErrorCode_001002", "ai-gai-core")),
    VISION_FLOW_CVP_TEMPLATE_NOT_EXIST("ai.gai.flow.1003", ResManager.loadKDString("模版不存在，请核实后再试。", "GaiErrorCode_001003", "ai-gai-core")),
    VISION_FLOW_CVP_RELATION_NOT_EXIST("ai.gai.flow.1004", ResManager.loadKDString("业务关联信息不存在，请核实后再试。", "GaiErrorCode_001004", "ai-gai-core")),
    VISION_FLOW_CVP_EXTRACT_ERROR("ai.gai.flow.1005", ResManager.loadKDString("视觉识别服务提取结果异常，请检查视觉识别服务提取结果。", "GaiErrorCode_001005", "ai-gai-core")),
    VISION_FLOW_CVP_STRUCT_ERROR("ai.gai.flow.1006", ResManager.loadKDString("结构处理异常", "GaiErrorCode_001006", "ai-gai-core")),

    /**
     * The semicolon closes the constant list before the fields and constructor.
     */
    ;

    /**
     * Both fields are set only by the constructor and have no setters here, so each constant's
     * code and text stay fixed after initialisation.
     */
    private String code;
    private String msg;


    GaiErrorCode(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Returns the code string, which callers can use to identify the error group by its prefix and
     * range.
     */
    public String getCode() {
        return this.code;
    }

    /**
     * Returns the raw message; any %s placeholders are still unfilled.
     */
    public String getMsg() {
        return this.msg;
    }
}
