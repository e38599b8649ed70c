/*
 * Maps each chat model constant to a single provider instance that builds its requests and parses
 * its replies, each configured with the model's input limit. The table lives in a lazily
 * initialized holder class, so it is built once, on the first lookup of a non-null model. The
 * JVM's class initialization makes that build thread-safe, and afterwards the map is only read.
 */
package kd.ai.gai.core.service;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.llm.AwsAnthropicClaudeMessagesService;
import kd.ai.gai.core.service.llm.AwsClaude2Service;
import kd.ai.gai.core.service.llm.Azure3516Service;
import kd.ai.gai.core.service.llm.Azure35Service;
import kd.ai.gai.core.service.llm.BaiduErnieService;
import kd.ai.gai.core.service.llm.BaiduErnieWithSystemService;
import kd.ai.gai.core.service.llm.DeepSeekService;
import kd.ai.gai.core.service.llm.DeepSeekV3Service;
import kd.ai.gai.core.service.llm.DouBaoService;
import kd.ai.gai.core.service.llm.KimiService;
import kd.ai.gai.core.service.llm.KingdeeModelService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.llm.OpenAIProtocolService;
import kd.ai.gai.core.service.llm.TencentService;
import kd.ai.gai.core.service.llm.TencentTurboService;
import kd.ai.gai.core.service.llm.VolcanoAgentService;
import kd.ai.gai.core.service.llm.XmindAiGpt40Service;
import kd.ai.gai.core.service.llm.XunFeiService;

/**
 * The provider of each chat model: builds the model's request body and reads its replies. One
 * shared instance per model (the providers keep no per-call state; stream-local state lives in
 * the engine caches).
 */
public class LlmServiceFactory {

    private LlmServiceFactory() {
    }

    /**
     * The provider of llm. The providers read the stream flag of each request and reply themselves
     * (PromptBuildParam, ModelResultParam), so one provider serves both modes. A model without a
     * provider (embedding and rerank models, the Qwen models) or a null model gives null.
     */
    public static LlmService getExecutor(LLM llm, boolean stream) {
        // Checking null here keeps a null model from triggering the holder's initialization. A
        // model with no entry gets null from EnumMap.get.
        return llm == null ? null : Holder.MAP.get(llm);
    }

    /**
     * Built once on first use. The first argument is the model's input limit (context window less
     * room for the answer), against which prompts, knowledge and history are cut.
     */
    private static class Holder {
        /**
         * EnumMap looks entries up by the enum's ordinal. Each model must appear at most once,
         * since a second put for the same model silently replaces the first.
         */
        private static final Map<LLM, LlmService> MAP = new EnumMap<>(LLM.class);

        static {
            // Several models share one provider class and differ only in the limit and the model
            // passed in. For example, the three DouBaoService entries get 3500, 30000 and 120000.
            MAP.put(LLM.KINGDEE_FINANCE_GPT, new KingdeeModelService(4000, LLM.KINGDEE_FINANCE_GPT));
            MAP.put(LLM.KINGDEE_CODE_GPT, new KingdeeModelService(4000, LLM.KINGDEE_CODE_GPT));
            MAP.put(LLM.OPENAI_PROTOCOL_GPT, new OpenAIProtocolService(30000, LLM.OPENAI_PROTOCOL_GPT));
            MAP.put(LLM.TENCENT_HUNYUAN_PRO, new TencentService(28000, LLM.TENCENT_HUNYUAN_PRO));
            MAP.put(LLM.TENCENT_HUNYUAN_TURBO, new TencentTurboService(28000, LLM.TENCENT_HUNYUAN_TURBO));
            MAP.put(LLM.TENCENT_HUNYUAN_TURBO_LATEST, new TencentTurboService(28000, LLM.TENCENT_HUNYUAN_TURBO_LATEST));
            MAP.put(LLM.BAIDU_ERNIE_BOT, new BaiduErnieService(4800, LLM.BAIDU_ERNIE_BOT));
            MAP.put(LLM.BAIDU_ERNIE_TURBO, new BaiduErnieService(11200, LLM.BAIDU_ERNIE_TURBO));
            MAP.put(LLM.BAIDU_ERNIE_BOT_PRO, new BaiduErnieService(4800, LLM.BAIDU_ERNIE_BOT_PRO));
            MAP.put(LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM, new BaiduErnieWithSystemService(4800, LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM));
            MAP.put(LLM.AZURE_GPT_35, new Azure35Service(3000, LLM.AZURE_GPT_35));
            MAP.put(LLM.AZURE_GPT_35_16, new Azure3516Service(14000, LLM.AZURE_GPT_35_16));
            // This entry and the next reuse Azure35Service with larger limits, 7000 and 30000,
            // rather than a class of their own.
            MAP.put(LLM.AZURE_GPT_40, new Azure35Service(7000, LLM.AZURE_GPT_40));
            MAP.put(LLM.AZURE_GPT_40_32, new Azure35Service(30000, LLM.AZURE_GPT_40_32));
            MAP.put(LLM.MOONSHOT_V1_8K, new KimiService(7000, LLM.MOONSHOT_V1_8K));
            MAP.put(LLM.MOONSHOT_V1_32K, new KimiService(30000, LLM.MOONSHOT_V1_32K));
            MAP.put(LLM.MOONSHOT_V1_128K, new KimiService(120000, LLM.MOONSHOT_V1_128K));
            MAP.put(LLM.XUNFEI_SPARK_V3, new XunFeiService(8000, LLM.XUNFEI_SPARK_V3));
            MAP.put(LLM.DEEPSEEK_R1, new DeepSeekService(60000, LLM.DEEPSEEK_R1));
            MAP.put(LLM.DEEPSEEK_V3, new DeepSeekV3Service(60000, LLM.DEEPSEEK_V3));
            // This entry and the next use the same provider class and the same 90000 limit, and
            // are told apart only by the LLM each receives.
            MAP.put(LLM.AWS_CLAUDE2_NO_STREAM, new AwsClaude2Service(90000, LLM.AWS_CLAUDE2_NO_STREAM));
            MAP.put(LLM.AWS_CLAUDE2_STREAM, new AwsClaude2Service(90000, LLM.AWS_CLAUDE2_STREAM));
            MAP.put(LLM.AWS_ANTHROPIC_CLAUDE_MESSAGES, new AwsAnthropicClaudeMessagesService(180000, LLM.AWS_ANTHROPIC_CLAUDE_MESSAGES));
            MAP.put(LLM.XMINDAI_GPT_40, new XmindAiGpt40Service(7000, LLM.XMINDAI_GPT_40));
            MAP.put(LLM.DOUBAO_PRO_4K, new DouBaoService(3500, LLM.DOUBAO_PRO_4K));
            MAP.put(LLM.DOUBAO_PRO_32K, new DouBaoService(30000, LLM.DOUBAO_PRO_32K));
            MAP.put(LLM.DOUBAO_PRO_128K, new DouBaoService(120000, LLM.DOUBAO_PRO_128K));
            MAP.put(LLM.VOLCANO_AGENT_LLM, new VolcanoAgentService(30000, LLM.VOLCANO_AGENT_LLM));
        }
    }
}
