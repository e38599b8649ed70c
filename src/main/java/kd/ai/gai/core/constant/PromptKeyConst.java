/*
 * Defines field keys for a prompt record: header fields such as number, model and prompt text,
 * plus three entry tables for input variables, output variables and repository links.
 */
package kd.ai.gai.core.constant;

/**
 * 提示词 key配置
 */
public class PromptKeyConst {
	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String DESC = "desc";
	public static final String GROUP = "group";
	public static final String LANGUAGE_MODEL = "language_model";
	public static final String MODEL_STYLE = "model_style";
	public static final String PROMPT = "prompt";
	public static final String PROMPT_TAG = "prompt_tag";
	public static final String REMEMBERCOUNT = "remembercount";
	public static final String ISENCRYPTED = "isencrypted";
	public static final String BLGIDS = "blgids";
	public static final String SERVICE_NAME = "service_name";
	/**
	 * IS_DRAFT holds "isdraft" with no underscore, unlike its constant name.
	 */
	public static final String IS_DRAFT = "isdraft";

	/**
	 * 入参配置
	 */
	public static final String ENTRY_VAR_CONFIGS = "var_configs";
	/**
	 * Each input row uses var, var_name and var_type; the output table below mirrors these with an
	 * out_ prefix, as in out_var_name.
	 */
	public static final String ENTRY_VAR_CONFIGS_VAR = "var";
	public static final String ENTRY_VAR_CONFIGS_VAR_NAME = "var_name";
	public static final String ENTRY_VAR_CONFIGS_VAR_TYPE = "var_type";

	/**
	 * 出参配置
	 */
	public static final String ENTRY_OUT_VAR_CONFIGS = "out_var_configs";
	public static final String ENTRY_OUT_VAR_CONFIGS_VAR = "out_var";
	public static final String ENTRY_OUT_VAR_CONFIGS_VAR_NAME = "out_var_name";
	public static final String ENTRY_OUT_VAR_CONFIGS_VAR_TYPE = "out_var_type";
	public static final String ENTRY_OUT_JSON_ANALYSIS = "out_json_analysis";


	/**
	 * Repository rows carry repoid, repo_name and repotype; only repo_name has an underscore.
	 */
	public static final String ENTRY_PROMPT_REPO_CONFIG = "prompt_repo_config";
	public static final String ENTRY_PROMPT_REPO_CONFIG_REPOID = "repoid";
	public static final String ENTRY_PROMPT_REPO_CONFIG_REPO_NAME = "repo_name";
	public static final String ENTRY_PROMPT_REPO_CONFIG_REPOTYPE = "repotype";

}
