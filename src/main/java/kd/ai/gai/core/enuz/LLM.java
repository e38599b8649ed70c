/*
 * Catalogs the AI models the platform can call. Each constant carries a ModelType category (chat
 * LLM, embedding or rerank), a string number used as its external key, a display label and an
 * active flag. Callers turn a stored number back into a constant with parse, then read the
 * category and the flag through the getters. Every field except the category has a setter, so a
 * change alters the single shared constant seen by every caller in the JVM.
 */
package kd.ai.gai.core.enuz;

/**
 * true：被激活的大模型
 * false：未被激活的大模型
 */
public enum LLM {

    KINGDEE_FINANCE_GPT(ModelType.LLM, "KINGDEE_FINANCE_GPT", "金蝶财务大模型", true),
    OPENAI_PROTOCOL_GPT(ModelType.LLM, "OPENAI_PROTOCOL_GPT", "OPENAI协议大模型", true),
    TENCENT_HUNYUAN_PRO(ModelType.LLM, "TENCENT_HUNYUAN_PRO", "腾讯混元Pro", true),
    BAIDU_ERNIE_BOT(ModelType.LLM, "BAIDU_ERNIE_BOT", "百度文心一言", false),
    BAIDU_ERNIE_TURBO(ModelType.LLM, "BAIDU_ERNIE_TURBO", "百度文心一言 turbo", true),
    BAIDU_ERNIE_BOT_WITH_SYSTEM(ModelType.LLM, "BAIDU_ERNIE_BOT_WITH_SYSTEM", "百度文心一言(带system角色的高级版)", false),
    BAIDU_ERNIE_BOT_PRO(ModelType.LLM, "BAIDU_ERNIE_BOT_PRO", "百度文心一言 4.0", true),

    AZURE_GPT_35(ModelType.LLM, "AZURE_GPT_35", "Azure OpenAI Service gpt-3.5-turbo", true),
    AZURE_GPT_35_16(ModelType.LLM, "AZURE_GPT_35_16", "Azure OpenAI Service gpt-3.5-16k", false),
    AZURE_GPT_40(ModelType.LLM, "AZURE_GPT_40", "Azure OpenAI Service gpt-4.0", true),
    AZURE_GPT_40_32(ModelType.LLM, "AZURE_GPT_40_32", "Azure OpenAI Service gpt-4.0-32k", false),

    MOONSHOT_V1_8K(ModelType.LLM, "MOONSHOT_V1_8K","MoonShot kimi 8k模型", true),
    MOONSHOT_V1_32K(ModelType.LLM, "MOONSHOT_V1_32K","MoonShot kimi 32k模型", true),
    MOONSHOT_V1_128K(ModelType.LLM, "MOONSHOT_V1_128K","MoonShot kimi 128k模型", true),

    XUNFEI_SPARK_V3(ModelType.LLM, "XUNFEI_SPARK_V3", "讯飞星火v3.0", true),

    KINGDEE_CODE_GPT(ModelType.LLM, "KINGDEE_CODE_GPT", "苍穹代码大模型", true),

    /**
     * The number here uses a hyphen, unlike the constant name, so parse("DEEPSEEK-R1") finds this
     * entry while parse("DEEPSEEK_R1") returns null; the built-in valueOf matches the constant
     * name instead.
     */
    DEEPSEEK_R1(ModelType.LLM, "DEEPSEEK-R1", "DeepSeek R1 64k大模型", true),
    DEEPSEEK_V3(ModelType.LLM, "DEEPSEEK-V3", "DeepSeek V3 64k大模型", true),

    ALI_GPT_QWEN(ModelType.LLM, "ALI_GPT_QWEN", "阿里：通义千问", true),
    ALI_GPT_QWEN_LONG(ModelType.LLM, "ALI_GPT_QWEN_LONG", "阿里：通义千问 Qwen-Long", true),
    ALI_GPT_QWEN_MAX(ModelType.LLM, "ALI_GPT_QWEN_MAX", "阿里：通义千问 Qwen-Max", true),
    ALI_GPT_QWEN_PLUS(ModelType.LLM, "ALI_GPT_QWEN_PLUS", "阿里：通义千问 Qwen-Plus", true),
    ALI_GPT_QWEN_TURBO(ModelType.LLM, "ALI_GPT_QWEN_TURBO", "阿里：通义千问 Qwen-Turbo", true),
    /**
     * The number keeps the dot of "ALI_GPT_QWEN_2.5", which a Java identifier cannot hold, so
     * parse needs the dotted form to reach this constant.
     */
    ALI_GPT_QWEN_25(ModelType.LLM, "ALI_GPT_QWEN_2.5", "阿里：通义千问 Qwen-2.5", true),

    AWS_CLAUDE2_NO_STREAM(ModelType.LLM, "AWS_CLAUDE2_NO_STREAM", "亚马逊Claude2(v4sign)-noStream", false),
    AWS_CLAUDE2_STREAM(ModelType.LLM, "AWS_CLAUDE2_STREAM", "亚马逊Claude2(v4sign)-stream", false),
    AWS_ANTHROPIC_CLAUDE_MESSAGES(ModelType.LLM, "AWS_ANTHROPIC_CLAUDE_MESSAGES", "亚马逊 Anthropic Claude Messages", true),
    XMINDAI_GPT_40(ModelType.LLM, "XMINDAI_GPT_40", "XmindAI OpenAI Service gpt-4.0", true),
    DOUBAO_PRO_4K(ModelType.LLM, "DOUBAO_PRO_4K", "Doubao-pro-4k", true),
    DOUBAO_PRO_32K(ModelType.LLM, "DOUBAO_PRO_32K", "Doubao-pro-32k", true),
    DOUBAO_PRO_128K(ModelType.LLM, "DOUBAO_PRO_128K", "Doubao-pro-128k", true),
    VOLCANO_AGENT_LLM(ModelType.LLM, "VOLCANO_AGENT_LLM", "volcano-agent-llm", true),

    // embedding 模型
    AZURE_EMBEDDING_ADA_002(ModelType.EMBEDDING, "AZURE_EMBEDDING_ADA_002", "Azure text-embedding-ada-002(单次调用)", true),
    AZURE_EMBEDDING_ADA_002_BATCH(ModelType.EMBEDDING, "AZURE_EMBEDDING_ADA_002_BATCH", "Azure text-embedding-ada-002 new", true),
    KINGDEE_EMBEDDING(ModelType.EMBEDDING, "KINGDEE_EMBEDDING", "Kingdee simcse embedding", true),
    BAIDU_EMBEDDING_V1(ModelType.EMBEDDING, "BAIDU_EMBEDDING_V1", "百度 embedding v1（支持批量调用)", true),
    BAIDU_EMBEDDING_BGE_LARGE_ZH(ModelType.EMBEDDING, "BAIDU_EMBEDDING_BGE_LARGE_ZH", "百度 智源研究院中文 embedding bge-large-zh", true),
    BAIDU_EMBEDDING_TAO_8K(ModelType.EMBEDDING, "BAIDU_EMBEDDING_TAO_8K", "百度 Huggingface amu tao-8k(单次调用)", true),

    /**
     * Declared among the embedding models yet typed ModelType.LLM, so filter by getModelType and
     * not by position in values(), which follows declaration order.
     */
    TENCENT_HUNYUAN_TURBO(ModelType.LLM,"TENCENT_HUNYUAN_TURBO", "腾讯混元Turbo", true),
    TENCENT_HUNYUAN_TURBO_LATEST(ModelType.LLM,"TENCENT_HUNYUAN_TURBO_LATEST", "腾讯混元TurboLatest", true),

    // rerank 模型
    BAIDU_RERANK(ModelType.RERANK, "BAIDU_RERANK", "BAIDU_RERANKER_BASE_V1", true),

    KINGDEE_EMBEDDING_NEW(ModelType.EMBEDDING, "KINGDEE_EMBEDDING_NEW", "BAAI/BGE-M3-Embedding", true),
    DOUBAO_EMBEDDING(ModelType.EMBEDDING, "DOUBAO_EMBEDDING", "DOUBAO_EMBEDDING", true),
    DOUBAO_EMBEDDING_LARGE(ModelType.EMBEDDING, "DOUBAO_EMBEDDING_LARGE", "DOUBAO_EMBEDDING_LARGE", true),
    DOUBAO_RERANK(ModelType.RERANK, "DOUBAO_RERANK", "DOUBAO_RERANK", true),

    SHENGTENG_RERANK(ModelType.RERANK, "SHENGTENG_RERANK", "昇腾部署的bge-reranker-v2-m3", true),
    SHENGTENG_EMBEDDING(ModelType.EMBEDDING, "SHENGTENG_EMBEDDING", "昇腾部署的bge-m3", true),
    ;

    /**
     * Only modelType is final; number, name and active are package-visible and mutable, and they
     * are shared by every reference to the constant.
     */
    final ModelType modelType;
    String number;
    String name;
    boolean active;

    /**
     * The valid argument is stored as active, the value later read by isActive.
     */
    LLM(ModelType modelType, String number, String name, boolean valid){
        this.modelType = modelType;
        this.number = number;
        this.name = name;
        this.active = valid;
    }

    /**
     * Groups the constants into three kinds; this nested enum carries no behavior, only the
     * category tag.
     */
    public static enum ModelType{
        LLM, EMBEDDING, RERANK;
    }

    public ModelType getModelType() {
        return modelType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getNumber() {
        return number;
    }

    /**
     * Changing the number changes what parse matches: after setNumber("X"), parse with the old
     * number no longer finds this constant.
     */
    public void setNumber(String number) {
        this.number = number;
    }


    public boolean isActive() {
        return active;
    }

    /**
     * Flips the flag for this constant everywhere, not per caller, because enum constants are
     * singletons.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Runs a linear scan over all constants, comparing number with case-sensitive equals. It
     * returns null for null, unknown or differently cased input, e.g. parse("moonshot_v1_8k") is
     * null while parse("MOONSHOT_V1_8K") returns MOONSHOT_V1_8K.
     */
    public static LLM parse(String llm) {
        for(LLM language: values()) {
            if(language.getNumber().equals(llm)) {
                return language;
            }
        }
        return null;
    }


}
