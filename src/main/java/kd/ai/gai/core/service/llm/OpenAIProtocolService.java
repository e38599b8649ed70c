/*
 * Builds OpenAI-style chat requests for the configured model and parses its replies. buildPrompt
 * fills the system template and gathers retrieved context. It then assembles messages
 * newest-first: the user input, alternating history going backwards, the context and finally the
 * system prompt. Reversing that list puts the system prompt first, and tool definitions from the
 * "function" variable are attached as function tools. getResult turns either one streamed line or
 * a whole response body into ModelResult content, encoding tool calls as '&'-separated markers.
 * Size is policed by character count against the inherited input limit, while token counts are
 * accumulated separately and stored on the request.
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
import kd.ai.gai.core.domain.llm.OpenAIProtocolLLMParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 *
 * <p>
 * 构建LLMParam参数
 * <p>
 * 解析LLM返回内容
 *
 */
public class OpenAIProtocolService extends LlmService<OpenAIProtocolLLMParam> {

    private Log logger = LogFactory.getLog(OpenAIProtocolService.class);

    public OpenAIProtocolService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        promptBuildParam.getUser();
        boolean stream = promptBuildParam.isStream();
        Boolean reference = promptBuildParam.getReference();
        String systemPromptTemplate = promptBuildParam.getSystemPromptTemplate();
        Map<String, String> variableMap = promptBuildParam.getVariableMap();
        List<UserHistoryMessage> history = promptBuildParam.getHistory();
        List<Chunk> chunkList = promptBuildParam.getChunkList();
        String userInput = promptBuildParam.getUserInput();
        String customParamJson = promptBuildParam.getCustomParamJson();

        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());

        // Replacing a null map with an empty one keeps the later variableMap.get("function") from
        // throwing.
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }

        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        // Holds a JSON array of tool definitions as text; it is wrapped into the request's tools
        // at the end of the method.
        String tools = variableMap.get("function");
        OpenAIProtocolLLMParam openAIProtocolLLMParam = new OpenAIProtocolLLMParam(promptBuildParam.getLlmStyle(), this.getLlm(), customParamJson);
        openAIProtocolLLMParam.setStream(stream);
        int tokenCount = 0;
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);
        // The last argument is the token count already taken by the user input plus the filled
        // system prompt.
        String context = getContext(reference, systemContent, chunkList, getTokenCount(userInput) + getTokenCount(systemContent));
        // Context tokens are counted here even though the context message itself is only added
        // below when reference is null.
        tokenCount = getTokenCount(systemContent) + getTokenCount(context);
        // This running total counts characters, not tokens, and is shared with the history loop.
        // Example: 100 input + 500 system + 1000 context = 1600 against a limit of 2000; a
        // 500-character history reply would make it 2100 and end the loop.
        int total = userInput.length() + systemContent.length() + context.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }

        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        // 输入格式为 functioncall&函数名&内容 时，带上函数名
        String name = null;
        // Input with fewer than two '&' separators is sent as plain user content. Everything after
        // the second '&' is sent as content.
        String[] parts = userInput.split("&", 3);
        // Example: "functioncall&getWeather&Beijing" sends content "Beijing" with name
        // "getWeather". Input that does not start with "functioncall" is sent whole, even if it
        // contains '&'.
        if (userInput.startsWith("functioncall") && parts.length == 3) {
            name = parts[1];
            userInput = parts[2];
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
            messageItem4AzureBaiduTencentXf.setName(name);

        } else {
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        }
        messageItem4AzureBaiduTencentXf.setContent(userInput);
        tokenCount += getTokenCount(userInput);
        list.add(messageItem4AzureBaiduTencentXf);


        // 逆序处理历史对话
        if (history != null && !history.isEmpty()) {
            // Reverses the list returned by getHistory in place, so iteration starts at its last
            // entry and walks backwards from the current input.
            Collections.reverse(history);
            for (UserHistoryMessage item : history) {
                // Messages must alternate roles. Because the list starts with the user input, the
                // first history item accepted must carry assistant text. Two same-role items in a
                // row end the loop, as does exceeding the input limit.
                MessageItem4AzureBaiduTencentXf lastItem = list.get(list.size() - 1);
                LlmRole lastRole = lastItem.getRole();

                // An item with assistant text contributes only that text; otherwise its user text
                // is used.
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    if (LlmRole.assistant == lastRole) {
                        break;
                    }

                    // The length is added before the check, so a rejected message stays counted;
                    // this is harmless because the loop ends at once.
                    total += item.getAssistant().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    tokenCount += getTokenCount(item.getAssistant());

                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.assistant);
                    messageItem4AzureBaiduTencentXf.setContent(item.getAssistant());
                    list.add(messageItem4AzureBaiduTencentXf);
                } else {
                    if (LlmRole.user == lastRole) {
                        break;
                    }

                    total += item.getUser().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    tokenCount += getTokenCount(item.getUser());

                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
                    messageItem4AzureBaiduTencentXf.setContent(item.getUser());
                    list.add(messageItem4AzureBaiduTencentXf);
                }
            }
        }


        // The context is added after the history, so once the list is reversed it sits right after
        // the system prompt and before the oldest history.
        if (reference == null) {
            if (!StringUtils.isEmpty(context)) {
                messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
                messageItem4AzureBaiduTencentXf.setContent(context);
                list.add(messageItem4AzureBaiduTencentXf);
            }
        }
        // The system prompt is added last so the reversal makes it the first message. Example
        // final order: system, context, older user, assistant, current input.
        messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
        messageItem4AzureBaiduTencentXf.setContent(systemContent);
        list.add(messageItem4AzureBaiduTencentXf);
        Collections.reverse(list);

        openAIProtocolLLMParam.setInPutToken(tokenCount);
        openAIProtocolLLMParam.setMessages(list);
        JSONArray function = new JSONArray();
        // Each tool object becomes {"type":"function","function":tool}; tools are only set when
        // the variable is non-empty.
        if (tools != null && tools.length() > 0) {
            JSONArray jsonArray = JSONArray.parseArray(tools);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject tool = jsonArray.getJSONObject(i);
                JSONObject toolFunction = new JSONObject();
                toolFunction.put("type", "function");
                toolFunction.put("function", tool);
                function.add(toolFunction);
            }
            openAIProtocolLLMParam.setTools(function);
        }
        return openAIProtocolLLMParam;
    }

    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        ModelResult modelResult = new ModelResult();
        if (stream) {
            if (StringUtils.isEmpty(result)) {
                modelResult.setContent("");
                return modelResult;
            }
            // Everything before the first '{' is cut away. "data: [DONE]" has no '{', so it passes
            // through unchanged and is caught by the [DONE] check below.
            result = result.startsWith("data:") ? (result.indexOf("{") != -1 ? result.substring(result.indexOf("{")) : result) : result;
            // Chunks carrying prompt_filter_results, or an empty choices array, produce empty
            // content rather than an error.
            if (JSONPath.contains(result, "$.prompt_filter_results")) {
                modelResult.setContent("");
                return modelResult;
            }
            if (JSONPath.contains(result, "$.choices")
                    && (Integer) JSONPath.read(result, "$.choices.size()", int.class) == 0) {
                modelResult.setContent("");
                return modelResult;
            }

            // A streamed tool call reaches the function-call planner as "function.name&<name>",
            // "function.arguments&<part>" and, on the tool_calls finish, "callStopTag&<reply id>".
            if (JSONPath.contains(result, "$.choices[0].delta.tool_calls[0].function")) {
                String name = JSONPath.read(result, "$.choices[0].delta.tool_calls[0].function.name", String.class);
                String args = JSONPath.read(result, "$.choices[0].delta.tool_calls[0].function.arguments", String.class);
                modelResult.setContent((StringUtils.isEmpty(name) ? "" : "function.name&" + name) + (StringUtils.isEmpty(args) ? "" : "function.arguments&" + args));
                return modelResult;
            }
            // A delta whose finish_reason is tool_calls closes the streamed call with the response
            // id.
            if (JSONPath.contains(result, "$.choices[0].delta") && "tool_calls".equals(JSONPath.read(result, "$.choices[0].finish_reason", String.class))) {
                modelResult.setContent("callStopTag&" + JSONPath.read(result, "$.id", String.class));
                return modelResult;
            }
            // An ordinary delta without content, such as a role-only first chunk, yields "".
            if (JSONPath.contains(result, "$.choices[0].delta")) {
                String msg = JSONPath.read(result, "$.choices[0].delta.content", String.class);
                modelResult.setContent(msg == null ? "" : msg);
                return modelResult;
            }
            // The end marker returns a result whose content was never set, unlike the "" returned
            // by the other no-op cases.
            if (StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return modelResult;
            }
            throw new KDBizException(this.getLlm().getNumber() + "返回结果不正确:" + result);
        }
        // Non-stream tool calls return only the first tool call, as JSON text. Any other body
        // lacking message content raises an error naming the model number.
        if (JSONPath.contains(result, "$.choices[0].message.tool_calls[0]")) {
            String msg = JSONPath.read(result, "$.choices[0].message.tool_calls[0]", String.class);
            modelResult.setContent(msg == null ? "" : msg);
            return modelResult;
        }

        if (!StringUtils.isEmpty(result) && JSONPath.contains(result, "$.choices[0].message.content")) {
            modelResult.setContent(JSONPath.read(result, "$.choices[0].message.content", String.class));
            return modelResult;
        }
        throw new KDBizException(this.getLlm().getNumber() + "返回结果不正确:" + result);
    }



    /**
     * Returns the default parameters for the given style from a freshly created request object.
     */
    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {

        OpenAIProtocolLLMParam openAIProtocolLLMParam=new OpenAIProtocolLLMParam();
        JSONObject resultJson=openAIProtocolLLMParam.getDefaultTypeParam(llmStyle);
        return resultJson;
        }



}
