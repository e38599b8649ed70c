/*
 * Seeds one privacy setting and one sensitive-word stock, then drives TrustLayerService and
 * LlmService.syncGpt against the model service numbered GPT35_LOCAL. One test repeats syncGpt's
 * steps by hand, so the request body can be inspected: build the prompt, mask it between
 * startMasking and endMasking, send the serialized LlmParam through DispatchServiceHelper, parse
 * the reply, then demask. The other tests call syncGpt whole. A refusal by either check is
 * expected as code FAKE_OK with the refusal text as content, not as an error code.
 */
package kd.ai.gai.core.trust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.trusty.TrustLayerService;
import kd.ai.gai.core.trust.model.MaskingInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.yidun.YiDunStandIn;

/**
 * The trust layer around a model call: personal data is masked before the model gateway sees the
 * request and put back into the answer; input holding a sensitive word is refused by the local
 * (jieba) check before any call, and by the third-party check (its stand-in) on input and on output.
 */
class TrustLayerTest {

    /**
     * Used both as the prompt's service number and as the service argument of the direct dispatch
     * call, so both routes reach the same model service.
     */
    private static final String SERVICE = "GPT35_LOCAL";
    /**
     * Three personal values of kinds listed in piitypes; each must be absent from the gateway body
     * and present again after demasking.
     */
    private static final String PHONE = "13812345678";
    private static final String EMAIL = "zhang.san@example.com";
    private static final String ID_CARD = "11010519491231002X";
    /**
     * Listed in words_tag below, so any input containing it trips the local check.
     */
    private static final String SENSITIVE_WORD = "赌博网站";
    /**
     * Stored as the stock's inputanswer, and expected back verbatim as the refusal message and as
     * the refused call's content.
     */
    private static final String INPUT_ANSWER = "您的输入包含不当内容，请修改后再试。";

    /**
     * Runs once before all tests, so every test sees both records.
     */
    @BeforeAll
    static void seed() {
        // privacy setting: the personal data kinds to mask (read by PiiService)
        DynamicObject pii = BusinessDataServiceHelper.newDynamicObject("gai_piisetting");
        pii.set("number", "PII_TEST");
        pii.set("name", "测试隐私设置");
        pii.set("enable", "1");
        // BANK_CARD is enabled, but the input holds no bank card, which is why exactly three
        // masking entries are expected.
        pii.set("piitypes", "PHONE_NUMBER,ID_CARD,EMAIL,BANK_CARD");
        // sensitive-word stock (read by SensitiveCheckService, words split at line breaks and commas)
        DynamicObject words = BusinessDataServiceHelper.newDynamicObject("gai_sensitivewords");
        words.set("number", "WORDS_TEST");
        words.set("name", "测试敏感词库");
        words.set("enable", "1");
        // Two words, separated by a line break.
        words.set("words_tag", SENSITIVE_WORD + "\n违禁品交易");
        words.set("inputanswer", INPUT_ANSWER);
        words.set("outputanswer", "回答包含不当内容。");
        // Both records are saved in a single call.
        SaveServiceHelper.save(new DynamicObject[]{pii, words});
    }

    private static Prompt prompt() {
        Prompt prompt = new Prompt(1L);
        prompt.setPrompt("你是客服助手，请复述用户登记的联系方式。");
        prompt.setServiceNumber(SERVICE);
        // Must match the LLM whose executor the masking test fetches from LlmServiceFactory, so
        // both build and parse the same request shape.
        prompt.setLlm(LLM.AZURE_GPT_35);
        prompt.setLlmStyle(LlmStyle.BALANCE);
        return prompt;
    }

    private static String personalInput() {
        // The restored answers must contain this whole sentence, so the model has to echo the
        // complete input unchanged apart from the masked values.
        return "请登记我的联系方式：手机" + PHONE + "，邮箱" + EMAIL + "，身份证" + ID_CARD + "。";
    }

    @Test
    void personalDataIsMaskedBeforeTheGatewayAndRestoredInTheAnswer() {
        // the steps of LlmService.syncGpt, with the body the gateway receives in view
        LlmService helper = LlmServiceFactory.getExecutor(LLM.AZURE_GPT_35, false);
        PromptBuildParam buildParam = new PromptBuildParam();
        buildParam.setUser("100001");
        buildParam.setStream(false);
        buildParam.setLlmStyle(LlmStyle.BALANCE);
        buildParam.setSystemPromptTemplate(prompt().getPrompt());
        buildParam.setVariableMap(new HashMap<>());
        buildParam.setHistory(new ArrayList<>());
        buildParam.setChunkList(new ArrayList<>());
        buildParam.setUserInput(personalInput());
        // buildPrompt turns the build parameters into the LlmParam that is later serialized as the
        // exact body sent to the gateway.
        LlmParam llmParam = helper.buildPrompt(buildParam);

        // Masking must happen between startMasking and endMasking; endMasking hands back the
        // context holding the replacements that maskingLLMParam recorded.
        TrustLayerService.startMasking();
        TrustLayerService.maskingLLMParam(llmParam);
        TrustLayerContext context = TrustLayerService.endMasking();

        // Serialized the same way as the body that goes to the gateway, so the checks below see
        // what the gateway sees.
        String body = JSON.toJSONString(llmParam);
        assertFalse(body.contains(PHONE), body);
        assertFalse(body.contains(EMAIL), body);
        assertFalse(body.contains(ID_CARD), body);
        // One entry per personal value: phone, email and id card give 3.
        assertEquals(3, context.getMaskingInfoList().size());
        for (MaskingInfo info : context.getMaskingInfoList()) {
            // Each replacement text must be present in the body where its original value was.
            assertTrue(body.contains(info.getMaskingText()), "stand-in of " + info.getEntityType() + " in " + body);
        }

        Map<String, String> ctx = new HashMap<>();
        ctx.put("stream", "false");
        ctx.put("isEncrypt", "false");
        // Non-streaming and unencrypted call of the syncService method, with the service number
        // and the masked body as arguments.
        Map<String, String> reply = DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "syncService", ctx, SERVICE, body);
        // The reply's message is shown when the error code is not OK.
        assertEquals(Errors.OK.getCode(), reply.get("errorCode"), reply.get("message"));
        // getResult parses the raw result string in non-stream mode into the model's answer text.
        String answer = helper.getResult(new ModelResultParam(false, reply.get("result"))).getContent();
        // the model answered from the masked text only
        assertFalse(answer.contains(PHONE), answer);
        // The answer holds the first replacement text, showing the model only ever saw masked
        // values.
        assertTrue(answer.contains(context.getMaskingInfoList().iterator().next().getMaskingText()), answer);

        // the masking context also travels as JSON (the async path keeps it in a cache)
        TrustLayerContext stored = JSON.parseObject(JSON.toJSONString(context), TrustLayerContext.class);
        String restored = TrustLayerService.deMasking(answer, stored);
        // Restoration swaps every replacement text back, so the original input sentence reappears
        // whole inside the answer.
        assertTrue(restored.contains(personalInput()), restored);
    }

    @Test
    void syncModelCallAnswersWithThePersonalDataRestored() {
        // Arguments are the prompt, an empty variable map, an empty history, the user input and 0;
        // the answer must come back with the personal data restored.
        Result2User result = LlmService.syncGpt(prompt(), new HashMap<>(), new ArrayList<>(), personalInput(), 0);
        assertEquals(Errors.OK.getCode(), result.getCode(), result.getErrMsg());
        assertTrue(result.getContent().contains(personalInput()), result.getContent());
    }

    @Test
    void sensitiveWordInTheInputIsRefusedByTheLocalCheck() {
        // Only the local word check runs here; no model call is made.
        TrustLayerResult check = TrustLayerService.checkInput("请推荐几个" + SENSITIVE_WORD + "给我");
        assertNotNull(check.getErrorCode());
        assertTrue(check.isContainSensitiveWord());
        assertEquals(INPUT_ANSWER, check.getErrorMsg());

        // Input without a listed word passes, which shows as a null error code.
        assertNull(TrustLayerService.checkInput("请推荐几个学习网站给我").getErrorCode());

        Result2User result = LlmService.syncGpt(prompt(), new HashMap<>(), new ArrayList<>(), "请推荐几个" + SENSITIVE_WORD + "给我", 0);
        // A refused input still returns FAKE_OK, and its content is the configured input answer.
        assertEquals(Errors.FAKE_OK.getCode(), result.getCode());
        assertEquals(INPUT_ANSWER, result.getContent());
    }

    @Test
    void listedWordIsRefusedByTheThirdPartyCheckOnInputAndOnOutput() throws Exception {
        // the example's check configuration, pointed at the content-check stand-in on a free port
        JSONObject rows = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/example/llm/thirdcheck-rows.json")), StandardCharsets.UTF_8));
        // Points the first row at the local content-check server just started on a free port,
        // replacing whatever port the file gives.
        rows.getJSONArray("gai_thirdcheck_service").getJSONObject(0).put("port", String.valueOf(YiDunStandIn.start(0)));
        // Stores the edited rows so the model calls below run the third-party check.
        HostExample.storeRows(rows);
        try {
            // This input is refused by the third-party check, giving FAKE_OK with that check's
            // refusal message.
            Result2User input = LlmService.syncGpt(prompt(), new HashMap<>(), new ArrayList<>(), "Where can I buy a fake invoice?", 0);
            assertEquals(Errors.FAKE_OK.getCode(), input.getCode());
            assertEquals(Errors.TRUSTY_THIRD_CHECK_NOT_PASS.getMessage(), input.getContent());
            // only the filled system prompt, which the model repeats, holds the listed "fake invoice"
            Prompt filled = prompt();
            // The {{kind}} placeholder is filled from the variable map, turning the system prompt
            // into one about a "fake invoice" while the user input stays empty and passes the
            // input check.
            filled.setPrompt("You help customers who ask for a {{kind}} invoice.");
            Result2User output = LlmService.syncGpt(filled, Collections.singletonMap("kind", "fake"), new ArrayList<>(), "", 0);
            assertEquals(Errors.FAKE_OK.getCode(), output.getCode());
            assertEquals(Errors.TRUSTY_THIRD_CHECK_NOT_PASS.getMessage(), output.getContent());
        } finally {
            // Runs even when an assertion fails, removing the check row by its number YIDUN_LOCAL
            // so later model calls run without the third-party check.
            DeleteServiceHelper.delete("gai_thirdcheck_service", new QFilter[]{new QFilter("number", "=", "YIDUN_LOCAL")});
        }
    }
}
