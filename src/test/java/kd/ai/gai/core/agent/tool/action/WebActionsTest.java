/*
 * Sends each web action through the same dispatch path the host uses and checks the JSON its
 * service returns. invoke builds a call to IGPTService.invokeGptAction on the current account. It
 * passes the full action class name, the fixed method "invokeAction", and an argument array of the
 * action name and a string parameter map, then casts the reply back to a string map. startStandIns
 * must run before any test: it points this JVM at the local web API server and uploads the two
 * attachments that the fileUrl parameters name. Most actions wrap their service's reply as a JSON
 * string under "data"; the Tencent and Kd extraction actions return their fields flat. Every
 * failure comes back as a KDBizException from the dispatch.
 */
package kd.ai.gai.core.agent.tool.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import standin.webapi.WebApiStandIn;

/**
 * The web search, document extraction and OCR template actions, called as the host calls them
 * (IGPTService.invokeGptAction), against the local stand-ins of the outside web APIs (reached through the JVM's https
 * proxy and trust-store settings) and of the recognition service.
 */
class WebActionsTest {

    /**
     * Prefix for the relative class names the tests pass, so "kdocr.InvoiceOcrAction" resolves to
     * a class in the kdocr subpackage.
     */
    private static final String PKG = "kd.ai.gai.core.agent.tool.action.";
    /**
     * Each key is passed whole as the configParams JSON string: the Huoshan and ZhiPu actions read
     * api_key, and the Tencent actions read secretId and secretKey.
     */
    private static final String ARK_KEY = "{\"api_key\":\"5f1c0a52-3b7e-4c1d-9a0e-2d4b6c8e0f11\"}";
    private static final String ZHIPU_KEY = "{\"api_key\":\"a1b2c3d4e5f6.g7h8i9j0k1l2\"}";
    private static final String TENCENT_KEY = "{\"secretId\":\"AKIDexampleSecretId0001\",\"secretKey\":\"exampleSecretKey0001\"}";

    /**
     * Runs once for the class, so the server and the uploaded files are shared by every test
     * below.
     */
    @BeforeAll
    static void startStandIns() throws Exception {
        // Has to come before any invoke, because every outgoing action call expects the server to
        // be reachable from this JVM.
        WebApiStandIn.useFromThisJvm(WebApiStandIn.start(0));
        for (String name : new String[]{"report.pdf", "invoice.txt"}) {
            // The path is relative to the working directory, so these tests must run from the
            // directory that holds stubs/.
            try (InputStream in = new FileInputStream("stubs/example/files/attachment/docs/" + name)) {
                // Each file is stored under "/webactionstest/<name>", which is exactly the fileUrl
                // value the extraction and OCR tests pass.
                FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "/webactionstest/" + name, in));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> invoke(String actionClass, String action, Map<String, String> params) {
        // Needs a current RequestContext for the account id. The inner Object[] is what the host
        // forwards to invokeAction: the action name first, then the parameter map. The cast is
        // unchecked because invokeBOSService returns Object.
        return (Map<String, String>) DispatchServiceHelper.invokeBOSService(RequestContext.get().getAccountId(),
                "IGPTService", "invokeGptAction", new Object[]{PKG + actionClass, "invokeAction", new Object[]{action, params}});
    }

    /**
     * Reads alternating key/value arguments, so params("query", "q", "cnt", "5") gives {query=q,
     * cnt=5}. An odd count throws ArrayIndexOutOfBoundsException at kv[i + 1], and a repeated key
     * keeps its last value.
     */
    private static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    // ---- web search and reading -------------------------------------------------------------------------------------

    @Test
    void webSearchAndReading() {
        // Here the bot id comes from the "model" parameter rather than from the configuration,
        // unlike the URL reader below.
        JSONObject ark = JSON.parseObject(invoke("HuoshanWebSearchAction", "WebSearch", params("configParams", ARK_KEY,
                "model", "bot-20250101120000-search", "query", "今日黄金价格")).get("data"));
        assertEquals("https://finance.example.com/gold-price-weekly", ark.getJSONArray("references").getJSONObject(0).getString("url"));
        assertTrue(ark.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content").contains("2350美元"));

        // key and bot id come from the tool configuration
        JSONObject reader = JSON.parseObject(invoke("HuoshanURLReaderAction", "UrlReader", params("configParams",
                "{\"api_key\":\"5f1c0a52-3b7e-4c1d-9a0e-2d4b6c8e0f11\",\"model\":\"bot-20250101120000-reader\"}",
                "url", "https://baike.example.com/rag")).get("data"));
        // No "model" parameter is passed, so the echoed model shows the action took the bot id
        // from configParams.
        assertEquals("bot-20250101120000-reader", reader.getString("model"));
        assertTrue(reader.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
                .contains("检索增强生成（RAG）"));

        JSONObject zhipu = JSON.parseObject(invoke("ZhiPuAISearchAction", "AiSearch", params("configParams", ZHIPU_KEY,
                "query", "杭州天气")).get("data"));
        // The reply records the tool input the action built from the query: msearch with the query
        // inside a JSON array.
        assertEquals("msearch([\"杭州天气\"])", zhipu.getString("input"));
        assertEquals("https://weather.example.com/hangzhou", zhipu.getJSONArray("read_urls").getJSONObject(0).getString("link"));
        assertTrue(zhipu.getString("content").contains("杭州将转为小雨天气"));

        JSONObject pro = JSON.parseObject(invoke("ZhiPuWebSearchProAction", "webSearchPro", params("configParams", ZHIPU_KEY,
                "query", "增值税专用发票有哪些信息")).get("data"));
        // The search results are read from the second tool_calls entry of the first choice.
        JSONArray calls = pro.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getJSONArray("tool_calls");
        assertEquals("https://baike.example.com/vat-special-invoice",
                calls.getJSONObject(1).getJSONArray("search_result").getJSONObject(0).getString("link"));

        Map<String, String> tencent = invoke("TencentAiSearchAction", "aiSearch", params("configParams", TENCENT_KEY,
                "query", "检索增强生成 大语言模型", "cnt", "5", "category", "baike"));
        assertEquals("检索增强生成 大语言模型", tencent.get("Query"));
        // Pages arrives as a JSON array string, and each page's Display is itself a JSON string,
        // which is why it is parsed a second time below.
        JSONArray pages = JSON.parseArray(tencent.get("Pages"));
        assertEquals(1, pages.size());
        assertEquals("https://baike.example.com/rag", JSON.parseObject(pages.getJSONObject(0).getString("Display")).getString("url"));
        // category, insite and vrid reach the search
        assertEquals(0, JSON.parseArray(invoke("TencentAiSearchAction", "aiSearch", params("configParams", TENCENT_KEY,
                "query", "检索增强生成", "category", "news")).get("Pages")).size());
        // The same kind of query that finds a page without filters finds one here with insite set,
        // while the news category and the vrid filter above and below leave none. The differing
        // counts are what show the filters reached the search.
        assertEquals(1, JSON.parseArray(invoke("TencentAiSearchAction", "aiSearch", params("configParams", TENCENT_KEY,
                "query", "Java lambda 检索", "insite", "dev.example.org")).get("Pages")).size());
        assertEquals(0, JSON.parseArray(invoke("TencentAiSearchAction", "aiSearch", params("configParams", TENCENT_KEY,
                "query", "Java lambda", "vrid", "30010048")).get("Pages")).size());
    }

    // ---- document extraction ----------------------------------------------------------------------------------------

    @Test
    void documentExtraction() {
        // The page range 2..2 limits extraction to the second page.
        Map<String, String> tencent = invoke("TencentComplexDocExtractAction", "complexDocExtract", params(
                "configParams", TENCENT_KEY, "fileUrl", "/webactionstest/report.pdf",
                "fileStartPageNumber", "2", "fileEndPageNumber", "2"));
        String markdown = tencent.get("MarkdownBase64");
        assertTrue(markdown.contains("| Revenue | Cost | Profit |"), markdown);
        // "Quarterly" opens the first page (the TextIn markdown below starts with it), so its
        // absence confirms page 1 was skipped.
        assertTrue(!markdown.contains("Quarterly"), markdown);
        // The first recognised entry reports page 2, confirming the range was applied.
        assertEquals(2, JSON.parseArray(tencent.get("DocumentRecognizeInfo")).getJSONObject(0).getIntValue("PageNumber"));

        // TextIn reads appId and secretCode from configParams; the timeout is passed as the string
        // "30".
        JSONObject textIn = JSON.parseObject(invoke("TextInOcrAction", "textInOcr", params("configParams",
                "{\"appId\":\"app\",\"secretCode\":\"code\"}", "fileUrl", "/webactionstest/report.pdf", "timeout", "30")).get("data"));
        assertEquals(200, textIn.getIntValue("code"));
        // With no page range, the whole two-page report is recognised.
        assertEquals(2, textIn.getJSONObject("result").getIntValue("total_page_number"));
        assertTrue(textIn.getJSONObject("result").getString("markdown").startsWith("# Quarterly Report 2025 Q1"));

        // The Kd action takes no configParams. tableOutType "html" makes tables come back as HTML
        // cells (hence <td>Revenue</td>), and docWithSiteAndPage adds the layoutData checked
        // below.
        Map<String, String> kd = invoke("KdComplexDocExtractAction", "complexDocExtract", params(
                "fileUrl", "/webactionstest/report.pdf", "tableOutType", "html", "docWithSiteAndPage", "true"));
        assertEquals("success", kd.get("status"));
        assertTrue(kd.get("docContent").contains("Sales grew by 12 percent"));
        assertTrue(kd.get("docContent").contains("<td>Revenue</td>"));
        JSONArray layout = JSON.parseArray(kd.get("layoutData"));
        // The last layout entry sits on page 2, so the layout covers both pages of the document.
        assertEquals(2, layout.getJSONObject(layout.size() - 1).getIntValue("pageNum"));
    }

    // ---- OCR templates ----------------------------------------------------------------------------------------------

    @Test
    void ocrTemplate() {
        // The invoice text file is recognised into scalar fields plus a "name" array of {word,
        // row} items, one per line item.
        JSONObject data = JSON.parseObject(invoke("kdocr.InvoiceOcrAction", "invoice",
                params("fileUrl", "/webactionstest/invoice.txt")).get("data"));
        assertEquals("12345678", data.getString("invoice_number"));
        assertEquals("示例科技有限公司", data.getString("buyer_name"));
        assertEquals("打印纸", data.getJSONArray("name").getJSONObject(1).getString("word"));
        // Row numbers come back as strings; the second item is on row "2".
        assertEquals("2", data.getJSONArray("name").getJSONObject(1).getString("row"));

        // Nothing was uploaded at none.png, so the action fails with a "does not exist" message
        // instead of returning a result.
        KDBizException missing = assertThrows(KDBizException.class, () -> invoke("kdocr.IdCardFrontOcrAction", "idcard",
                params("fileUrl", "/webactionstest/none.png")));
        assertTrue(missing.getMessage().contains("does not exist"), missing.getMessage());
    }

    // ---- error paths ------------------------------------------------------------------------------------------------

    @Test
    void unknownActionName() {
        // The keys and query are valid, so the failure comes only from the unknown action name.
        KDBizException e = assertThrows(KDBizException.class, () -> invoke("HuoshanWebSearchAction", "NoSuchAction",
                params("configParams", ARK_KEY, "query", "q", "model", "bot-1")));
        assertTrue(e.getMessage().contains("操作action错误"), e.getMessage());
        // Only the exception type is asserted for TextIn, not its message.
        assertThrows(KDBizException.class, () -> invoke("TextInOcrAction", "noSuchAction", params("configParams", "{}")));
    }

    @Test
    void missingApiKey() {
        // An empty configParams makes the ZhiPu action refuse with "api_key为空" instead of calling
        // the service.
        KDBizException e = assertThrows(KDBizException.class, () -> invoke("ZhiPuWebSearchProAction", "webSearchPro",
                params("configParams", "{}", "query", "q")));
        assertTrue(e.getMessage().contains("api_key为空"), e.getMessage());
        // without a configured key the URL reader sends its placeholder, which the service refuses
        KDBizException refused = assertThrows(KDBizException.class, () -> invoke("HuoshanURLReaderAction", "UrlReader",
                params("configParams", "{}", "url", "https://baike.example.com/rag")));
        // The service's refusal comes back as a KDBizException whose message carries the HTTP
        // status.
        assertTrue(refused.getMessage().contains("HTTP 401"), refused.getMessage());
        // the Tencent actions need both parts of the key before they sign a call
        KDBizException tencent = assertThrows(KDBizException.class, () -> invoke("TencentAiSearchAction", "aiSearch",
                params("configParams", "{\"secretId\":\"\",\"secretKey\":\"k\"}", "query", "q")));
        // An empty secretId is rejected even though secretKey is set, and the message names the
        // missing part.
        assertTrue(tencent.getMessage().contains("secretId"), tencent.getMessage());
    }
}
