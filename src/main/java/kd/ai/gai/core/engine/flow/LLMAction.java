/*
 * Holds the settings of an action that calls a large language model (prompt id and type, model
 * name, streaming flag, user input mapping, message card merging and a prompt template) through
 * plain getters and setters with no logic of its own.
 */
package kd.ai.gai.core.engine.flow;

public class LLMAction extends Action {
	/**
	 * The two constant values match the names of the repoMapper and userInputMapper fields below.
	 */
	public static final String REPO_MAPPER = "repoMapper";
	public static final String USERINPUT_MAPPER = "userInputMapper";
	private long llmPromptId;
	private boolean isStream;
	/**
	 * 用户输入参数的映射变量
	 */
	private VarMapper userInputMapper;
	/**
	 * 是否合并历史最后一个消息卡片，如果消息卡片不为空的话
	 */
	private boolean mergeLastMessageCard;

	/**
	 * Deprecated but still readable and writable through its getter and setter.
	 */
	@Deprecated
	private VarMapper repoMapper;
	/**
	 * 提示词类型
	 */
	private int promptType;
	/**
	 * 大语言模型
	 */
	private String llm;

	/**
	 * Starts as an empty PromptTemplateContent, so a new action returns an object here until the
	 * setter replaces it.
	 */
	private PromptTemplateContent promptTemplateContent = new PromptTemplateContent();

	public long getLlmPromptId() {
		return llmPromptId;
	}

	public void setLlmPromptId(long llmPromptId) {
		this.llmPromptId = llmPromptId;
	}

	public boolean isStream() {
		return isStream;
	}

	public void setStream(boolean isStream) {
		this.isStream = isStream;
	}

	public VarMapper getUserInputMapper() {
		return userInputMapper;
	}

	public void setUserInputMapper(VarMapper userInputMapper) {
		this.userInputMapper = userInputMapper;
	}

	public boolean isMergeLastMessageCard() {
		return mergeLastMessageCard;
	}

	public void setMergeLastMessageCard(boolean mergeLastMessageCard) {
		this.mergeLastMessageCard = mergeLastMessageCard;
	}

	public VarMapper getRepoMapper() {
		return repoMapper;
	}

	public void setRepoMapper(VarMapper repoMapper) {
		this.repoMapper = repoMapper;
	}

	public int getPromptType() {
		return promptType;
	}

	public void setPromptType(int promptType) {
		this.promptType = promptType;
	}

	public String getLlm() {
		return llm;
	}

	public void setLlm(String llm) {
		this.llm = llm;
	}

	public PromptTemplateContent getPromptTemplateContent() {
		return promptTemplateContent;
	}

	public void setPromptTemplateContent(PromptTemplateContent promptTemplateContent) {
		this.promptTemplateContent = promptTemplateContent;
	}
}
