/*
 * Holds the default prompt texts and variable lists for two model steps: one whose system prompt
 * has the model sort a user question into one of two categories, and one whose system prompt has
 * it rewrite the question for knowledge-base retrieval. Every public field is final and is
 * assigned once, by the static block at the end, when the class loads. That block passes each
 * prompt's default text, with its own resource key and the project "ai-gai-core", to
 * ResManager.loadKDString and stores the result. The input lists declare the variables that the
 * user prompts reference by {{name}}.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.bos.dataentity.resource.ResManager;

public class DefaultPromptTemplate {

    /**
     * Its text contains {{question}}, which must match the name of the single Var in
     * DEFAULT_QC_INPUT_LIST, so renaming one side means renaming the other.
     */
    public static final String DEFAULT_QC_USER_PROMPT;
    private static final String DEFAULT_QC_USER_PROMPT_ORIGIN = "这是用户提问: {{question}}";
    public static final String DEFAULT_QC_SYS_PROMPT;
    /**
     * Tells the model to output only the category name, such as the "业务问题" label, and not to
     * answer the question, so downstream code receives a bare label as the model output.
     */
    private static final String DEFAULT_QC_SYS_PROMPT_ORIGIN = "# 角色\n你是一个问题分类模型，主要职责是对用户输入的问题进行分类，输出用户问题所属的类别，包括['业务问题', '社交互动']\n\n## 类别定义\n社交互动：社交互动指那些以轻松愉快的方式进行的非正式对话以及询问你的身份、职责、能力、功能以及能回答/解决哪些问题、能做什么等问题。请结合历史精准判断，若感觉模糊，则都不算社交互动。\n业务问题：除去社交互动\n## 输入说明\n所有的输入内容都当作是用户的问题，你只需要根据输入判断所属类别，不要回答和解释用户的问题，格式是文本。\n## 输出说明\n你需要输出用户问题所属的类别，如：业务问题\n## 示例\n输入：报销如何冲还借款？\n输出：业务问题\n输入：为什么商旅预订无法关联出差申请单？\n输出：业务问题\n输入：提示无养户取款申请单的提交权限怎么办？？\n输出：业务问题\n输入：你好啊\n输出：社交互动\n输入：你是谁\n输出：社交互动\n输出：业务问题\n";
    /**
     * Holds one STRING Var named "question" and is built by initQCInput during class loading.
     */
    public static final List<Var> DEFAULT_QC_INPUT_LIST;
    /**
     * Holds one STRING Var named by OutPreVar.GPT_OUTPUT, which carries the model's category
     * label.
     */
    public static final List<Var> DEFAULT_QC_OUTPUT_LIST;
    public static final String DEFAULT_QR_USER_PROMPT;
    /**
     * Has two placeholders, {{question}} and {{history}}, which match the two Vars in
     * DEFAULT_QR_INPUT_LIST.
     */
    private static final String DEFAULT_QR_USER_PROMPT_ORIGIN = "这是用户提问: {{question}}\n这是用户的对话历史{{history}}";
    public static final String DEFAULT_QR_SYS_PROMPT;
    /**
     * Branches on whether a conversation history is present: with history, the model rewrites
     * using related earlier turns, and without it, the model only formalizes colloquial wording.
     * Its examples show history as a JSON-style array of user and assistant pairs, which suggests
     * the shape the history variable is expected to have.
     */
    private static final String DEFAULT_QR_SYS_PROMPT_ORIGIN = "# 角色\n你是一款用于知识库检索的智能助手，请将以下用户提出的问题重写为更明确、标准化的表达，保留其核心意图和关键信息，同时去掉歧义和冗余，使其更适合知识库检索需求。\n#要求\n请判断是否存在用户对话历史，存在则执行step1，不存在则执行step2\n-step1:请分析用户问题与每组历史问题、历史答案的关联性；如果存在相关性，请结合历史问题、历史答案重写用户问题并且书面化；如果不存在相关性，则跳过此步骤，执行step2。\n-step2:若用户问题过于口语化，你需要将口语化的用户问题重写成书面化提问，便于知识库检索，若属于社交互动类，则无需修改\n#限制\n注意在重写用户问题时，不要改变问题的原意。\n# 示例\n用户问题：产品质量熔断机制咋就触发了呢？\n对话历史：\n重写后：产品质量熔断机制的触发条件是什么？\n用户问题：提供虚假进项发票，会有什么后果？\n对话历史：\n重写后：提供虚假进项发票将面临哪些法律或行政后果？\n用户问题：事前申请\n对话历史：\n重写后：什么是事前申请？\n用户问题：没找到啊\n对话历史：[{           \"user\": \"工作流中如何添加插件\",           \"assistant\": \"在工作流菜单中选择添加插件\"      }     ]\n重写后：怎么在工作流中找到添加插件的入口？\n用户问题：报销多少\n对话历史：[{           \"user\": \"有哪些城市出差可以报销\",           \"assistant\": \"北京、 上海、 广州、 深圳\"      }, {           \"user\": \"打车在报销范围里吗\",           \"assistant\": \"在\"}      ]\n重写后：出差过程中打车可以报销多少？\n用户问题：怎么去\n对话历史：[{           \"user\": \"示例公司总部在哪\",           \"assistant\": \"示例区示例软件园\"      }]\n重写后：怎么去示例区示例软件园";
    public static final List<Var> DEFAULT_QR_INPUT_LIST;
    public static final List<Var> DEFAULT_QR_OUTPUT_LIST;

    private static List<Var> initQCInput() {
        List<Var> varList = new ArrayList<>();
        varList.add(new Var("question", VarFieldType.STRING.getType(), ResManager.loadKDString("用户提问", "DefaultPromptTemplate_0", "ai-gai-core", new Object[0])));
        return varList;
    }

    /**
     * Adds the question Var before the history Var. The question label uses key
     * DefaultPromptTemplate_4 rather than the _0 key used by the other input list, so the two
     * labels are translated separately even though their text is the same.
     */
    private static List<Var> initQRInput() {
        List<Var> varList = new ArrayList<>();
        varList.add(new Var("question", VarFieldType.STRING.getType(), ResManager.loadKDString("用户提问", "DefaultPromptTemplate_4", "ai-gai-core", new Object[0])));
        varList.add(new Var("history", VarFieldType.STRING.getType(), ResManager.loadKDString("用户对话历史", "DefaultPromptTemplate_1", "ai-gai-core", new Object[0])));
        return varList;
    }

    /**
     * The display name comes from OutPreVar.GPT_OUTPUT.getName(), which is used as the default
     * text for key DefaultPromptTemplate_2. The other output list uses key _3, so the two labels
     * stay separate resource entries.
     */
    private static List<Var> initQCOutput() {
        List<Var> varList = new ArrayList<>();
        varList.add(new Var(OutPreVar.GPT_OUTPUT.getVar(), VarFieldType.STRING.getType(), ResManager.loadKDString(OutPreVar.GPT_OUTPUT.getName(), "DefaultPromptTemplate_2", "ai-gai-core", new Object[0])));
        return varList;
    }

    private static List<Var> initQROutput() {
        List<Var> varList = new ArrayList<>();
        varList.add(new Var(OutPreVar.GPT_OUTPUT.getVar(), VarFieldType.STRING.getType(), ResManager.loadKDString(OutPreVar.GPT_OUTPUT.getName(), "DefaultPromptTemplate_3", "ai-gai-core", new Object[0])));
        return varList;
    }

    static {
        // Runs after the static field declarations, so the final fields are set before any other
        // class can read them.
        DEFAULT_QC_USER_PROMPT = ResManager.loadKDString("这是用户提问: {{question}}", "DefaultPromptTemplate_5", "ai-gai-core", new Object[0]);
        DEFAULT_QC_SYS_PROMPT = ResManager.loadKDString("# 角色\n你是一个问题分类模型，主要职责是对用户输入的问题进行分类，输出用户问题所属的类别，包括['业务问题', '社交互动']\n\n## 类别定义\n社交互动：社交互动指那些以轻松愉快的方式进行的非正式对话以及询问你的身份、职责、能力、功能以及能回答/解决哪些问题、能做什么等问题。请结合历史精准判断，若感觉模糊，则都不算社交互动。\n业务问题：除去社交互动\n## 输入说明\n所有的输入内容都当作是用户的问题，你只需要根据输入判断所属类别，不要回答和解释用户的问题，格式是文本。\n## 输出说明\n你需要输出用户问题所属的类别，如：业务问题\n## 示例\n输入：报销如何冲还借款？\n输出：业务问题\n输入：为什么商旅预订无法关联出差申请单？\n输出：业务问题\n输入：提示无养户取款申请单的提交权限怎么办？？\n输出：业务问题\n输入：你好啊\n输出：社交互动\n输入：你是谁\n输出：社交互动\n输出：业务问题\n", "DefaultPromptTemplate_6", "ai-gai-core", new Object[0]);
        // The list builders depend on no prompt field, so their position after the prompt loads
        // does not affect their result.
        DEFAULT_QC_INPUT_LIST = initQCInput();
        DEFAULT_QC_OUTPUT_LIST = initQCOutput();
        DEFAULT_QR_USER_PROMPT = ResManager.loadKDString("这是用户提问: {{question}}\n这是用户的对话历史{{history}}", "DefaultPromptTemplate_7", "ai-gai-core", new Object[0]);
        DEFAULT_QR_SYS_PROMPT = ResManager.loadKDString("# 角色\n你是一款用于知识库检索的智能助手，请将以下用户提出的问题重写为更明确、标准化的表达，保留其核心意图和关键信息，同时去掉歧义和冗余，使其更适合知识库检索需求。\n#要求\n请判断是否存在用户对话历史，存在则执行step1，不存在则执行step2\n-step1:请分析用户问题与每组历史问题、历史答案的关联性；如果存在相关性，请结合历史问题、历史答案重写用户问题并且书面化；如果不存在相关性，则跳过此步骤，执行step2。\n-step2:若用户问题过于口语化，你需要将口语化的用户问题重写成书面化提问，便于知识库检索，若属于社交互动类，则无需修改\n#限制\n注意在重写用户问题时，不要改变问题的原意。\n# 示例\n用户问题：产品质量熔断机制咋就触发了呢？\n对话历史：\n重写后：产品质量熔断机制的触发条件是什么？\n用户问题：提供虚假进项发票，会有什么后果？\n对话历史：\n重写后：提供虚假进项发票将面临哪些法律或行政后果？\n用户问题：事前申请\n对话历史：\n重写后：什么是事前申请？\n用户问题：没找到啊\n对话历史：[{           \"user\": \"工作流中如何添加插件\",           \"assistant\": \"在工作流菜单中选择添加插件\"      }     ]\n重写后：怎么在工作流中找到添加插件的入口？\n用户问题：报销多少\n对话历史：[{           \"user\": \"有哪些城市出差可以报销\",           \"assistant\": \"北京、 上海、 广州、 深圳\"      }, {           \"user\": \"打车在报销范围里吗\",           \"assistant\": \"在\"}      ]\n重写后：出差过程中打车可以报销多少？\n用户问题：怎么去\n对话历史：[{           \"user\": \"示例公司总部在哪\",           \"assistant\": \"示例区示例软件园\"      }]\n重写后：怎么去示例区示例软件园", "DefaultPromptTemplate_8", "ai-gai-core", new Object[0]);
        DEFAULT_QR_INPUT_LIST = initQRInput();
        DEFAULT_QR_OUTPUT_LIST = initQROutput();
    }

}
