/*
 * Supplies the localized names, titles and descriptions for model sampling parameters. The
 * parameter classes read them when they build their default-parameter descriptions. Each string is
 * resolved through ResManager.loadKDString when an instance is created, using the resource keys
 * ModelParam_0 to ModelParam_11 under systemType. Each title joins the localized name with the
 * English parameter name; for example, TOP_P_TITLE is TOP_P_NAME followed by "Top p". The
 * presence-penalty name and description reuse the same wording as the penalty-score pair but under
 * their own resource keys.
 */
package kd.ai.gai.core.domain.llm;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>
 *     多语言参数替换
 * </p>
 **/
public class ModelParamLang {

    /**
     * This field must stay above the string fields. Instance initializers run in textual order, so
     * moving it below them would pass null to loadKDString as the project name.
     */
    private String systemType = "ai-gai-core";

    /**
     * 生成随机性 描述
     */
    public String TEMPERATURE_DESC = ResManager.loadKDString( "调高温度会使得模型的输出更多样性和创新性，反之，降低温度会使输出内容更加遵循指令要求但减少多样性。建议不要与 “Top p”同时调整。取值范围为", "ModelParam_0", systemType);
    /**
     * 生成随机性 名称
     */
    public String TEMPERATURE_NAME = ResManager.loadKDString("生成随机性", "ModelParam_1", systemType);

    /**
     * 生成随机性 title
     */
    public String TEMPERATURE_TITLE = TEMPERATURE_NAME + "temperature";

    /**
     * 累计概率 描述
     */
    public String TOP_P_DESC = ResManager.loadKDString("模型在生成输出时会从概率最高的词汇开始选择，直到这些词汇的总概率累积达到 Top p值。这样可以限制模型只选择这些高概率的词汇，从而控制输出内容的多样性。建议不要与 生成随机性temperature同时调整。取值越大，生成文本的多样性越强。取值范围为", "ModelParam_2", systemType);
    /**
     * 累计概率 名称
     */
    public String TOP_P_NAME = ResManager.loadKDString("累计概率", "ModelParam_3", systemType);
    /**
     * 累计概率 title
     */
    public String TOP_P_TITLE = TOP_P_NAME + "Top p";

    /**
     * 最高概率 描述
     */
    public String TOP_K_DESC = ResManager.loadKDString("是一种用于控制生成模型输出的方法，特别是在生成文本时。它通过限制模型在生成下一个词时只从概率最高的 K 个选项中选择，从而过滤掉那些概率较低的选项。取值范围为", "ModelParam_4", systemType);
    /**
     * 最高概率 名称
     */
    public String TOP_K_NAME = ResManager.loadKDString("最高概率", "ModelParam_5", systemType);
    /**
     * 最高概率 title
     */
    public String TOP_K_TITLE = TOP_K_NAME + "Top k";

    /**
     * 重复主题惩罚 描述
     */
    public String PENALTY_SCORE_DESC = ResManager.loadKDString("当该值为正时，会阻止模型频繁讨论相同的主题，从而增加输出内容的多样性。取值范围为", "ModelParam_6", systemType);
    /**
     * 重复主题惩罚 名称
     */
    public String PENALTY_SCORE_NAME = ResManager.loadKDString("重复主题惩罚", "ModelParam_7", systemType);
    /**
     * 重复主题惩罚 title
     */
    public String PENALTY_SCORE_TITLE = PENALTY_SCORE_NAME + "penalty score";

    /**
     * 重复主题惩罚 2 描述
     */
    public String PRESENCE_PENALTY_DESC = ResManager.loadKDString("当该值为正时，会阻止模型频繁讨论相同的主题，从而增加输出内容的多样性。取值范围为", "ModelParam_8", systemType);
    /**
     * 重复主题惩罚 2 名称
     */
    public String PRESENCE_PENALTY_NAME = ResManager.loadKDString("重复主题惩罚", "ModelParam_9" , systemType);
    /**
     * 重复主题惩罚 2 title
     */
    public String PRESENCE_PENALTY_TITLE = PRESENCE_PENALTY_NAME + "presence penalty";

    /**
     * 重复语句惩罚 描述
     */
    public String FREQUENCY_PENALTY_DESC = ResManager.loadKDString("当该值为正时，会阻止模型频繁使用相同的词汇和短语，从而增加输出内容的多样性。取值范围为", "ModelParam_10", systemType);
    /**
     * 重复语句惩罚 名称
     */
    public String FREQUENCY_PENALTY_NAME = ResManager.loadKDString("重复语句惩罚", "ModelParam_11", systemType);
    /**
     * 重复语句惩罚 title
     */
    public String FREQUENCY_PENALTY_TITLE = FREQUENCY_PENALTY_NAME + "frequency penalty";
}
