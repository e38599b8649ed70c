/*
 * Holds the error codes that the engine, LLM, agent, knowledge-repository, trust and operation
 * code report, each an ErrorCode pairing a dotted code string with a message. Fixed conditions are
 * public static final constants, built once when the class is initialized. Conditions that need
 * details are static factory methods that build a new ErrorCode on each call and put their
 * arguments into the message with String.format. Most messages come from ResManager.loadKDString,
 * keyed by the same string as the code, under the ai-gai-core project. builErrorCode fills the
 * placeholders of an existing code's message, and the trust constants that hold a literal %s rely
 * on it.
 */
package kd.ai.gai.core.engine;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class Errors {

    /**
     * Private so the class cannot be instantiated; every member is reached statically.
     */
    private Errors() {
    }

    /**
     * Success code with the plain code string "0"; its message is fixed English text rather than a
     * looked-up string, as are the messages of the three gai.llm codes below it.
     */
    public static final ErrorCode OK = new ErrorCode("0", "OK");

    public static final ErrorCode FAKE_OK = new ErrorCode("gai.llm.fake.ok","fake OK");

    public static final ErrorCode MESSAGE_REPLACE_OK = new ErrorCode("gai.llm.message.replace","message replace");

    /**
     * STOP_STREAM has its own code string in the gai.llm group, so a stopped stream can be told
     * apart from OK by comparing codes.
     */
    public static final ErrorCode STOP_STREAM = new ErrorCode("gai.llm.stopstream","stream stop");

    /**
     * The message is looked up once, at class initialization, and the same ErrorCode is shared by
     * every use; the factory methods below instead look their text up on each call.
     */
    public static final ErrorCode FLOW_NOT_INIT = new ErrorCode("gai.engine.000001", ResManager.loadKDString("流程未初始化","gai.engine.000001", "ai-gai-core"));

    /**
     * Builds a fresh code on each call; both arguments go through %s, so idNotExisted("flow", 5)
     * yields a message containing flow[id=5].
     */
    public static ErrorCode idNotExisted(String type, int id) {
        return new ErrorCode("gai.engine.000002", String.format(ResManager.loadKDString("数据%s[id=%s]不存在","gai.engine.000002", "ai-gai-core"), type, id));
    }

    /**
     * Fills the unsupported type name into the message; a null type appears as the word null,
     * since String.format renders null arguments that way.
     */
    public static ErrorCode notSupportActionType(String type) {
        return new ErrorCode("gai.engine.000003", String.format(ResManager.loadKDString("不支持的Action 类型：%s","gai.engine.000003", "ai-gai-core"), type));
    }

    public static ErrorCode actionJsonDataError(String errorMsg) {
        return new ErrorCode("gai.engine.000004", String.format(ResManager.loadKDString("Action JSON 数据错误：%s","gai.engine.000004", "ai-gai-core"), errorMsg));
    }

    public static ErrorCode instanceHandlerError(String errorMsg) {
        return new ErrorCode("gai.engine.000005", String.format(ResManager.loadKDString("实例化handler失败：%s","gai.engine.000005", "ai-gai-core"), errorMsg));
    }

    public static ErrorCode handlerNotExistedError(String errorMsg) {
        return new ErrorCode("gai.engine.000006", String.format(ResManager.loadKDString("Handler类型不存在：%s","gai.engine.000006", "ai-gai-core"), errorMsg));
    }

    public static ErrorCode flowNotExistedError(String errorMsg) {
        return new ErrorCode("gai.engine.000007", String.format(ResManager.loadKDString("流程不存在 id：%s","gai.engine.000007", "ai-gai-core"), errorMsg));
    }

    /**
     * Uses code gai.engine.100007, distinct from flowNotExistedError's gai.engine.000007, so a
     * missing instance and a missing flow definition can be told apart by code.
     */
    public static ErrorCode flowInstanceNotExistedError(String errorMsg) {
        return new ErrorCode("gai.engine.100007", String.format(ResManager.loadKDString("流程实例不存在 id：%s","gai.engine.100007", "ai-gai-core"), errorMsg));
    }
    public static ErrorCode flowNotDataError(String errorMsg) {
        return new ErrorCode("gai.engine.000008", String.format(ResManager.loadKDString("任务没有编排数据 id：%s","gai.engine.000008", "ai-gai-core"), errorMsg));
    }

    public static ErrorCode operationNotExistedError(String errorMsg) {
        return new ErrorCode("gai.engine.000009", String.format(ResManager.loadKDString("操作数据不存在 id：%s","gai.engine.000009", "ai-gai-core"), errorMsg));
    }

    public static ErrorCode promptNotExistedError(String errorMsg) {
        return new ErrorCode("gai.engine.000010", String.format(ResManager.loadKDString("GPT提示数据不存在 id：%s","gai.engine.000010", "ai-gai-core"), errorMsg));
    }

    public static ErrorCode getFlowContextIsNull(String errorMsg) {
        return new ErrorCode("gai.engine.000011", String.format(ResManager.loadKDString("Context不存在,err：%s","gai.engine.000011", "ai-gai-core"), errorMsg));
    }

    /**
     * Takes no arguments, so the message is the looked-up text alone, with no formatting step.
     */
    public static ErrorCode noUserInputError() {
        return new ErrorCode("gai.engine.000012", ResManager.loadKDString("用户输入没有值.","gai.engine.000012", "ai-gai-core"));
    }


    /**
     * General wrapper for unexpected failures; errorMsg is inserted as given, so the caller
     * decides how much of an exception's text reaches the message.
     */
    public static ErrorCode internalError(String errorMsg) {
        return new ErrorCode("gai.engine.000013", String.format(ResManager.loadKDString("系统错误：%s","gai.engine.000013", "ai-gai-core"), errorMsg));
    }



    /**
     * Constants and factories interleave from here, and the gai.engine numbering continues across
     * both kinds.
     */
    public static final ErrorCode APPCACHE_KEY_ISNULL = new ErrorCode("gai.engine.000014", ResManager.loadKDString("APP cache 一级缓存key为空","gai.engine.000014", "ai-gai-core"));

    public static final ErrorCode ASSISTANT_NOT_INIT = new ErrorCode("gai.engine.000015", ResManager.loadKDString("助手未初始化","gai.engine.000015", "ai-gai-core"));

    /**
     * The message places errMsg directly before a fixed " is null" suffix, so errMsg should name
     * the missing value; getAppIdError("p1", "appId") ends with "appId is null".
     */
    public static ErrorCode getAppIdError(String pageId, String errMsg) {
        return new ErrorCode("gai.engine.000016", String.format(ResManager.loadKDString("获取页面%s的APP ID出错，原因是%s is null","gai.engine.000016", "ai-gai-core"), pageId, errMsg));
    }

    public static final ErrorCode ASSISTANT_NO_FLOW = new ErrorCode("gai.engine.000017", ResManager.loadKDString("助手没有可用技能","gai.engine.000017", "ai-gai-core"));


    public static final ErrorCode ASSISTANT_NO_PROMPT = new ErrorCode("gai.engine.000018", ResManager.loadKDString("助手没有定义提示","gai.engine.000018", "ai-gai-core"));
    public static final ErrorCode DECRYPT_PROMPT_ERR = new ErrorCode("gai.engine.000019", ResManager.loadKDString("解密提示出错","gai.engine.000019", "ai-gai-core"));
    public static ErrorCode flowDefineError(String nodeName) {
        return new ErrorCode("gai.engine.000020", String.format(ResManager.loadKDString("流程定义错误,节点[%s]没有下游节点","gai.engine.000020", "ai-gai-core"), nodeName));
    }

    /**
     * Takes the script text first and the error text second, matching the order of the two %s
     * placeholders.
     */
    public static ErrorCode runScriptError(String script,String errorMsg) {
        return new ErrorCode("gai.engine.000021", String.format(ResManager.loadKDString("执行脚本[%s]出错：%s","gai.engine.000021", "ai-gai-core") ,script, errorMsg));
    }

    public static ErrorCode conditionConfigError(String errorMsg) {
        return new ErrorCode("gai.engine.000022", String.format(ResManager.loadKDString("分支条件%s配置错误","gai.engine.000022", "ai-gai-core"), errorMsg));
    }

    public static final ErrorCode FLOW_RUN_TIMEOUT = new ErrorCode("gai.engine.000023", ResManager.loadKDString("流程运行超时","gai.engine.000023", "ai-gai-core"));

    /**
     * The long id is formatted with %s, so flowInstanceNotExisted(42L) puts 42 in the brackets,
     * with no grouping or padding.
     */
    public static ErrorCode flowInstanceNotExisted(long flowInstanceId) {
        return new ErrorCode("gai.engine.000024", String.format(ResManager.loadKDString("任务[%s]实例不存在或者已经结束。","gai.engine.000024", "ai-gai-core"), flowInstanceId));
    }

    public static ErrorCode flowRunError(String errMsg) {
        return new ErrorCode("gai.engine.000025", String.format(ResManager.loadKDString("任务[%s]没有满足条件的分支","gai.engine.000025", "ai-gai-core"), errMsg));
    }
    public static ErrorCode startSkillError(String errMsg) {
        return new ErrorCode("gai.engine.000026", String.format(ResManager.loadKDString("启动技能失败，发生错误[%s]","gai.engine.000026", "ai-gai-core"), errMsg));
    }

    public static ErrorCode notSupportVarFieldType(String type) {
        return new ErrorCode("gai.engine.000027", String.format(ResManager.loadKDString("不支持的参数类型：%s","gai.engine.000027", "ai-gai-core"), type));
    }

    public static ErrorCode flowLoopNoBreakLoop(String nodeName) {
        return new ErrorCode("gai.engine.000028", String.format(ResManager.loadKDString("流程定义错误，节点【%s】必须定义循环数组或终止循环节点","gai.engine.000028", "ai-gai-core") ,nodeName));
    }

    /**
     * maxLoopCount is the limit the message reports as exceeded; an int through %s prints in plain
     * decimal, for example 100.
     */
    public static ErrorCode loopIndexOverMaxLimit(String nodeName, int maxLoopCount) {
        return new ErrorCode("gai.engine.000029", String.format(ResManager.loadKDString("节点【%s】循环次数超最大限制：%s","gai.engine.000029", "ai-gai-core"), nodeName, maxLoopCount));
    }

    /**
     * The code* and nodeExecuteError factories all take the node name first and the error text
     * second, the same order as their placeholders.
     */
    public static ErrorCode codeCompileError(String nodeName, String errMsg) {
        return new ErrorCode("gai.engine.000030", String.format(ResManager.loadKDString("节点【%s】代码编译错误：%s","gai.engine.000030", "ai-gai-core"), nodeName, errMsg));
    }
    public static ErrorCode codeExecuteError(String nodeName, String errMsg) {
        return new ErrorCode("gai.engine.000031", String.format(ResManager.loadKDString("节点【%s】代码执行异常：%s","gai.engine.000031", "ai-gai-core"), nodeName, errMsg));
    }

    public static ErrorCode codeResultParseError(String nodeName, String errMsg) {
        return new ErrorCode("gai.engine.000032", String.format(ResManager.loadKDString("节点【%s】代码执行结果解析异常：%s","gai.engine.000032", "ai-gai-core"), nodeName, errMsg));
    }
    public static ErrorCode nodeExecuteError(String nodeName, String errMsg) {
        return new ErrorCode("gai.engine.000033", String.format(ResManager.loadKDString("节点【%s】执行异常：%s","gai.engine.000033", "ai-gai-core"), nodeName, errMsg));
    }

    public static ErrorCode flowBuildError(String errMsg) {
        return new ErrorCode("gai.engine.000034", String.format(ResManager.loadKDString("流程解析构建发生异常：%s","gai.engine.000034", "ai-gai-core"), errMsg));
    }

    public static ErrorCode flowBuildNodeError(String nodeName, String errMsg) {
        return new ErrorCode("gai.engine.000035", String.format(ResManager.loadKDString("节点 [%s] 构建失败：%s","gai.engine.000035", "ai-gai-core"), nodeName,errMsg));
    }

    /**
     * No arguments; the message covers both a missing permission and a missing licence, so the
     * code alone does not tell which applied.
     */
    public static ErrorCode skillIsNullError() {
        return new ErrorCode("gai.engine.000036", ResManager.loadKDString("获取技能失败，用户无权限或者无许可。","gai.engine.000036", "ai-gai-core"));
    }

    /**
     * The fixed codes that follow use higher gai.engine numbers grouped by area: 0021xx for the
     * session context, 0025xx for tool calls and 0011xx for assistant access and permissions.
     */
    public static final ErrorCode NO_CONTEXT = new ErrorCode("gai.engine.002110", ResManager.loadKDString("会话上下文不存在","gai.engine.002110", "ai-gai-core"));
    public static final ErrorCode TOOL_NO_RETURN = new ErrorCode("gai.engine.002501", ResManager.loadKDString("工具调用返回值为空","gai.engine.002501", "ai-gai-core"));
    public static final ErrorCode TOOL_REQUEST_FAILED = new ErrorCode("gai.engine.002502", ResManager.loadKDString("工具调用失败","gai.engine.002502", "ai-gai-core"));
    public static final ErrorCode ASSISTANT_ISNULL = new ErrorCode("gai.engine.001114", ResManager.loadKDString("助手不存在","gai.engine.001114", "ai-gai-core"));
    public static final ErrorCode ASSISTANT_IS_DISABLE = new ErrorCode("gai.engine.001115", ResManager.loadKDString("助手未启用","gai.engine.001115", "ai-gai-core"));
    public static final ErrorCode USER_BLG_ISNULL = new ErrorCode("gai.engine.001116", ResManager.loadKDString("用户无许可","gai.engine.001116", "ai-gai-core"));
    public static final ErrorCode USER_NO_ASSISTANT = new ErrorCode("gai.engine.001117", ResManager.loadKDString("用户无助手权限","gai.engine.001117", "ai-gai-core"));

    public static final ErrorCode GET_PERMISSION_ERROR = new ErrorCode("gai.engine.001118", ResManager.loadKDString("获取权限异常","gai.engine.001118", "ai-gai-core"));
    /**
     * LLM codes use the gai.llm prefix with numbers from 003001; CHUNK_CHECK_FILE_ERR also uses
     * 003003 but under gai.chunk, so its full string differs from LLM_TIME_OUT_ERROR's.
     */
    public static final ErrorCode LLM_ERROR = new ErrorCode(
            "gai.llm.003001", ResManager.loadKDString("LLM 大模型处理错误","gai.llm.003001", "ai-gai-core"));
    public static final ErrorCode EMBEDDING_ERROR = new ErrorCode(
            "gai.llm.003002", ResManager.loadKDString("Embedding失败","gai.llm.003002", "ai-gai-core"));
    public static final ErrorCode LLM_TIME_OUT_ERROR = new ErrorCode(
            "gai.llm.003003", ResManager.loadKDString("LLM大模型处理超时","gai.llm.003003", "ai-gai-core"));
    public static final ErrorCode CHUNK_CHECK_FILE_ERR = new ErrorCode(
            "gai.chunk.003003", ResManager.loadKDString("chunk查询文件失败","gai.chunk.003003", "ai-gai-core"));

    /**
     * The microservice codes below do not share one prefix string, so a caller that matches by
     * prefix must use each constant's own string.
     */
    public static final ErrorCode MSERVICE_NO_ROOT_PAGE_ID = new ErrorCode(
            "gai.mservie.000001", ResManager.loadKDString("微服务入参RootPageId不能为空","gai.mservie.000001", "ai-gai-core"));
    public static final ErrorCode MSERVICE_NO_CHAT_SESSION_ID = new ErrorCode(
            "gai.mservie.000002", ResManager.loadKDString("RootPageId没有查询到对应的chatSessionId","gai.mservie.000002", "ai-gai-core"));

    public static final ErrorCode INPUT_NOT_EMPTY_ERROR = new ErrorCode("gai.plugin.000001"
            , ResManager.loadKDString("插件指令入参不对","gai.plugin.000001", "ai-gai-core"));
    public static final ErrorCode M_SERVICE_ERROR = new ErrorCode("gai.mservice.003001", ResManager.loadKDString("mservice入参错误","gai.mservice.003001", "ai-gai-core"));

    public static final ErrorCode ASSISTANT_IS_NONE_ERROR = new ErrorCode("gai.assistant.000001", ResManager.loadKDString("助手没有预置数据","gai.assistant.000001", "ai-gai-core"));
    public static final ErrorCode ASSISTANT_USER_ERROR = new ErrorCode("gai.assistant.user", ResManager.loadKDString("chatSessionId有误","gai.assistant.user", "ai-gai-core"));

    /**
     * Unlike the other factories, the message is used exactly as given, with no lookup or
     * String.format, so a % in errorMsg stays literal and cannot cause a format error.
     */
    public static ErrorCode containSensitiveWord(String errorMsg) {
        return new ErrorCode("gai.trust.000001", errorMsg);
    }

    /**
     * Copies the code and formats the original message with arg into a new ErrorCode, leaving the
     * original unchanged; with TRUSTY_THIRD_CHECK_ERROR and arg "timeout", the message ends with
     * "，timeout". String.format ignores extra arguments, but fewer arguments than placeholders
     * throw MissingFormatArgumentException, and a message containing a bare % can also throw.
     */
    public static ErrorCode builErrorCode(ErrorCode errorCode,Object...arg){
        return new ErrorCode(errorCode.getCode(),String.format(errorCode.getMessage(),arg));
    }

    /**
     * The trust constants hold fixed text and skip ResManager, so their messages do not change
     * with the language setting.
     */
    public static final ErrorCode TRUSTY_THIRD_CHECK_POSSIBLE = new ErrorCode("gai.trust.000002",
            "内容安全机审服务：检测到您的请求中存在可疑的安全行为。");
    public static final ErrorCode TRUSTY_THIRD_CHECK_NOT_PASS = new ErrorCode("gai.trust.000003",
            "您提问的内容我还没有学习到，请换个话题再试试吧。");

    /**
     * The %s stays in the message until the code is passed through builErrorCode; used directly,
     * the placeholder shows literally.
     */
    public static final ErrorCode TRUSTY_THIRD_CHECK_ERROR = new ErrorCode("gai.trust.000004", "内容安全机审服务发生异常，%s");

    public static final ErrorCode TRUSTY_SPLIT_ERROR = new ErrorCode("gai.trust.000005", "可信层处理流式数据时发生异常，%s");

    // --------------------------------------------------------------------------------------------
    // gai.agent.*** Agent
    // --------------------------------------------------------------------------------------------
    public static final ErrorCode AGENT_NO_MODEL = new ErrorCode(
            "gai.agent.000001", ResManager.loadKDString("助手未配置服务地址、语言模型或风格，请前往【AI能力中心 -> Agent服务】中配置。","gai.agent.000001", "ai-gai-core"));

    public static final ErrorCode AGENT_QUERY_ENTITY_NO_REPO = new ErrorCode(
            "gai.agent.000002", ResManager.loadKDString("表单查询助手未配置知识库。","gai.agent.000002", "ai-gai-core"));

    public static final ErrorCode AGENT_NO_USER_MESSAGE = new ErrorCode(
            "gai.agent.000003", ResManager.loadKDString("未查询到用户消息。","gai.agent.000003", "ai-gai-core"));

    /**
     * Reports an unsupported planner name through the same %s formatting as the other factories.
     */
    public static ErrorCode plannerNotExisted(String planner) {
        return new ErrorCode("gai.agent.000004", String.format(ResManager.loadKDString("不支持的智能体执行器[%s]","gai.agent.000004", "ai-gai-core"), planner));
    }

    // --------------------------------------------------------------------------------------------
    // gai.agent.*** Agent output parse error
    // --------------------------------------------------------------------------------------------
    public static final ErrorCode FINAL_ANSWER_AND_PARSABLE_ACTION_ERROR_MESSAGE = new ErrorCode("gai.agent.000005", ResManager.loadKDString("解析出错：最终答案和动作节点同时存在。","gai.agent.000005", "ai-gai-core"));
    /**
     * These three agent parse codes carry no details and differ only in which part of the model
     * output is missing or in conflict; parserLLMOutputError below adds the raw output text to its
     * message.
     */
    public static final ErrorCode MISSING_ACTION_AFTER_THOUGHT_ERROR_MESSAGE = new ErrorCode("gai.agent.000006", ResManager.loadKDString("解析出错：思考节点后缺少动作节点。","gai.agent.000006", "ai-gai-core"));
    public static final ErrorCode MISSING_ACTION_INPUT_AFTER_ACTION_ERROR_MESSAGE = new ErrorCode("gai.agent.000007", ResManager.loadKDString("解析出错：动作节点缺少输入。","gai.agent.000007", "ai-gai-core"));

    /**
     * The whole text is inserted, so a long model output produces an equally long message.
     */
    public static ErrorCode parserLLMOutputError(String text) {
        return new ErrorCode("gai.agent.000008", String.format(ResManager.loadKDString("无法解析LLM输出:%s","gai.agent.000008", "ai-gai-core"), text));
    }

    public static final ErrorCode REPO_ID_CONVERT_ERROR  = new ErrorCode(
            "gai.repo.004001", ResManager.loadKDString("REPO id转换出错，请检查输入的知识库id是否正确","gai.repo.004001", "ai-gai-core"));

    // --------------------------------------------------------------------------------------------
    // gai.aicc.*** AICC 服务
    // --------------------------------------------------------------------------------------------
    public static final ErrorCode NO_AICC_SERVICE = new ErrorCode(
            "gai.aicc.000001", ResManager.loadKDString("提示对应的模型服务不存在，请在【Agent平台】-【配置中心】-【模型服务】确认。","gai.aicc.000001", "ai-gai-core"));

    /**
     * Named like a constant but is a factory; number is the model service number, shown in
     * parentheses in the message, for example (S01).
     */
    public static ErrorCode NO_LLM_4_AICC_SERVICE(String number) {
        return new ErrorCode("gai.aicc.000002", String.format(ResManager.loadKDString("模型服务没有关联模型或是暂时不支持的大模型类型,模型服务：(%s)","gai.aicc.000002", "ai-gai-core"), number));
    }

    /**
     * Uses the gai.chunk prefix, like CHUNK_CHECK_FILE_ERR, rather than the gai.repo prefix of the
     * neighbouring repository codes.
     */
    public static ErrorCode repoJsonDataError(String errorMsg) {
        return new ErrorCode("gai.chunk.003019", String.format(ResManager.loadKDString("知识库召回 JSON 数据错误：%s","gai.chunk.003019", "ai-gai-core"), errorMsg));
    }

    public static ErrorCode rerankParamError(String errorMsg) {
        return new ErrorCode("gai.aicc.000003", String.format(ResManager.loadKDString("rerank模型请求参数校验失败：%s","gai.aicc.000003", "ai-gai-core"), errorMsg));
    }

    public static ErrorCode notSupportRepoType(String type) {
        return new ErrorCode("gai.repo.000001", String.format(ResManager.loadKDString("不支持的知识库类型：%s","gai.repo.000001", "ai-gai-core"), type));
    }


    // --------------------------------------------------------------------------------------------
    // gai.operate.*** 操作Error
    // --------------------------------------------------------------------------------------------
    public static ErrorCode billOperateError(String msg) {
        // Operation codes use the gai.operate prefix; msg is formatted into the message with %s.
        return new ErrorCode("gai.operate.000001", String.format(ResManager.loadKDString("对象操作错误：%s","gai.operate.000001", "ai-gai-core"), msg));
    }
    public static ErrorCode billIdConvertionError(String msg) {
        // msg carries the details of the mismatch between the supplied bill ID value and the ID
        // type of the target bill.
        return new ErrorCode("gai.operate.000002", String.format(ResManager.loadKDString("【单据ID参数值】与【目标操作单据】ID类型不一致：%s","gai.operate.000002", "ai-gai-core"), msg));
    }




}
