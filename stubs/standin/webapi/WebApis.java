// Stand-in of the outside web APIs (outside this code): the answers of each served call, computed from the request and
// the stand-in's own small data (local web pages, the file sent), in the shapes the project's code reads.
package standin.webapi;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

final class WebApis {
    static final String ARK = "ark.cn-beijing.volces.com";
    static final String ZHIPU = "open.bigmodel.cn";
    static final String TMS = "tms.tencentcloudapi.com";
    static final String LKE = "lke.tencentcloudapi.com";
    static final String TEXTIN = "api.textin.com";
    static final String OPENSPEECH = "openspeech.bytedance.com";

    private static final Pattern URL = Pattern.compile("https?://[^\\s\"'<>，。]+");
    private static final Pattern UUID_KEY = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Pattern TC3 = Pattern.compile("TC3-HMAC-SHA256 Credential=([^/,\\s]+)/(\\d{4}-\\d{2}-\\d{2})/([a-z]+)/tc3_request,"
            + " SignedHeaders=([a-z0-9;-]+), Signature=([0-9a-f]{64})");
    private static final int PIECE = 12;

    /** One HTTP request as the server read it (header names in lower case). */
    static final class Request {
        final String method;
        final String host;
        final String path;
        final String query;
        final Map<String, String> headers;
        final byte[] body;

        Request(String method, String host, String target, Map<String, String> headers, byte[] body) {
            int q = target.indexOf('?');
            this.method = method;
            this.host = host;
            this.path = q < 0 ? target : target.substring(0, q);
            this.query = q < 0 ? "" : target.substring(q + 1);
            this.headers = headers;
            this.body = body;
        }

        String header(String name) {
            return headers.getOrDefault(name, "");
        }

        JSONObject json() {
            return JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** One HTTP answer. */
    static final class Reply {
        final int status;
        final String contentType;
        final String body;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, Object body) {
            return new Reply(status, "application/json", JSON.toJSONString(body, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.DisableCircularReferenceDetect));
        }
    }

    private final WebDocs docs;

    WebApis(WebDocs docs) {
        this.docs = docs;
    }

    Reply handle(Request r) {
        if (!"POST".equals(r.method)) {
            return new Reply(405, "text/plain", "only POST is served");
        }
        try {
            if (ARK.equals(r.host) && "/api/v3/bots/chat/completions".equals(r.path)) {
                return arkBotChat(r);
            }
            if (ZHIPU.equals(r.host) && "/api/paas/v4/assistant".equals(r.path)) {
                return zhipuAssistant(r);
            }
            if (ZHIPU.equals(r.host) && "/api/paas/v4/tools".equals(r.path)) {
                return zhipuTools(r);
            }
            if ((TMS.equals(r.host) || LKE.equals(r.host)) && "/".equals(r.path)) {
                return tencentCloud(r);
            }
            if (TEXTIN.equals(r.host) && "/ai/service/v1/pdf_to_markdown".equals(r.path)) {
                return textInPdfToMarkdown(r);
            }
            if (OPENSPEECH.equals(r.host) && "/api/v1/sts/token".equals(r.path)) {
                return speechToken(r);
            }
        } catch (com.alibaba.fastjson.JSONException e) {
            return new Reply(400, "application/json", JSON.toJSONString(error("InvalidParameter", "the body is not JSON: " + e.getMessage())));
        }
        return new Reply(404, "text/plain", "not served by the stand-in: " + r.method + " https://" + r.host + r.path);
    }

    // ---- Volcano Ark bots: web search or URL reading, by the user message -------------------------------------------

    private Reply arkBotChat(Request r) {
        String auth = r.header("authorization");
        String key = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        // Only the key's shape is checked here: any UUID-formatted bearer key is accepted. Volcano
        // Ark checks that the key belongs to a real account, so a key this stub accepts can still
        // be refused by the live service.
        if (!UUID_KEY.matcher(key).matches()) {
            return Reply.json(401, error("AuthenticationError", "The API key or AK/SK in the request is missing or invalid."));
        }
        JSONObject req = r.json();
        String model = req.getString("model");
        if (model == null || !model.startsWith("bot-")) {
            return Reply.json(404, error("InvalidEndpointOrModel.NotFound",
                    "The model or endpoint " + model + " does not exist or you do not have access to it."));
        }
        String question = lastUserText(req.getJSONArray("messages"));
        if (question.isEmpty()) {
            return Reply.json(400, error("MissingParameter", "The request failed because it is missing one or multiple required parameters: messages"));
        }
        List<WebDocs.Hit> refs = new ArrayList<>();
        String answer = answer(question, refs);
        JSONArray references = new JSONArray();
        for (WebDocs.Hit h : refs) {
            JSONObject ref = new JSONObject(true);
            ref.put("url", h.doc.get("url"));
            ref.put("title", h.doc.get("title"));
            ref.put("site_name", h.doc.get("site"));
            ref.put("publish_time", h.doc.get("date"));
            ref.put("summary", h.doc.snippet(WebDocs.words(question), 2));
            references.add(ref);
        }
        JSONObject message = new JSONObject(true);
        message.put("role", "assistant");
        message.put("content", answer);
        JSONObject choice = new JSONObject(true);
        choice.put("index", 0);
        choice.put("finish_reason", "stop");
        choice.put("message", message);
        JSONObject res = new JSONObject(true);
        res.put("id", UUID.randomUUID().toString().replace("-", ""));
        res.put("object", "chat.completion");
        res.put("created", System.currentTimeMillis() / 1000);
        res.put("model", model);
        res.put("choices", new JSONArray(java.util.Collections.<Object>singletonList(choice)));
        res.put("usage", usage(question, answer));
        res.put("references", references);
        return Reply.json(200, res);
    }

    /** A URL in the message: that page's summary; else the search answer over the pages. Fills refs with the pages used. */
    private String answer(String question, List<WebDocs.Hit> refs) {
        Matcher m = URL.matcher(question);
        if (m.find()) {
            String url = m.group();
            WebDocs.Doc d = docs.byUrl(url);
            if (d == null) {
                return "无法读取链接 " + url + " 的内容：该页面不存在或无法访问。";
            }
            refs.add(new WebDocs.Hit(d, 1));
            String rest = question.replace(url, "").trim();
            return "页面标题：" + d.get("title") + "\n来源：" + d.get("site") + "（" + d.get("date") + "）\n内容摘要："
                    + d.snippet(rest.isEmpty() ? null : WebDocs.words(rest), 3);
        }
        List<WebDocs.Hit> hits = docs.search(question);
        if (hits.isEmpty()) {
            return "未找到与“" + question + "”相关的网页内容。";
        }
        StringBuilder sb = new StringBuilder("根据搜索结果：");
        Set<String> q = WebDocs.words(question);
        for (int i = 0; i < Math.min(3, hits.size()); i++) {
            refs.add(hits.get(i));
            sb.append(hits.get(i).doc.snippet(q, 1)).append('[').append(i + 1).append(']');
        }
        return sb.toString();
    }

    // ---- Zhipu: assistant (event stream) and web-search-pro ----------------------------------------------------------

    private static Reply zhipuAuthError(Request r) {
        String key = r.header("authorization").replaceFirst("^Bearer ", "");
        int dot = key.indexOf('.');
        // Any key with a dot somewhere between its first and last character passes. The real Zhipu
        // platform checks that the key is valid, so only a missing or malformed key gets this 401
        // here.
        if (dot <= 0 || dot == key.length() - 1) {
            JSONObject e = new JSONObject(true);
            e.put("code", "1000");
            e.put("message", "身份验证失败。");
            return Reply.json(401, single("error", e));
        }
        return null;
    }

    private Reply zhipuAssistant(Request r) {
        Reply denied = zhipuAuthError(r);
        if (denied != null) {
            return denied;
        }
        JSONObject req = r.json();
        if (isEmpty(req.getString("assistant_id"))) {
            return Reply.json(400, zhipuError("1214", "assistant_id 不能为空"));
        }
        String question = lastUserText(req.getJSONArray("messages"));
        if (question.isEmpty()) {
            return Reply.json(400, zhipuError("1214", "messages 参数非法"));
        }
        String conversation = UUID.randomUUID().toString().replace("-", "");
        long created = System.currentTimeMillis() / 1000;
        StringBuilder stream = new StringBuilder();
        List<WebDocs.Hit> hits = docs.search(question);
        Set<String> q = WebDocs.words(question);
        JSONArray found = new JSONArray();
        for (int i = 0; i < Math.min(5, hits.size()); i++) {
            found.add(page(hits.get(i).doc, q));
        }
        stream.append(event(conversation, req, created, "in_process",
                toolDelta("msearch([\"" + question.replace("\"", "'") + "\"])", found)));
        List<WebDocs.Hit> read = hits.subList(0, Math.min(2, hits.size()));
        for (int i = 0; i < read.size(); i++) {
            JSONArray one = new JSONArray();
            one.add(page(read.get(i).doc, null));
            stream.append(event(conversation, req, created, "in_process", toolDelta("mclick([" + i + "])", one)));
        }
        String answer = hits.isEmpty() ? "未找到与“" + question + "”相关的网页内容。" : answer(question, new ArrayList<>());
        for (int i = 0; i < answer.length(); i += PIECE) {
            JSONObject delta = new JSONObject(true);
            delta.put("role", "assistant");
            delta.put("content", answer.substring(i, Math.min(answer.length(), i + PIECE)));
            stream.append(event(conversation, req, created, "in_process", delta));
        }
        JSONObject last = new JSONObject(true);
        last.put("role", "assistant");
        last.put("content", "");
        stream.append(event(conversation, req, created, "completed", last));
        stream.append("data: [DONE]\n\n");
        return new Reply(200, "text/event-stream", stream.toString());
    }

    private static JSONObject toolDelta(String input, JSONArray outputs) {
        JSONObject browser = new JSONObject(true);
        browser.put("input", input);
        browser.put("outputs", outputs);
        JSONObject call = new JSONObject(true);
        call.put("id", "call_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        call.put("type", "web_browser");
        call.put("web_browser", browser);
        JSONObject delta = new JSONObject(true);
        delta.put("role", "tool");
        delta.put("tool_calls", new JSONArray(java.util.Collections.<Object>singletonList(call)));
        return delta;
    }

    private static String event(String conversation, JSONObject req, long created, String status, JSONObject delta) {
        JSONObject choice = new JSONObject(true);
        choice.put("index", 0);
        choice.put("delta", delta);
        JSONObject chunk = new JSONObject(true);
        chunk.put("id", conversation);
        chunk.put("conversation_id", conversation);
        chunk.put("assistant_id", req.getString("assistant_id"));
        chunk.put("created", created);
        chunk.put("status", status);
        chunk.put("choices", new JSONArray(java.util.Collections.<Object>singletonList(choice)));
        return "data: " + JSON.toJSONString(chunk) + "\n\n";
    }

    private static JSONObject page(WebDocs.Doc d, Set<String> query) {
        JSONObject p = new JSONObject(true);
        p.put("title", d.get("title"));
        p.put("link", d.get("url"));
        p.put("content", query == null ? d.text : d.snippet(query, 2));
        return p;
    }

    private Reply zhipuTools(Request r) {
        Reply denied = zhipuAuthError(r);
        if (denied != null) {
            return denied;
        }
        JSONObject req = r.json();
        if (!"web-search-pro".equals(req.getString("tool"))) {
            return Reply.json(400, zhipuError("1214", "tool 参数非法：" + req.getString("tool")));
        }
        String question = lastUserText(req.getJSONArray("messages"));
        if (question.isEmpty()) {
            return Reply.json(400, zhipuError("1214", "messages 参数非法"));
        }
        Set<String> q = WebDocs.words(question);
        JSONObject intent = new JSONObject(true);
        intent.put("category", "");
        intent.put("index", 0);
        intent.put("intent", "SEARCH_ALL");
        intent.put("keywords", String.join(" ", q));
        intent.put("query", question);
        JSONArray results = new JSONArray();
        List<WebDocs.Hit> hits = docs.search(question);
        for (int i = 0; i < Math.min(10, hits.size()); i++) {
            WebDocs.Doc d = hits.get(i).doc;
            JSONObject item = new JSONObject(true);
            item.put("content", d.snippet(q, 2));
            item.put("icon", "");
            item.put("index", i);
            item.put("link", d.get("url"));
            item.put("media", d.get("site"));
            item.put("refer", "ref_" + (i + 1));
            item.put("title", d.get("title"));
            results.add(item);
        }
        JSONArray calls = new JSONArray();
        calls.add(toolCall("search_intent", new JSONArray(java.util.Collections.<Object>singletonList(intent))));
        calls.add(toolCall("search_result", results));
        JSONObject message = new JSONObject(true);
        message.put("role", "tool");
        message.put("tool_calls", calls);
        JSONObject choice = new JSONObject(true);
        choice.put("index", 0);
        choice.put("finish_reason", "stop");
        choice.put("message", message);
        JSONObject res = new JSONObject(true);
        String id = UUID.randomUUID().toString().replace("-", "");
        res.put("id", id);
        res.put("created", System.currentTimeMillis() / 1000);
        res.put("request_id", id);
        res.put("choices", new JSONArray(java.util.Collections.<Object>singletonList(choice)));
        res.put("usage", usage(question, JSON.toJSONString(results)));
        return Reply.json(200, res);
    }

    private static JSONObject toolCall(String type, JSONArray value) {
        JSONObject call = new JSONObject(true);
        call.put("id", "call_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        call.put("type", type);
        call.put(type, value);
        return call;
    }

    private static JSONObject zhipuError(String code, String message) {
        JSONObject e = new JSONObject(true);
        e.put("code", code);
        e.put("message", message);
        return single("error", e);
    }

    // ---- Tencent Cloud API 3.0: SearchCommon (tms) and ReconstructDocument (lke) -------------------------------------

    private Reply tencentCloud(Request r) {
        String requestId = UUID.randomUUID().toString();
        String service = TMS.equals(r.host) ? "tms" : "lke";
        String authProblem = tc3Problem(r, service);
        if (authProblem != null) {
            return Reply.json(200, tencentError(authProblem.substring(0, authProblem.indexOf(' ')),
                    authProblem.substring(authProblem.indexOf(' ') + 1), requestId));
        }
        String action = r.header("x-tc-action");
        JSONObject req = r.json();
        if (req == null) {
            req = new JSONObject();
        }
        if ("tms".equals(service) && "SearchCommon".equals(action) && "2020-12-29".equals(r.header("x-tc-version"))) {
            return Reply.json(200, single("Response", searchCommon(req, requestId)));
        }
        if ("lke".equals(service) && "ReconstructDocument".equals(action) && "2023-11-30".equals(r.header("x-tc-version"))) {
            return Reply.json(200, single("Response", reconstructDocument(req, requestId)));
        }
        return Reply.json(200, tencentError("InvalidAction", "The action " + action + " of version "
                + r.header("x-tc-version") + " does not exist.", requestId));
    }

    /** Null when the TC3-HMAC-SHA256 request is well-formed; else "Code message". */
    private static String tc3Problem(Request r, String service) {
        String auth = r.header("authorization");
        if (auth.isEmpty()) {
            return "AuthFailure.SignatureFailure The request has no Authorization header.";
        }
        Matcher m = TC3.matcher(auth);
        if (!m.matches()) {
            return "AuthFailure.InvalidAuthorization The Authorization header is not a TC3-HMAC-SHA256 authorization.";
        }
        if (!service.equals(m.group(3))) {
            return "AuthFailure.InvalidAuthorization The credential scope names service " + m.group(3) + ", not " + service + ".";
        }
        String ts = r.header("x-tc-timestamp");
        if (!ts.matches("\\d+")) {
            return "AuthFailure.InvalidAuthorization The X-TC-Timestamp header is missing.";
        }
        long t = Long.parseLong(ts);
        if (Math.abs(System.currentTimeMillis() / 1000 - t) > 300) {
            return "AuthFailure.SignatureExpire The signature is expired (X-TC-Timestamp is more than 5 minutes off).";
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (!day.format(new Date(t * 1000)).equals(m.group(2))) {
            return "AuthFailure.InvalidAuthorization The credential date does not match X-TC-Timestamp.";
        }
        Set<String> signed = new HashSet<>(java.util.Arrays.asList(m.group(4).split(";")));
        if (!signed.contains("content-type") || !signed.contains("host")) {
            return "AuthFailure.InvalidAuthorization SignedHeaders must include content-type and host.";
        }
        if (isEmpty(r.header("x-tc-action")) || isEmpty(r.header("x-tc-version"))) {
            return "MissingParameter The X-TC-Action and X-TC-Version headers are required.";
        }
        // The Signature group is matched for its form (64 lowercase hex digits) but never compared
        // with a recomputed HMAC over the request. A wrong signature or unknown SecretId therefore
        // passes here, while Tencent Cloud recomputes the TC3 signature with the secret key and
        // answers AuthFailure on a mismatch.
        return null;
    }

    private JSONObject searchCommon(JSONObject req, String requestId) {
        String query = req.getString("Query");
        if (isEmpty(query)) {
            return tencentError("MissingParameter", "The parameter Query is missing.", requestId).getJSONObject("Response");
        }
        int cnt = req.getInteger("Cnt") == null ? 10 : Math.max(1, Math.min(30, req.getInteger("Cnt")));
        Integer tsn = req.getInteger("Tsn");
        long[] maxAge = {1, 7, 31, 183, 366, 1096};
        String insite = req.getString("Insite");
        String category = req.getString("Category");
        Set<String> vrids = new LinkedHashSet<>();
        if (!isEmpty(req.getString("Vrid"))) {
            for (String v : req.getString("Vrid").split(",")) {
                vrids.add(v.trim());
            }
        }
        Set<String> q = WebDocs.words(query);
        JSONArray pages = new JSONArray();
        for (WebDocs.Hit h : docs.search(query)) {
            WebDocs.Doc d = h.doc;
            if ((tsn != null && tsn >= 1 && tsn <= 6 && WebDocs.ageDays(d) > maxAge[tsn - 1])
                    || (!isEmpty(insite) && !(d.get("site").equals(insite) || d.get("site").endsWith("." + insite)))
                    || (!isEmpty(category) && !category.equals(d.get("category")))
                    || (!vrids.isEmpty() && !vrids.contains(d.get("vrid")))) {
                continue;
            }
            if (pages.size() == cnt) {
                break;
            }
            JSONObject display = new JSONObject(true);
            display.put("title", d.get("title"));
            display.put("url", d.get("url"));
            display.put("content", d.snippet(q, 2));
            display.put("date", d.get("date"));
            display.put("site", d.get("site"));
            display.put("score", Math.round(h.score * 1000) / 1000.0);
            JSONObject page = new JSONObject(true);
            page.put("Vrid", d.get("vrid"));
            page.put("Display", JSON.toJSONString(display));
            page.put("Extra", JSON.toJSONString(single("category", d.get("category"))));
            pages.add(page);
        }
        JSONObject res = new JSONObject(true);
        res.put("Query", query);
        res.put("Pages", pages);
        res.put("RequestId", requestId);
        return res;
    }

    private static JSONObject reconstructDocument(JSONObject req, String requestId) {
        String b64 = req.getString("FileBase64");
        if (isEmpty(b64)) {
            // FileUrl is never fetched. A request that sends only FileUrl always gets
            // FailedOperation.DownloadError from this stub, whereas Tencent Cloud downloads the
            // file from that URL and processes it.
            return tencentError(isEmpty(req.getString("FileUrl")) ? "MissingParameter" : "FailedOperation.DownloadError",
                    isEmpty(req.getString("FileUrl")) ? "One of FileBase64 and FileUrl is required."
                            : "The file cannot be downloaded from FileUrl.", requestId).getJSONObject("Response");
        }
        List<String> pages;
        try {
            pages = DocText.pages(Base64.getDecoder().decode(b64));
        } catch (IllegalArgumentException e) {
            return tencentError("FailedOperation.UnsupportedFileType", e.getMessage(), requestId).getJSONObject("Response");
        }
        int start = req.getInteger("FileStartPageNumber") == null ? 1 : req.getInteger("FileStartPageNumber");
        int end = req.getInteger("FileEndPageNumber") == null ? pages.size() : req.getInteger("FileEndPageNumber");
        if (start < 1 || end < start || start > pages.size()) {
            return tencentError("InvalidParameterValue", "The page range " + start + "-" + end + " is outside the file's "
                    + pages.size() + " page(s).", requestId).getJSONObject("Response");
        }
        end = Math.min(end, pages.size());
        JSONArray info = new JSONArray();
        for (int p = start; p <= end; p++) {
            JSONArray elements = new JSONArray();
            int index = 0;
            for (DocText.Block b : DocText.blocks(pages.get(p - 1))) {
                JSONObject e = new JSONObject(true);
                e.put("Index", index++);
                e.put("Type", b.type);
                e.put("Text", b.markdown());
                e.put("Level", "title".equals(b.type) ? 1 : 0);
                elements.add(e);
            }
            JSONObject page = new JSONObject(true);
            page.put("PageNumber", p);
            page.put("Angle", 0);
            page.put("Elements", elements);
            info.add(page);
        }
        JSONObject res = new JSONObject(true);
        res.put("MarkdownBase64", Base64.getEncoder().encodeToString(
                DocText.markdown(pages.subList(start - 1, end)).getBytes(StandardCharsets.UTF_8)));
        // the stand-in reads no pictures: there are no inset images to pack, whatever Config.EnableInsetImage says
        res.put("InsetImagePackage", null);
        res.put("DocumentRecognizeInfo", info);
        res.put("RequestId", requestId);
        return res;
    }

    private static JSONObject tencentError(String code, String message, String requestId) {
        JSONObject error = new JSONObject(true);
        error.put("Code", code);
        error.put("Message", message);
        JSONObject res = new JSONObject(true);
        res.put("Error", error);
        res.put("RequestId", requestId);
        return single("Response", res);
    }

    // ---- TextIn pdf_to_markdown -------------------------------------------------------------------------------------

    private static Reply textInPdfToMarkdown(Request r) {
        long started = System.currentTimeMillis();
        // Only non-empty credential headers are required, and their values are never checked.
        // TextIn checks the app id and secret code against an account, so wrong credentials
        // succeed here but not on the real API.
        if (isEmpty(r.header("x-ti-app-id")) || isEmpty(r.header("x-ti-secret-code"))) {
            return Reply.json(200, textIn(40101, "x-ti-app-id or x-ti-secret-code is empty", null, started));
        }
        List<String> pages;
        try {
            pages = DocText.pages(r.body);
        } catch (IllegalArgumentException e) {
            return Reply.json(200, textIn(r.body.length == 0 ? 40004 : 40305, e.getMessage(), null, started));
        }
        JSONArray detail = new JSONArray();
        JSONArray pageList = new JSONArray();
        int paragraph = 0;
        for (int p = 0; p < pages.size(); p++) {
            for (DocText.Block b : DocText.blocks(pages.get(p))) {
                JSONObject d = new JSONObject(true);
                d.put("page_id", p + 1);
                d.put("paragraph_id", paragraph++);
                d.put("type", "table".equals(b.type) ? "table" : "paragraph");
                d.put("outline_level", "title".equals(b.type) ? 0 : -1);
                d.put("text", b.markdown());
                detail.add(d);
            }
            JSONObject page = new JSONObject(true);
            page.put("page_id", p + 1);
            page.put("status", "Success");
            pageList.add(page);
        }
        JSONObject result = new JSONObject(true);
        result.put("markdown", DocText.markdown(pages));
        result.put("detail", detail);
        result.put("pages", pageList);
        result.put("total_page_number", pages.size());
        result.put("valid_page_number", pages.size());
        return Reply.json(200, textIn(200, "success", result, started));
    }

    private static JSONObject textIn(int code, String message, JSONObject result, long started) {
        JSONObject res = new JSONObject(true);
        res.put("code", code);
        res.put("message", message);
        if (result != null) {
            res.put("result", result);
        }
        res.put("duration", System.currentTimeMillis() - started);
        return res;
    }

    // ---- Volcengine speech: STS token -------------------------------------------------------------------------------

    private static Reply speechToken(Request r) {
        String auth = r.header("authorization");
        String key = auth.startsWith("Bearer;") ? auth.substring(7).trim() : "";
        JSONObject req = r.json();
        String appId = req == null ? null : req.getString("appid");
        // The access key is only required to be non-empty after the "Bearer;" prefix. It is never
        // checked against an account; it is used directly as the HMAC key that signs the returned
        // JWT. The real token service checks the key before issuing a token.
        if (key.isEmpty() || isEmpty(appId)) {
            return Reply.json(401, single("error", key.isEmpty() ? "the Authorization header must be 'Bearer; <access key>'"
                    : "appid is required"));
        }
        long now = System.currentTimeMillis() / 1000;
        long duration = req.getLongValue("duration") > 0 ? req.getLongValue("duration") : 3600;
        JSONObject header = new JSONObject(true);
        header.put("alg", "HS256");
        header.put("typ", "JWT");
        JSONObject claims = new JSONObject(true);
        claims.put("appid", appId);
        claims.put("iat", now);
        claims.put("exp", now + duration);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString(JSON.toJSONBytes(header)) + "." + b64.encodeToString(JSON.toJSONBytes(claims));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String token = unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
            return Reply.json(200, single("jwt_token", token));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- shared -----------------------------------------------------------------------------------------------------

    /** The text of the last user message: a string, or the text parts of a typed-part array. */
    static String lastUserText(JSONArray messages) {
        String text = "";
        if (messages == null) {
            return text;
        }
        for (int i = 0; i < messages.size(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (m == null || !"user".equals(m.getString("role"))) {
                continue;
            }
            Object content = m.get("content");
            if (content instanceof JSONArray) {
                StringBuilder sb = new StringBuilder();
                for (Object part : (JSONArray) content) {
                    if (part instanceof JSONObject && "text".equals(((JSONObject) part).getString("type"))) {
                        sb.append(((JSONObject) part).getString("text"));
                    }
                }
                text = sb.toString();
            } else {
                text = content == null ? "" : content.toString();
            }
        }
        return text.trim();
    }

    private static JSONObject usage(String prompt, String completion) {
        // Tokens are counted as Unicode code points, one per character. Real model APIs count
        // tokens with a tokenizer, so these usage numbers only track text length. For example, a
        // 10-character question gives prompt_tokens 10.
        int p = prompt.codePointCount(0, prompt.length());
        int c = completion.codePointCount(0, completion.length());
        JSONObject u = new JSONObject(true);
        u.put("prompt_tokens", p);
        u.put("completion_tokens", c);
        u.put("total_tokens", p + c);
        return u;
    }

    private static JSONObject error(String code, String message) {
        JSONObject e = new JSONObject(true);
        e.put("code", code);
        e.put("message", message);
        e.put("type", "BadRequest");
        return single("error", e);
    }

    private static JSONObject single(String key, Object value) {
        JSONObject o = new JSONObject(true);
        o.put(key, value);
        return o;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
