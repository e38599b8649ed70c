/*
 * Seeds four gai_prompt rows with fixed ids once, then drives them through the PromptCalls helpers
 * (sync, playground, openApi) and checks the error code and the echoed answer. Each request
 * carries the same lang and dept parameters, so the expected texts can be traced from the stored
 * templates. Two tests skip the gateway and call an executor's buildPrompt directly, to inspect
 * the request it would send. The last test builds a repository from the example's files and asks
 * the translate prompt over it. The tests share only the seeded rows, which no test changes.
 */
package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import example.llm.PromptCalls;
import example.repo.RepoPromptExample;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.domain.llm.AzureLlmParam;
import kd.ai.gai.core.domain.llm.BaiduWithSystemLlmParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.XmindAiLlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateParams;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A stored prompt (gai_prompt) run through LLMHandler against the model gateway stand-in: sync, and async with the
 * gateway calling GaiCallBackService.llmNotify (MessageSplitHandler, LLMHandler.callback) and the answer pushed on to
 * the OpenAPI caller (APILLMHandler) or the playground page (PromptTestHandler). Calls start behind the licence check
 * (PLAYGROUND), which refuses elsewhere.
 */
class LLMHandlerTest {
    /**
     * Ids of the rows seeded below; each test picks its prompt by passing one of them as promptId.
     */
    private static final long PROMPT = 7190001L;
    private static final long SEALED = 7190002L;
    private static final long ERNIE = 7190003L;
    private static final long CLAUDE = 7190004L;

    /**
     * Runs once before every test and saves all four rows in one call, so each request finds its
     * prompt already stored.
     */
    @BeforeAll
    static void seed() {
        // The {{lang}} and {{dept}} placeholders are filled from the request's params; with French
        // and sales this gives the text the sync test expects.
        DynamicObject translate = prompt(PROMPT, "GPT35_LOCAL", "You translate the user's text into {{lang}} for the {{dept}} department.", false);
        // Stored with isencrypted true; the test below expects DECRYPT_PROMPT_ERR and no data for
        // this row.
        DynamicObject sealed = prompt(SEALED, "GPT35_LOCAL", "c2VhbGVkIHByb21wdCB0ZXh0", true);
        DynamicObject ernie = prompt(ERNIE, "ERNIE_WITH_SYSTEM", "You answer briefly in {{lang}}.", false);
        // prompt() sets model_style to "precision"; the next statement replaces it for this row
        // only.
        DynamicObject claude = prompt(CLAUDE, "AWS_ANTHROPIC_CLAUDE_MESSAGES", "You answer briefly in {{lang}}.", false);
        // custom model parameters with only a token limit
        claude.set("model_style", "{\"max_tokens\": 512}");
        SaveServiceHelper.save(new DynamicObject[]{translate, sealed, ernie, claude});
    }

    /**
     * Builds an unsaved row that is enabled ("1") with status "C"; the caller saves it.
     */
    private static DynamicObject prompt(long id, String service, String text, boolean encrypted) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("gai_prompt");
        p.set("id", id);
        p.set("number", "p7_prompt_" + id);
        p.set("name", "p7 prompt " + id);
        p.set("enable", "1");
        p.set("status", "C");
        p.set("language_model", service);
        p.set("model_style", "precision");
        p.set("isencrypted", encrypted);
        p.set("prompt_tag", text);
        return p;
    }

    /**
     * A null env leaves the key out entirely, which the OpenAPI call below relies on. Params are
     * always lang French and dept sales; a template without {{dept}} simply ignores it.
     */
    private static JSONObject request(String env, long promptId, String input, boolean stream) {
        JSONObject req = new JSONObject();
        if (env != null) {
            req.put("env", env);
        }
        req.put("promptId", promptId);
        req.put("params", JSON.parseObject("{\"lang\": \"French\", \"dept\": \"sales\"}"));
        req.put("input", input);
        req.put("stream", stream);
        return req;
    }

    @Test
    void syncCallAnswersFromThePromptWithItsVariablesFilled() {
        // no user text: the stand-in model answers from the system prompt
        Map<String, Object> out = PromptCalls.sync(request("PLAYGROUND", PROMPT, "", false));
        // The returned message is passed as the failure text, so a refused call shows its reason.
        assertEquals(Errors.OK.getCode(), out.get("errorCode"), String.valueOf(out.get("message")));
        @SuppressWarnings("unchecked")
        Map<String, String> data = (Map<String, String>) out.get("data");
        assertEquals("Echo: You translate the user's text into French for the sales department.", data.get("llmValue"));
    }

    @Test
    void customParametersWithOnlyATokenLimitStillBuildTheRequest() {
        // The row's model_style holds only max_tokens; an OK code and a pushed echo show the
        // request was still built and sent.
        Map<String, Object> out = PromptCalls.playground(request("PLAYGROUND", CLAUDE, "Good morning", false));
        assertEquals(Errors.OK.getCode(), out.get("errorCode"), String.valueOf(out.get("message")));
        assertEquals("[chat: Echo: Good morning]", String.valueOf(out.get("pushed")));
    }

    @Test
    void earlierTurnReachesTheErnieModelAsAQuestionAndItsAnswer() {
        // Builds the request without the gateway, with one earlier turn of history, to read the
        // Ernie messages that would be sent.
        PromptBuildParam buildParam = new PromptBuildParam();
        buildParam.setUser("100001");
        buildParam.setLlmStyle(LlmStyle.BALANCE);
        buildParam.setSystemPromptTemplate("You answer briefly.");
        buildParam.setVariableMap(new HashMap<>());
        buildParam.setHistory(new ArrayList<>(Collections.singletonList(new UserHistoryMessage("Name a colour", "Blue", null, 0L))));
        buildParam.setChunkList(new ArrayList<>());
        buildParam.setUserInput("And another one?");
        BaiduWithSystemLlmParam param = (BaiduWithSystemLlmParam) LlmServiceFactory.getExecutor(LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM, false).buildPrompt(buildParam);
        List<String> turns = new ArrayList<>();
        for (MessageItem4AzureBaiduTencentXf item : param.getMessages()) {
            turns.add(item.getRole() + ": " + item.getContent());
        }
        // The earlier question and its answer come first as separate user and assistant messages,
        // followed by the new input.
        assertEquals("[user: Name a colour, assistant: Blue, user: And another one?]", turns.toString());
    }

    @Test
    void creativeAndPreciseAzureAndXmindRequestsTakeTheTopPTheSettingsShow() {
        // For each style, the expected top_p is read from the built parameter's own
        // getDefaultTypeParam(style). The check therefore compares the request with its style's
        // setting rather than with a fixed number.
        for (LlmStyle style : new LlmStyle[]{LlmStyle.CREATIVITY, LlmStyle.PRECISION}) {
            PromptBuildParam buildParam = new PromptBuildParam();
            buildParam.setLlmStyle(style);
            buildParam.setSystemPromptTemplate("You answer briefly.");
            buildParam.setVariableMap(new HashMap<>());
            buildParam.setHistory(new ArrayList<>());
            buildParam.setChunkList(new ArrayList<>());
            buildParam.setUserInput("Hello");
            AzureLlmParam azure = (AzureLlmParam) LlmServiceFactory.getExecutor(LLM.AZURE_GPT_35, false).buildPrompt(buildParam);
            assertEquals(azure.getDefaultTypeParam(style).getJSONObject("top_p").getFloatValue("value"), azure.getTop_p(), style.name());
            XmindAiLlmParam xmind = (XmindAiLlmParam) LlmServiceFactory.getExecutor(LLM.XMINDAI_GPT_40, false).buildPrompt(buildParam);
            assertEquals(xmind.getDefaultTypeParam(style).getJSONObject("top_p").getFloatValue("value"), xmind.getTop_p(), style.name());
        }
    }

    @Test
    void licenceCheckRefusesThePromptOutsideTheUnlicensedPages() {
        // MAIN lies outside the pages the licence check lets through, so the same prompt that
        // answers under PLAYGROUND is refused.
        Map<String, Object> sync = PromptCalls.sync(request("MAIN", PROMPT, "Good morning", false));
        assertEquals(GaiErrorCode.NO_GPT_LICENSE_ERR.getCode(), sync.get("errorCode"));
        // the OpenAPI controller's own context (API_MSERVICE)
        Map<String, Object> api = PromptCalls.openApi(request(null, PROMPT, "Good morning", false));
        assertEquals(GaiErrorCode.NO_GPT_LICENSE_ERR.getCode(), api.get("errorCode"));
    }

    @Test
    void asyncStreamReachesTheOpenApiCallerThroughLlmNotify() {
        // an Ernie stream ends with "data: [DONE]", which the callback reads as the end of the answer
        Map<String, Object> out = PromptCalls.openApi(request("PLAYGROUND", ERNIE, "Name three colours", true));
        assertEquals(Errors.OK.getCode(), out.get("errorCode"), String.valueOf(out.get("message")));
        assertEquals("Echo: Name three colours", out.get("answer"));
        @SuppressWarnings("unchecked")
        List<String> pushed = (List<String>) out.get("pushed");
        // The last pushed entry must be the sequence's end marker: it starts with "seq " and
        // contains "[0] end".
        assertTrue(pushed.get(pushed.size() - 1).startsWith("seq ") && pushed.get(pushed.size() - 1).contains("[0] end"), pushed.toString());
    }

    @Test
    void playgroundCallbackPushesTheAnswerToThePlaygroundPage() {
        Map<String, Object> out = PromptCalls.playground(request("PLAYGROUND", PROMPT, "The contract is signed", false));
        assertEquals(Errors.OK.getCode(), out.get("errorCode"), String.valueOf(out.get("message")));
        assertEquals("[chat: Echo: The contract is signed]", String.valueOf(out.get("pushed")));
    }

    @Test
    void encryptedPromptIsAnsweredWithDecryptPromptErr() {
        Map<String, Object> out = PromptCalls.sync(request("PLAYGROUND", SEALED, "Hello", false));
        assertEquals(Errors.DECRYPT_PROMPT_ERR.getCode(), out.get("errorCode"));
        // A refused prompt carries only the error code, with no data at all.
        assertEquals(null, out.get("data"));
    }

    @Test
    void promptOverARepositoryCitesTheChunkOfTheFileThatAnswers() throws Exception {
        // the example's two-file repository and questions (stubs/example/repo/ask.json), its files put in the file store
        JSONArray args = JSON.parseArray(new String(Files.readAllBytes(Paths.get("stubs/example/repo/ask.json")), StandardCharsets.UTF_8));
        // ask.json is an array: index 0 the repository to create, 1 the prompt request, 2 the
        // questions.
        GaiRepoCreateParams create = args.getObject(0, GaiRepoCreateParams.class);
        for (GaiRepoCreateParams.RepoFileParam file : create.getFileInfos()) {
            // Each stored file path is relative to the example's attachment folder. It is replaced
            // by the path the upload returns; the nanoTime segment keeps repeated runs from
            // writing to the same store path.
            try (InputStream in = Files.newInputStream(Paths.get("stubs/example/repo/files/attachment" + file.getFilePath()))) {
                file.setFilePath(FileServiceFactory.getAttachmentFileService().upload(
                        new FileItem(file.getFileName(), "/test/cite/" + System.nanoTime() + "/" + file.getFileName(), in)));
            }
        }
        JSONObject request = args.getJSONObject(1);
        request.put("promptId", PROMPT);
        Map<String, Object> out = RepoPromptExample.ask(create, request, args.getJSONArray(2).toJavaList(String.class), 60);
        // The repository's status must be "C" before its answers mean anything.
        assertEquals("C", out.get("repoStatus"));
        JSONArray answers = (JSONArray) JSON.toJSON(out.get("answers"));
        // the reimbursement question cites the handbook's chunk, the flight question the pdf's
        String[] files = {"handbook.txt", "policies.pdf"};
        // Answers come back in question order, so index 0 must cite handbook.txt and index 1
        // policies.pdf. Each answer ends with the marker for citation [1] and has exactly one
        // citation holding one chunk.
        for (int i = 0; i < files.length; i++) {
            JSONObject answer = answers.getJSONObject(i);
            assertTrue(answer.getString("answer").endsWith("<sup>[1]</sup>"), answer.toJSONString());
            JSONArray citations = answer.getJSONArray("citations");
            assertEquals(1, citations.size(), citations.toJSONString());
            assertEquals(files[i], citations.getJSONObject(0).getString("title"));
            assertEquals(1, citations.getJSONObject(0).getJSONArray("chunkItems").size());
        }
    }
}
