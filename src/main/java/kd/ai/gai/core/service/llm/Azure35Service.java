/*
 * Builds OpenAI-style chat requests and reads their replies. buildPrompt takes the sampling
 * settings from buildParam and fills the ordered message list through addHistoryMessage. It
 * records the input token estimate and turns the "function" variable into a tools array. getResult
 * reads either one stream chunk or a whole reply and returns its text, or the JSON of a
 * non-streamed tool call. getTokenCount serves both the history trimming and the token estimate,
 * so they count with the same tokenizer.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.AzureLlmParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.TokenUtil;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * OpenAI-compatible chat completions (Azure GPT and the providers with the same request and reply
 * shape): builds the messages body and reads the reply, streamed ("data: {...}" chunks with
 * choices[0].delta, ending with "data: [DONE]") or whole (choices[0].message).
 */
public class Azure35Service extends LlmService<AzureLlmParam> {
    private static final Log logger = LogFactory.getLog(Azure35Service.class);

    /** Input of the form functioncall&amp;name&amp;content: a tool result for the function-call planner. */
    private static final String FUNCTION_CALL_PREFIX = "functioncall";

    public Azure35Service(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        List<UserHistoryMessage> history = promptBuildParam.getHistory();
        List<Chunk> chunkList = promptBuildParam.getChunkList();
        Map<String, String> variableMap = promptBuildParam.getVariableMap();
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());

        AzureLlmParam azureLlmParam = buildParam(promptBuildParam.getLlmStyle(), promptBuildParam.getCustomParamJson());
        azureLlmParam.setStream(promptBuildParam.isStream());
        azureLlmParam.setUser(promptBuildParam.getUser());

        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);
        // Passing true lets a function-call input in this request be split into a function name
        // and content.
        int tokenCount = addHistoryMessage(promptBuildParam.getReference(), promptBuildParam.getSystemPromptTemplate(), variableMap,
                history, chunkList, promptBuildParam.getUserInput(), list, true);
        azureLlmParam.setInPutToken(tokenCount);
        azureLlmParam.setMessages(list);

        // tools offered through the "function" variable: [{name, description, parameters}, ...]
        String functions = variableMap == null ? null : variableMap.get("function");
        if (StringUtils.isNotEmpty(functions)) {
            JSONArray tools = new JSONArray();
            JSONArray array = JSONArray.parseArray(functions);
            for (int i = 0; i < array.size(); i++) {
                JSONObject tool = new JSONObject();
                tool.put("type", "function");
                tool.put("function", array.getJSONObject(i));
                tools.add(tool);
            }
            azureLlmParam.setTools(tools);
        }
        return azureLlmParam;
    }

    /**
     * Sampling settings: the prompt's custom parameter JSON when given, else the style's preset.
     */
    public AzureLlmParam buildParam(LlmStyle llmStyle, String paramJson) {
        // A null style falls back to BALANCE.
        return new AzureLlmParam(llmStyle == null ? LlmStyle.BALANCE : llmStyle, paramJson);
    }

    /**
     * Fills list, in the order sent, with the system message (the template with its variables,
     * plus the knowledge context as getContext builds it), the history and the user input, and
     * returns the estimated input tokens. History is taken newest first while the roles alternate
     * and the input stays within the limit; older turns are dropped. With parseFunctionCall, an
     * input (or a history entry of function-call input) "functioncall&amp;name&amp;content" is sent as a
     * user message named after the function.
     */
    public int addHistoryMessage(Boolean reference, String systemPromptTemplate, Map<String, String> variableMap,
                                 List<UserHistoryMessage> history, List<Chunk> chunkList, String userInput,
                                 List<MessageItem4AzureBaiduTencentXf> list, boolean parseFunctionCall) {
        // A null map or input becomes empty, so the filling, counting and splitting below never
        // see null.
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        if (userInput == null) {
            userInput = "";
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        // getContext is given the tokens already used by the input and the filled system text.
        String context = getContext(reference, systemContent, chunkList, getTokenCount(userInput) + getTokenCount(systemContent));
        // With reference null, the context is appended to the system text. Otherwise what
        // getContext returns replaces the system text entirely.
        systemContent = reference == null ? systemContent + context : context;

        // The budget is in characters, not tokens. Going over it here only logs, but the same
        // running total later decides how much history fits.
        int total = userInput.length() + systemContent.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        // Only the system text, the input and the history messages that are kept add to this
        // estimate.
        int tokenCount = getTokenCount(systemContent) + getTokenCount(userInput);

        // collected newest first, reversed at the end
        List<MessageItem4AzureBaiduTencentXf> reversed = new ArrayList<>(16);
        // The current input goes in first, so after the final reverse it is the last message.
        reversed.add(userMessage(userInput, parseFunctionCall));
        if (history != null && !history.isEmpty()) {
            List<UserHistoryMessage> newestFirst = new ArrayList<>(history);
            Collections.reverse(newestFirst);
            for (UserHistoryMessage item : newestFirst) {
                // lastRole is the role of the message that follows the candidate in time, and a
                // repeated role stops the walk. Example: for history [u1, a1, a2], a2 is kept and
                // a1 then stops the walk. Trimming then removes a2, so only the input remains.
                LlmRole lastRole = reversed.get(reversed.size() - 1).getRole();
                MessageItem4AzureBaiduTencentXf message;
                // Each entry yields one message, preferring assistant text, then user text, then
                // function-call text. An empty entry is skipped without ending the walk.
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    message = new MessageItem4AzureBaiduTencentXf();
                    message.setRole(LlmRole.assistant);
                    message.setContent(item.getAssistant());
                } else if (StringUtils.isNotEmpty(item.getUser())) {
                    // Plain user text is never split as a function call.
                    message = userMessage(item.getUser(), false);
                } else if (StringUtils.isNotEmpty(item.getFunctionCall())) {
                    message = userMessage(item.getFunctionCall(), parseFunctionCall);
                } else {
                    continue;
                }
                if (message.getRole() == lastRole) {
                    break;
                }
                total += message.getContent().length();
                // Once a message would push the character total past the limit, the walk stops,
                // and every older turn is dropped even if it is short.
                if (total > getInputLimit()) {
                    break;
                }
                tokenCount += getTokenCount(message.getContent());
                reversed.add(message);
            }
            // the oldest message kept must be a user turn
            while (reversed.size() > 1 && reversed.get(reversed.size() - 1).getRole() != LlmRole.user) {
                MessageItem4AzureBaiduTencentXf dropped = reversed.remove(reversed.size() - 1);
                tokenCount -= getTokenCount(dropped.getContent());
            }
        }
        // The system message is added only when there is text. It is added last here, so it ends
        // up first after the reverse.
        if (StringUtils.isNotEmpty(systemContent)) {
            MessageItem4AzureBaiduTencentXf system = new MessageItem4AzureBaiduTencentXf();
            system.setRole(LlmRole.system);
            system.setContent(systemContent);
            reversed.add(system);
        }
        Collections.reverse(reversed);
        // Messages are appended, so anything already in list stays ahead of them.
        list.addAll(reversed);
        return tokenCount;
    }

    private static MessageItem4AzureBaiduTencentXf userMessage(String text, boolean parseFunctionCall) {
        MessageItem4AzureBaiduTencentXf message = new MessageItem4AzureBaiduTencentXf();
        message.setRole(LlmRole.user);
        // A limit of 3 keeps later '&' characters inside the content. For example,
        // "functioncall&search&a&b" gives the name "search" and the content "a&b".
        String[] parts = text.split("&", 3);
        // Without parsing, without the prefix, or with fewer than three parts, the whole text,
        // prefix included, is sent as the content.
        if (parseFunctionCall && text.startsWith(FUNCTION_CALL_PREFIX) && parts.length == 3) {
            message.setName(parts[1]);
            message.setContent(parts[2]);
        } else {
            message.setContent(text);
        }
        return message;
    }

    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        ModelResult modelResult = new ModelResult();
        if (stream) {
            // An empty stream line gives empty content instead of an error.
            if (StringUtils.isEmpty(result)) {
                modelResult.setContent("");
                return modelResult;
            }
            // "data: {...}" with or without the space; "data: [DONE]" has no '{' and stays whole
            result = result.startsWith("data:") && result.indexOf('{') >= 0 ? result.substring(result.indexOf('{')) : result;
            if (StringUtils.containsIgnoreCase(result, "[DONE]") && result.indexOf('{') < 0) {
                // end of the stream: no content
                return modelResult;
            }
            // A chunk that only reports prompt filtering, or that has an empty choices array,
            // gives empty content instead of an error.
            if (JSONPath.contains(result, "$.prompt_filter_results")
                    || (JSONPath.contains(result, "$.choices") && ((Integer) JSONPath.read(result, "$.choices.size()", int.class)) == 0)) {
                modelResult.setContent("");
                return modelResult;
            }
            if (JSONPath.contains(result, "$.choices[0].delta")) {
                // A delta without content, such as one that only carries the role, gives "".
                String msg = JSONPath.read(result, "$.choices[0].delta.content", String.class);
                modelResult.setContent(msg == null ? "" : msg);
                return modelResult;
            }
            // Any other stream chunk shape is an error that carries the raw text.
            throw new KDBizException(getLlm().getNumber() + "返回结果不正确:" + result);
        }
        // In a whole reply, an empty body is an error, not empty content.
        if (StringUtils.isEmpty(result)) {
            throw new KDBizException(getLlm().getNumber() + "返回结果不正确:" + result);
        }
        // a tool call is handed on as its JSON ({id, type, function:{name, arguments}})
        if (JSONPath.contains(result, "$.choices[0].message.tool_calls[0]")) {
            // Only the first tool call is read, so further calls in the same reply are not
            // returned.
            String call = JSONPath.read(result, "$.choices[0].message.tool_calls[0]", String.class);
            modelResult.setContent(call == null ? "" : call);
            return modelResult;
        }
        // A whole reply with neither a tool call nor message content is an error that carries the
        // raw text.
        if (!JSONPath.contains(result, "$.choices[0].message.content")) {
            throw new KDBizException(getLlm().getNumber() + "返回结果不正确:" + result);
        }
        modelResult.setContent(JSONPath.read(result, "$.choices[0].message.content", String.class));
        return modelResult;
    }

    @Override
    public int getTokenCount(String text) {
        // Null or empty text counts as 0 tokens without calling the tokenizer.
        return StringUtils.isEmpty(text) ? 0 : TokenUtil.c100Tokenizer.countTokens(text);
    }

    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        // The defaults come from a fresh AzureLlmParam, not from any prompt's custom JSON.
        return new AzureLlmParam().getDefaultTypeParam(llmStyle);
    }
}
