// Stand-in of the model gateway service (ai/aicc AiccService, outside this code): a plain chat model that answers from the request, in each vendor's reply shape.
package kd.ai.aicc.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * The model: it repeats the last user message ("Echo: ..."; the system text when there is no user text), citing the
 * knowledge item of the system prompt that matches the question best.
 * Where the request offers tools/functions, or its prompt asks for the ReAct format, and the last user
 * message names a tool and holds a JSON object, it answers with that tool call; after a tool result
 * it answers with that result.
 */
final class ChatReplies {

    static final String OPENAI = "openai";
    static final String KINGDEE = "kingdee";
    static final String XMIND = "xmind";
    static final String TENCENT = "tencent";
    static final String ERNIE = "ernie";
    static final String XUNFEI = "xunfei";
    static final String CLAUDE2 = "claude2";
    static final String CLAUDE3 = "claude3";

    private static final int PIECE = 8;
    private static final Pattern TOOL_NAME_LINE = Pattern.compile("(?m)^\\s*(?:名称|[Nn]ame|[Tt]ool)\\s*[:：]\\s*([^\\s,，]+)");
    private static final Pattern RESULT_LABEL = Pattern.compile("^\\s*(?:Action_result|Action Result|Observation)\\s*[:：]\\s*", Pattern.CASE_INSENSITIVE);

    private ChatReplies() {
    }

    /** One chat message of the request, whatever the vendor's field names. */
    static final class Msg {
        final String role;
        final String content;
        final String name;

        Msg(String role, String content, String name) {
            this.role = role == null ? "" : role.toLowerCase();
            this.content = content == null ? "" : content;
            this.name = name;
        }
    }

    /** What the model answers: text, or a call of a tool. */
    static final class Answer {
        String text;
        String thought;
        String toolName;
        String toolArgs;
        String toolId;

        boolean isToolCall() {
            return toolName != null;
        }
    }

    /** Reply shape of the provider that parses the answer: by the service's model number, else by the body. */
    static String shapeOf(String llm, JSONObject body) {
        if (llm != null && !llm.isEmpty()) {
            String u = llm.toUpperCase();
            if (u.startsWith("TENCENT")) return TENCENT;
            if (u.startsWith("BAIDU_ERNIE")) return ERNIE;
            if (u.startsWith("XUNFEI")) return XUNFEI;
            if (u.startsWith("XMINDAI")) return XMIND;
            if (u.startsWith("AWS_CLAUDE2")) return CLAUDE2;
            if (u.startsWith("AWS_ANTHROPIC")) return CLAUDE3;
            if (u.startsWith("KINGDEE")) return KINGDEE;
            return OPENAI;
        }
        if (body.containsKey("Messages")) return TENCENT;
        if (body.containsKey("payload")) return XUNFEI;
        if (body.containsKey("anthropic_version")) return CLAUDE3;
        if (body.get("prompt") instanceof String) return CLAUDE2;
        if (body.containsKey("instructions") || body.containsKey("inputs")) return KINGDEE;
        if (body.containsKey("tppBizNo")) return XMIND;
        if (body.containsKey("penalty_score") || body.containsKey("functions")) return ERNIE;
        return OPENAI;
    }

    // ---- reading the request ----

    static List<Msg> messages(JSONObject body) {
        List<Msg> list = new ArrayList<>();
        String system = body.get("system") instanceof String ? body.getString("system") : null;
        if (system != null && !system.isEmpty()) {
            list.add(new Msg("system", system, null));
        }
        JSONArray items = body.getJSONArray("messages");
        if (items == null) items = body.getJSONArray("Messages");
        if (items == null && body.getJSONObject("payload") != null && body.getJSONObject("payload").getJSONObject("message") != null) {
            items = body.getJSONObject("payload").getJSONObject("message").getJSONArray("text");
        }
        if (items != null) {
            for (Object o : items) {
                if (o instanceof JSONObject) {
                    JSONObject m = (JSONObject) o;
                    String role = m.containsKey("role") ? m.getString("role") : m.getString("Role");
                    Object content = m.containsKey("content") ? m.get("content") : m.get("Content");
                    list.add(new Msg(role, text(content), m.getString("name")));
                }
            }
        } else if (body.get("prompt") instanceof String) {
            // "\n\nHuman: ...\n\nAssistant: ..." turns
            for (String turn : body.getString("prompt").split("\n\n")) {
                if (turn.startsWith("Human:")) {
                    list.add(new Msg("user", turn.substring(6).trim(), null));
                } else if (turn.startsWith("Assistant:") && turn.length() > 10) {
                    list.add(new Msg("assistant", turn.substring(10).trim(), null));
                }
            }
        } else {
            // this request shape carries the system prompt in "inputs" and the user's question in "instructions"
            for (String s : strings(body.get("inputs"))) {
                list.add(new Msg("system", s, null));
            }
            for (String s : strings(body.get("instructions"))) {
                list.add(new Msg("user", s, null));
            }
        }
        return list;
    }

    private static String text(Object content) {
        if (content == null) {
            return "";
        }
        if (content instanceof JSONArray) {
            StringBuilder sb = new StringBuilder();
            for (Object part : (JSONArray) content) {
                if (part instanceof JSONObject) {
                    String t = ((JSONObject) part).getString("text");
                    sb.append(t == null ? "" : t);
                } else if (part != null) {
                    sb.append(part);
                }
            }
            return sb.toString();
        }
        return String.valueOf(content);
    }

    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof JSONArray) {
            for (Object s : (JSONArray) o) {
                out.add(s == null ? "" : String.valueOf(s));
            }
        }
        return out;
    }

    /** Names of the tools/functions the request offers (OpenAI "tools", "functions"). */
    static List<String> offeredTools(JSONObject body) {
        List<String> names = new ArrayList<>();
        for (String key : new String[]{"tools", "functions"}) {
            JSONArray arr = body.get(key) instanceof JSONArray ? body.getJSONArray(key) : null;
            if (arr == null) {
                continue;
            }
            for (Object o : arr) {
                if (o instanceof JSONObject) {
                    JSONObject t = (JSONObject) o;
                    JSONObject fn = t.getJSONObject("function");
                    String name = fn != null ? fn.getString("name") : t.getString("name");
                    if (name != null && !name.isEmpty()) {
                        names.add(name);
                    }
                }
            }
        }
        return names;
    }

    // ---- the model ----

    static Answer answer(JSONObject body, String callId) {
        List<Msg> msgs = messages(body);
        StringBuilder system = new StringBuilder();
        Msg last = null;
        Msg lastUser = null;
        for (Msg m : msgs) {
            if ("system".equals(m.role)) {
                system.append(system.length() > 0 ? "\n" : "").append(m.content);
            } else {
                last = m;
                if ("user".equals(m.role)) {
                    lastUser = m;
                }
            }
        }
        String userText = lastUser == null ? "" : lastUser.content;
        String prompt = system.toString();
        boolean react = prompt.contains("Action_input") || prompt.contains("Action Input");
        List<String> tools = offeredTools(body);
        Answer a = new Answer();

        // a tool/function result: role tool/function, or a user message carrying the function's name
        if (last != null && ("tool".equals(last.role) || "function".equals(last.role)
                || ("user".equals(last.role) && last.name != null && !last.name.isEmpty()))) {
            a.text = last.content;
            a.thought = "The tool returned its result.";
            return a;
        }
        if (react) {
            Matcher label = RESULT_LABEL.matcher(userText);
            if (label.find()) {
                a.text = userText.substring(label.end()).trim();
                a.thought = "The tool returned its result.";
                return a;
            }
            List<String> names = new ArrayList<>(tools);
            Matcher m = TOOL_NAME_LINE.matcher(prompt);
            while (m.find()) {
                names.add(m.group(1));
            }
            if (toolCall(a, userText, names, callId)) {
                return a;
            }
        } else if (!tools.isEmpty() && toolCall(a, userText, tools, callId)) {
            return a;
        }
        String said = userText.trim().isEmpty() ? prompt.trim() : userText;
        a.text = "Echo: " + said + (userText.trim().isEmpty() ? "" : citation(prompt, userText));
        a.thought = "Repeat the user's message.";
        return a;
    }

    /**
     * Where the system prompt hands over knowledge as a JSON list of {"doc_id", "content"} (the last such list: an example
     * may come first), the id of the item sharing the most words with the question, marked "########id########" as the
     * prompt asks; "" when no item shares a word.
     */
    private static String citation(String prompt, String question) {
        int at = prompt.lastIndexOf("[{\"doc_id\"");
        JSONArray items;
        try {
            items = at < 0 ? new JSONArray() : JSON.parseArray(prompt.substring(at));
        } catch (RuntimeException e) {
            return "";
        }
        String cited = "";
        float best = 0f;
        for (Object o : items) {
            JSONObject item = (JSONObject) o;
            float score = TextVectors.score(question, item.getString("content"));
            if (score > best) {
                best = score;
                cited = "########" + item.getString("doc_id") + "########";
            }
        }
        return cited;
    }

    /** The longest offered name found in the text, with the first JSON object of the text as arguments. */
    private static boolean toolCall(Answer a, String userText, List<String> names, String callId) {
        String args = firstJsonObject(userText);
        if (args == null) {
            return false;
        }
        String found = null;
        for (String n : names) {
            if (n != null && !n.isEmpty() && (found == null || n.length() > found.length())
                    && Pattern.compile("(?<![\\w])" + Pattern.quote(n) + "(?![\\w])").matcher(userText).find()) {
                found = n;
            }
        }
        if (found == null && names.isEmpty()) {
            // nothing to match against: the word right before the JSON object names the tool
            Matcher m = Pattern.compile("([A-Za-z_][\\w.\\-]*)\\s*[:(]?\\s*\\{").matcher(userText);
            if (m.find()) {
                found = m.group(1);
            }
        }
        if (found == null) {
            return false;
        }
        a.toolName = found;
        a.toolArgs = args;
        a.toolId = callId;
        a.thought = "Call " + found + " with " + args;
        return true;
    }

    /** The first balanced {...} of the text that parses as a JSON object, compacted; null when none. */
    static String firstJsonObject(String text) {
        for (int start = text.indexOf('{'); start >= 0; start = text.indexOf('{', start + 1)) {
            int depth = 0;
            boolean inString = false;
            for (int i = start; i < text.length(); i++) {
                char c = text.charAt(i);
                if (inString) {
                    if (c == '\\') {
                        i++;
                    } else if (c == '"') {
                        inString = false;
                    }
                } else if (c == '"') {
                    inString = true;
                } else if (c == '{') {
                    depth++;
                } else if (c == '}' && --depth == 0) {
                    try {
                        JSONObject parsed = JSON.parseObject(text.substring(start, i + 1), Feature.OrderedField);
                        if (parsed != null) {
                            return parsed.toJSONString();
                        }
                    } catch (RuntimeException e) {
                        // not JSON: try the next '{'
                    }
                    break;
                }
            }
        }
        return null;
    }

    /** The answer as the model's text: tool calls in ReAct form when the prompt asks for it. */
    static String answerText(JSONObject body, Answer a) {
        String prompt = systemText(body);
        boolean react = prompt.contains("Action_input") || prompt.contains("Action Input");
        if (!react) {
            if (a.isToolCall()) {
                // the call as text, for shapes that carry no vendor tool call
                JSONObject call = new JSONObject(true);
                call.put("name", a.toolName);
                call.put("arguments", JSON.parseObject(a.toolArgs, Feature.OrderedField));
                return call.toJSONString();
            }
            return a.text;
        }
        if (prompt.contains("Action_input")) {
            // the JSON form: {"Thought", "Action", "Action_input"} or {"Thought", "Final_answer"}
            JSONObject step = new JSONObject(true);
            step.put("Thought", a.thought);
            if (a.isToolCall()) {
                step.put("Action", a.toolName);
                step.put("Action_input", JSON.parseObject(a.toolArgs, Feature.OrderedField));
            } else {
                step.put("Final_answer", a.text);
            }
            return "```json\n" + JSON.toJSONString(step) + "\n```";
        }
        if (a.isToolCall()) {
            return "Thought: " + a.thought + "\nAction: " + a.toolName + "\nAction Input: " + a.toolArgs;
        }
        return "Thought: " + a.thought + "\nFinal Answer: " + a.text;
    }

    private static String systemText(JSONObject body) {
        StringBuilder sb = new StringBuilder();
        for (Msg m : messages(body)) {
            if ("system".equals(m.role)) {
                sb.append(m.content).append('\n');
            }
        }
        return sb.toString();
    }

    /** Tool calls go out as vendor calls only where the request offered tools/functions (not ReAct text). */
    private static boolean vendorToolCall(JSONObject body, Answer a) {
        return a.isToolCall() && !offeredTools(body).isEmpty() && !(systemText(body).contains("Action_input") || systemText(body).contains("Action Input"));
    }

    // ---- reply shapes ----

    /** The whole (non-stream) reply body. */
    static String whole(String shape, String llm, String id, JSONObject body, Answer a) {
        String text = answerText(body, a);
        boolean call = vendorToolCall(body, a);
        int promptTokens = promptTokens(body);
        int answerTokens = TextVectors.tokenCount(text);
        switch (shape) {
            case XUNFEI:
                return text;
            case KINGDEE: {
                JSONObject r = new JSONObject(true);
                r.put("results", new JSONArray(singleton(text)));
                return r.toJSONString();
            }
            case TENCENT: {
                JSONObject msg = new JSONObject(true);
                msg.put("Role", "assistant");
                msg.put("Content", text);
                JSONObject choice = new JSONObject(true);
                choice.put("Index", 0);
                choice.put("Message", msg);
                choice.put("FinishReason", "stop");
                JSONObject usage = new JSONObject(true);
                usage.put("PromptTokens", promptTokens);
                usage.put("CompletionTokens", answerTokens);
                usage.put("TotalTokens", promptTokens + answerTokens);
                JSONObject resp = new JSONObject(true);
                resp.put("RequestId", id);
                resp.put("Choices", new JSONArray(singleton(choice)));
                resp.put("Usage", usage);
                JSONObject r = new JSONObject(true);
                r.put("Response", resp);
                return r.toJSONString();
            }
            case ERNIE: {
                JSONObject r = new JSONObject(true);
                r.put("id", "as-" + id);
                r.put("object", "chat.completion");
                r.put("created", System.currentTimeMillis() / 1000);
                r.put("result", call ? "" : text);
                r.put("is_end", true);
                if (call) {
                    r.put("function_call", ernieCall(a));
                }
                r.put("usage", openAiUsage(promptTokens, answerTokens));
                return r.toJSONString();
            }
            case CLAUDE2: {
                JSONObject r = new JSONObject(true);
                r.put("completion", text);
                r.put("stop_reason", "stop_sequence");
                return r.toJSONString();
            }
            case CLAUDE3: {
                JSONObject part = new JSONObject(true);
                part.put("type", "text");
                part.put("text", text);
                JSONObject usage = new JSONObject(true);
                usage.put("input_tokens", promptTokens);
                usage.put("output_tokens", answerTokens);
                JSONObject r = new JSONObject(true);
                r.put("id", "msg_" + id);
                r.put("type", "message");
                r.put("role", "assistant");
                r.put("content", new JSONArray(singleton(part)));
                r.put("stop_reason", "end_turn");
                r.put("usage", usage);
                return r.toJSONString();
            }
            case XMIND: {
                JSONObject r = new JSONObject(true);
                r.put("completion", openAiWhole(llm, id, text, null, false, promptTokens, answerTokens));
                return r.toJSONString();
            }
            default:
                return openAiWhole(llm, id, text, call ? a : null, isReasoner(llm), promptTokens, answerTokens).toJSONString();
        }
    }

    /** The stream lines of the reply, without the closing "data: [DONE]" the gateway adds. */
    static List<String> stream(String shape, String llm, String id, JSONObject body, Answer a) {
        String text = answerText(body, a);
        boolean call = vendorToolCall(body, a);
        List<String> pieces = pieces(text);
        List<String> lines = new ArrayList<>();
        switch (shape) {
            case XUNFEI:
                lines.addAll(pieces);
                break;
            case TENCENT:
                for (String p : pieces) {
                    lines.add("data: " + tencentChunk(id, p, ""));
                }
                lines.add("data: " + tencentChunk(id, "", "stop"));
                break;
            case ERNIE:
                if (call) {
                    JSONObject r = ernieChunk(id, 0, "", true);
                    r.put("function_call", ernieCall(a));
                    lines.add("data: " + r.toJSONString());
                    break;
                }
                for (int i = 0; i < pieces.size(); i++) {
                    lines.add("data: " + ernieChunk(id, i, pieces.get(i), i == pieces.size() - 1).toJSONString());
                }
                break;
            case CLAUDE2:
                // Bedrock's Claude 2 stream ends with a chunk whose stop_reason is set, such as
                // "stop_sequence". Here every chunk carries stop_reason null, so no chunk marks
                // the end of the answer.
                for (String p : pieces) {
                    JSONObject ev = new JSONObject(true);
                    ev.put("completion", p);
                    ev.put("stop_reason", null);
                    lines.add(bytesLine(ev));
                }
                break;
            // The Anthropic Messages stream on Bedrock also sends content_block_start before the
            // deltas and content_block_stop after them, then a message_delta with the stop reason
            // and output usage before message_stop. Its message_start message also carries type,
            // model, an empty content list and usage. This stub sends only message_start with id
            // and role, the text deltas and message_stop.
            case CLAUDE3: {
                JSONObject start = new JSONObject(true);
                start.put("type", "message_start");
                JSONObject message = new JSONObject(true);
                message.put("id", "msg_" + id);
                message.put("role", "assistant");
                start.put("message", message);
                lines.add(bytesLine(start));
                for (String p : pieces) {
                    JSONObject delta = new JSONObject(true);
                    delta.put("type", "text_delta");
                    delta.put("text", p);
                    JSONObject ev = new JSONObject(true);
                    ev.put("type", "content_block_delta");
                    ev.put("index", 0);
                    ev.put("delta", delta);
                    lines.add(bytesLine(ev));
                }
                JSONObject stop = new JSONObject(true);
                stop.put("type", "message_stop");
                lines.add(bytesLine(stop));
                break;
            }
            case XMIND:
                for (String p : pieces) {
                    JSONObject r = new JSONObject(true);
                    r.put("completion", openAiChunk(llm, id, delta("content", p), null));
                    lines.add("data: " + r.toJSONString());
                }
                break;
            default: {
                // OpenAI-like (also the Kingdee stream): role chunk, content (or tool call) chunks, finish chunk
                JSONObject first = delta("role", "assistant");
                if (isReasoner(llm)) {
                    first.put("reasoning_content", "");
                } else {
                    first.put("content", "");
                }
                lines.add("data: " + openAiChunk(llm, id, first, null));
                if (call) {
                    JSONObject fn = new JSONObject(true);
                    fn.put("name", a.toolName);
                    fn.put("arguments", "");
                    lines.add("data: " + openAiChunk(llm, id, delta("tool_calls", toolCalls(a.toolId, fn)), null));
                    JSONObject fnArgs = new JSONObject(true);
                    fnArgs.put("arguments", a.toolArgs);
                    lines.add("data: " + openAiChunk(llm, id, delta("tool_calls", toolCalls(null, fnArgs)), null));
                    lines.add("data: " + openAiChunk(llm, id, new JSONObject(), "tool_calls"));
                    break;
                }
                for (String p : pieces) {
                    lines.add("data: " + openAiChunk(llm, id, delta("content", p), null));
                }
                lines.add("data: " + openAiChunk(llm, id, new JSONObject(), "stop"));
            }
        }
        return lines;
    }

    private static boolean isReasoner(String llm) {
        return llm != null && llm.toUpperCase().contains("R1");
    }

    private static int promptTokens(JSONObject body) {
        int n = 0;
        for (Msg m : messages(body)) {
            n += TextVectors.tokenCount(m.content);
        }
        return n;
    }

    /** The text cut into pieces of a few characters (whole code points). */
    static List<String> pieces(String text) {
        List<String> out = new ArrayList<>();
        int[] cps = text.codePoints().toArray();
        for (int i = 0; i < cps.length; i += PIECE) {
            out.add(new String(cps, i, Math.min(PIECE, cps.length - i)));
        }
        if (out.isEmpty()) {
            out.add("");
        }
        return out;
    }

    private static List<Object> singleton(Object o) {
        List<Object> l = new ArrayList<>(1);
        l.add(o);
        return l;
    }

    private static JSONObject delta(String key, Object value) {
        JSONObject d = new JSONObject(true);
        d.put(key, value);
        return d;
    }

    private static JSONObject openAiUsage(int promptTokens, int answerTokens) {
        JSONObject usage = new JSONObject(true);
        usage.put("prompt_tokens", promptTokens);
        usage.put("completion_tokens", answerTokens);
        usage.put("total_tokens", promptTokens + answerTokens);
        return usage;
    }

    private static JSONObject openAiWhole(String llm, String id, String text, Answer call, boolean reasoner, int promptTokens, int answerTokens) {
        JSONObject message = new JSONObject(true);
        message.put("role", "assistant");
        if (call != null) {
            JSONObject fn = new JSONObject(true);
            fn.put("name", call.toolName);
            fn.put("arguments", call.toolArgs);
            message.put("content", null);
            message.put("tool_calls", toolCalls(call.toolId, fn));
        } else {
            if (reasoner) {
                message.put("reasoning_content", "");
            }
            message.put("content", text);
        }
        JSONObject choice = new JSONObject(true);
        choice.put("index", 0);
        choice.put("message", message);
        choice.put("finish_reason", call != null ? "tool_calls" : "stop");
        JSONObject r = new JSONObject(true);
        r.put("id", "chatcmpl-" + id);
        r.put("object", "chat.completion");
        r.put("created", System.currentTimeMillis() / 1000);
        r.put("model", llm);
        r.put("choices", new JSONArray(singleton(choice)));
        r.put("usage", openAiUsage(promptTokens, answerTokens));
        return r;
    }

    private static JSONArray toolCalls(String callId, JSONObject function) {
        JSONObject tc = new JSONObject(true);
        tc.put("index", 0);
        if (callId != null) {
            tc.put("id", callId);
            tc.put("type", "function");
        }
        tc.put("function", function);
        return new JSONArray(singleton(tc));
    }

    private static String openAiChunk(String llm, String id, JSONObject delta, String finishReason) {
        JSONObject choice = new JSONObject(true);
        choice.put("index", 0);
        choice.put("delta", delta);
        choice.put("finish_reason", finishReason);
        JSONObject r = new JSONObject(true);
        r.put("id", "chatcmpl-" + id);
        r.put("object", "chat.completion.chunk");
        r.put("created", System.currentTimeMillis() / 1000);
        r.put("model", llm);
        r.put("choices", new JSONArray(singleton(choice)));
        return r.toJSONString();
    }

    private static String tencentChunk(String id, String piece, String finishReason) {
        JSONObject d = new JSONObject(true);
        d.put("Role", "assistant");
        d.put("Content", piece);
        JSONObject choice = new JSONObject(true);
        choice.put("Delta", d);
        choice.put("FinishReason", finishReason);
        JSONObject r = new JSONObject(true);
        r.put("Id", id);
        r.put("Choices", new JSONArray(singleton(choice)));
        return r.toJSONString();
    }

    private static JSONObject ernieChunk(String id, int sentence, String piece, boolean end) {
        JSONObject r = new JSONObject(true);
        r.put("id", "as-" + id);
        r.put("object", "chat.completion");
        r.put("sentence_id", sentence);
        r.put("result", piece);
        r.put("is_end", end);
        return r;
    }

    private static JSONObject ernieCall(Answer a) {
        JSONObject fc = new JSONObject(true);
        fc.put("name", a.toolName);
        fc.put("arguments", a.toolArgs);
        fc.put("thoughts", a.thought);
        return fc;
    }

    /** A Bedrock stream event: {"bytes": base64 of the event JSON}. */
    private static String bytesLine(JSONObject event) {
        JSONObject r = new JSONObject(true);
        r.put("bytes", Base64.getEncoder().encodeToString(event.toJSONString().getBytes(StandardCharsets.UTF_8)));
        return r.toJSONString();
    }
}
