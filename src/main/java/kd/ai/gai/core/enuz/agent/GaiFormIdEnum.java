/*
 * Maps each form the agent module works with to its form id string and a display name. Callers
 * read getId for the identifier and getName for the label. The type offers no lookup from an id
 * back to its constant, and two constants carry the same id.
 */
package kd.ai.gai.core.enuz.agent;

public enum GaiFormIdEnum {

    //单据
    AICC_AGENT_SERVICE("aicc_agent_service","Agent服务"),
    GAI_AGENT("gai_agent","Agent智能体"),
    /**
     * Shares its id with GAI_GPT_ASSISTANT_CONFIG below; only the display names differ.
     */
    GAI_ASS("gai_gpt_assistant_config","新增助手"),
    GAI_AGENT_BASE("gai_agent_base","新建智能体"),
    GAI_RUN("gai_run","执行"),
    GAI_CHAT_ITEM("gai_chat_item","历史记录详情"),
    GAI_CHAT_SESSION("gai_chat_session","会话"),
    GAI_CHAT_MESSAGE("gai_chat_message","消息"),
    GAI_CHAT_MSG_FEEDBACK("gai_chat_msg_feedback","消息反馈"),
    GAI_TOOL("gai_tool","工具"),
    GAI_FILE("gai_file","文件"),
    GAI_PROMPT("gai_prompt","提示词"),
    GAI_PROCESS("gai_process","任务流"),
    GAI_REPO_INFO("gai_repo_info","知识库详情"),
    /**
     * Its id lacks the gai_ prefix that the neighbouring entries use.
     */
    GAI_STRUCTURE_INFO("entry_treedatas","层级知识库详情"),
    GAI_GPT_ASSISTANT_CONFIG("gai_gpt_assistant_config","cosmic助手"),
    GAI_SKILL("gai_skill","技能"),
    GAI_PICTURE_DLG("gai_picture_dlg","图标选择"),
    GAI_PROCESS_ENGINE_TOOL("gai_process_engine_tool","引擎工具"),
    GPT_GAI_FORM("gpt_gai_form","gpt_gai_form"),
    GAI_GPT_CONVERSATION("gai_gpt_conversation","GPT对话"),
    GAI_OPERATION("gai_operation","GPT操作"),
    GAI_PROCESS_IMPORT_DLG("gai_process_import_dlg","上传文件"),
    GAI_CODE_EDIT_FULLSCREEN("gai_code_edit_fullscreen","代码全屏编辑"),
    GAI_TRACE_TAB("gai_trace_tab","Trace列表"),
    GAI_SESSION_TAB("gai_session_tab","会话列表"),
    GAI_SIMPLE_CHAT("gai_simple_chat","提示词优化"),
    GAI_PROMPT_TEMPLATE("gai_prompt_template","提示词模板"),
    GAI_PROMPT_TEMP_GROUP("gai_prompt_temp_group","提示词模板分组"),
    GAI_PROCESS_TEMPLATE("gai_process_template","任务流模板"),
    /**
     * The id spells tpl_group, not the temp_group of the constant name.
     */
    GAI_PROCESS_TEMP_GROUP("gai_process_tpl_group","任务流模板分类"),
    GAI_USER_FEEDBACK("gai_user_feedback","用户行为反馈"),
    GAI_CLIENT_TYPE("gai_client_type","终端"),
    GAI_N2A_PARAM_CONFIG("gai_n2a_param_config","参数"),
    GAI_TOOL_GROUP("gai_tool_group","工具分组"),
    GAI_TOOL_MCP_TEST("gai_tool_mcp_test","测试MCP工具"),
    GAI_MCP_TOOL_DETAIL("gai_mcp_tool_detail","MCP接口详情"),
    // 表单开发
    BOS_DEVPORTAL_BIZAPP("bos_devportal_bizapp", "业务应用"),
    /**
     * Because this semicolon stands alone, a new constant can be added above it as a single line
     * ending in a comma.
     */
    ;

    private final String id;
    private final String name;

    GaiFormIdEnum(String id, String name){
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
