/*
 * Declares entity and form identifiers as string constants, one for each kind of record: sensitive
 * words, personal-data masking settings, custom processes and each process node type, agreements
 * and privacy records, external verification, corpus trees, skills, reference relations and
 * agents. Every value except AIKM_KNL_MANAGER starts with gai_, and the node configurations share
 * the gai_process_ stem, as in gai_process_loop and gai_process_start_loop. Constant names do not
 * always match their values letter for letter: GAI_PROCESS_BILLSAVE holds "gai_process_bill_save"
 * and GAI_REPO_TREE_DATA holds "gai_repo_treedata", so a value cannot be rebuilt from its constant
 * name.
 */
package kd.ai.gai.core.constant;

/**
 * 实体名称参数配置
 */
public class Constant_EntityName {

    /**
     * The private constructor is the only one declared, so other classes cannot call new on it;
     * every member is a static constant read straight from the class, as in
     * Constant_EntityName.GAI_SKILL.
     */
    private Constant_EntityName(){}

    /**
     * 敏感词
     */
    public static final String GAI_SENSITIVEWORDS = "gai_sensitivewords";

    /**
     * 自定义流程
     */
    public static final String GAI_PROCESS = "gai_process";

    /**
     * 自定义流程组
     */
    public static final String GAI_PROCESS_GROUP = "gai_process_group";

    /**
     * 个人信息脱敏设置
     */
    public static final String GAI_PIISETTING = "gai_piisetting";

    /**
     * 系统操作处理配置
     */
    public static final String GAI_PROCESS_SYSOPERATION = "gai_process_sysoperation";

    /**
     * 消息处理配置
     */
    public static final String GAI_PROCESS_MESSAGE = "gai_process_message";

    /**
     * 询问用户处理配置
     */
    public static final String GAI_PROCESS_ASK_USER = "gai_process_ask_user";

    /**
     * 提示词处理配置
     */
    public static final String GAI_PROCESS_PROMPT = "gai_process_prompt";

    /**
     * 运算处理配置
     */
    public static final String GAI_PROCESS_OPERATION = "gai_process_operation";

    /**
     * 上下文接续处理配置
     */
    public static final String GAI_PROCESS_TRANSFER = "gai_process_transfer";

    /**
     * 循环处理配置
     */
    public static final String GAI_PROCESS_LOOP = "gai_process_loop";

    /**
     * 参数赋值处理配置
     */
    public static final String GAI_PROCESS_SET_VARIABLE = "gai_process_set_variable";

    /**
     * 跳出循环配置
     */
    public static final String GAI_PROCESS_BREAK_LOOP = "gai_process_break_loop";

    /**
     * 循环开始配置
     */
    public static final String GAI_PROCESS_START_LOOP = "gai_process_start_loop";

    /**
     * 并行开始配置
     */
    public static final String GAI_PROCESS_START_PARALLEL = "gai_process_start_parallel";

    /**
     * 并行结束配置
     */
    public static final String GAI_PROCESS_PARALLEL = "gai_process_parallel";

    /**
     * 知识库处理
     */
    public static final String GAI_PROCESS_REPO = "gai_process_repo";

    /**
     * 模糊提问回复配置
     */
    public static final String GAI_PROCESS_REPO_REPLY = "gai_process_repo_reply";

    /**
     * 代码处理配置
     */
    public static final String GAI_PROCESS_CODE = "gai_process_code";

    /**
     * 工具处理配置
     */
    public static final String GAI_PROCESS_TOOL = "gai_process_tool";

    /**
     * 保存单据处理配置
     */
    public static final String GAI_PROCESS_BILLSAVE = "gai_process_bill_save";

    /**
     * 租户协议
     */
    public static final String GAI_TENANT_AGREEMENT = "gai_tenant_agreement";

    /**
     * 组织用户协议
     */
    public static final String GAI_USER_AGREEMENT = "gai_user_agreement";

    /**
     * 关于宇宙助手
     */
    public static final String GAI_ABOUT_COSMIC = "gai_about_cosmic";

    /**
     * 隐私协议
     */
    public static final String GAI_PRIVACY_AGREEMENT = "gai_privacy_agreement";

    /**
     * 移动端隐私协议
     */
    public static final String GAI_PRIVACY_AGREEMENT_M = "gai_privacy_agreement_m";

    /**
     * 移动端系统用户
     */
    public static final String GAI_THIRDCHECK_USER = "gai_thirdcheck_user";

    /**
     * 隐私电子签记录
     */
    public static final String GAI_PRIVACY_SIGN_RECORD = "gai_privacy_sign_record";

    /**
     * 云隐私授权
     */
    public static final String GAI_CLOUD_PRIVACY = "gai_cloud_privacy";

    /**
     * 外部验证服务
     */
    public static final String GAI_THIRDCHECK_SERVICE = "gai_thirdcheck_service";

    /**
     * 外部验证类型
     */
    public static final String GAI_THIRDCHECK_TYPE = "gai_thirdcheck_type";

    /**
     * 树型外挂语料
     */
    public static final String GAI_REPO_TREE_DATA = "gai_repo_treedata";
    
    /**
     * 树型外挂语料（编辑显示模式）
     */
    public static final String GAI_REPO_TREE_DATA_EDIT = "gai_repo_treedata_edit";
    
    /**
     * 技能 
     */
    public static final String GAI_SKILL = "gai_skill";
    
    /**
     * 关联关系
     */
    public static final String GAI_REFRENCE_RELATION="gai_refrence_relation";

    /**
     * 向量
     */
    public static final String AIKM_KNL_MANAGER = "aikm_knl_manager";

    /**
     * 应用助手
     */
    public static final String GAI_AGENT = "gai_agent";
    /**
     * Holds "gai_agent_repo", which is GAI_AGENT followed by "_repo" and is the same text as
     * AgentKeyConst.GAI_AGENT_REPO. The two are separate constants, so editing one leaves the
     * other unchanged and any code that compares them would then see different strings.
     */
    public static final String GAI_AGENT_REPO = "gai_agent_repo";

    /**
     * 推荐语配置
     */
    public static final String GAI_PROCESS_RECOMMEND = "gai_process_recommend";

    /**
     * 视觉
     */
    public static final String GAI_PROCESS_VISION = "gai_process_vision";

    /**
     * 查询实体
     */
    public static final String GAI_PROCESS_QUERY_ENTITY = "gai_process_query_entity";

    /**
     * 单据查询
     */
    public static final String GAI_PROCESS_BILL_QUERY = "gai_process_bill_query";

    /**
     * 单据操作
     */
    public static final String GAI_PROCESS_BILL_OPERATE = "gai_process_bill_operate";
}
