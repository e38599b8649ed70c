/*
 * Builds a chat message list for a model served through Azure, in the choices and delta format,
 * and pulls text out of its streamed or whole responses. buildPrompt collects messages newest
 * first, namely the current user input, then alternating history turns under the input limit, then
 * the optional context and the system message, and reverses them so the system text leads and the
 * user input closes the list. It also records an input token estimate, counted with
 * TokenUtil.c100Tokenizer, on the returned AzureLlmParam.
 */
package kd.ai.gai.core.service.llm;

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
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class Azure3516Service extends LlmService<AzureLlmParam> {
    private static final Log logger = LogFactory.getLog(Azure3516Service.class);

    public Azure3516Service(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        String user = promptBuildParam.getUser();
        boolean stream = promptBuildParam.isStream();
        Boolean reference = promptBuildParam.getReference();
        String systemPromptTemplate = promptBuildParam.getSystemPromptTemplate();
        Map<String, String> variableMap = promptBuildParam.getVariableMap();
        List<UserHistoryMessage> history = promptBuildParam.getHistory();
        List<Chunk> chunkList = promptBuildParam.getChunkList();
        String userInput = promptBuildParam.getUserInput();
        String customParamJson = promptBuildParam.getCustomParamJson();
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());


        AzureLlmParam azureGptParam = new AzureLlmParam(promptBuildParam.getLlmStyle(), customParamJson);

        // The stream flag and the user value are copied onto the request parameter as well as the
        // messages.
        azureGptParam.setStream(stream);
        azureGptParam.setUser(user);
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(2 * 8);


        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);

        String context = getContext(reference, systemContent, chunkList, getTokenCount(userInput) + getTokenCount(systemContent));

        // With a null reference the filled system text stays as is and the context goes in its own
        // system message below; with either Boolean value the context replaces the system text.
        systemContent = reference == null ? systemContent : context;

        // The token estimate starts from the system text and context and grows with each message
        // added.
        int tokenCount = getTokenCount(systemContent) + getTokenCount(context);

        // The character total includes the context length; exceeding the limit is only logged here
        // but stops history collection below.
        int total = userInput.length() + systemContent.length() + context.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }

        // messages are collected newest first and reversed at the end
        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        messageItem4AzureBaiduTencentXf.setContent(userInput);
        tokenCount += getTokenCount(userInput);
        list.add(messageItem4AzureBaiduTencentXf);
        if(!(history == null || history.isEmpty())) {
            // Reverses the history list in place so the newest entry is handled first.
            Collections.reverse(history);

            for (UserHistoryMessage item: history) {
                // Each entry's role is compared with the last added message; since the list starts
                // with the current user input, the newest history entry must carry assistant text
                // or the loop stops at once, and any two same-role turns in a row end it.
                MessageItem4AzureBaiduTencentXf lastItem = list.get(list.size()-1);
                LlmRole lastRole = lastItem.getRole();
                // Assistant text takes precedence; an entry without it is treated as a user turn.
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    if (lastRole == LlmRole.assistant) {
                        break;
                    }
                    // The first turn that would push the character total past the limit ends the
                    // loop, so it and every older turn are dropped.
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
                    if (lastRole == LlmRole.user) {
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
        // This runs only when reference is null, the case where the context is sent as its own
        // system message.
        if(reference == null && !StringUtils.isEmpty(context)) {
            messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
            messageItem4AzureBaiduTencentXf.setContent(context);
            list.add(messageItem4AzureBaiduTencentXf);
        }

        // Added last so it is first after reversal. Example with null reference, context C, system
        // S and history U hi, A hello: collected as input, A hello, U hi, C, S, then sent as S, C,
        // U hi, A hello, input.
        messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
        messageItem4AzureBaiduTencentXf.setContent(systemContent);
        list.add(messageItem4AzureBaiduTencentXf);

        Collections.reverse(list);


        // The stored input token figure is the local getTokenCount estimate built up above.
        azureGptParam.setInPutToken(tokenCount);
        azureGptParam.setMessages(list);

        return azureGptParam;
    }

    /**
     * In streaming mode each call handles one server-sent line and returns only its text fragment.
     */
    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        ModelResult modelResult = new ModelResult();
        if(stream){
            // Empty stream lines yield empty content.
            if(StringUtils.isEmpty(result)) {
                modelResult.setContent("");
               return modelResult;
            }
            // Strips the six-character data: prefix of a server-sent line so the rest parses as
            // JSON.
            result = result.startsWith("data: ") ? result.substring(6) : result;

            // Chunks carrying prompt_filter_results and chunks with an empty choices array have no
            // text and yield an empty string.
            if(JSONPath.contains(result, "$.prompt_filter_results")) {
                modelResult.setContent("");
                return modelResult;
            }
            if(JSONPath.contains(result, "$.choices") && ((Integer) JSONPath.read(result, "$.choices.size()", int.class)).intValue() == 0) {
                modelResult.setContent("");
                return modelResult;
            }
            // A delta without content yields an empty string rather than null.
            if(JSONPath.contains(result, "$.choices[0].delta")){
                String msg = (String) JSONPath.read(result, "$.choices[0].delta.content", String.class);
                modelResult.setContent(msg == null ? "" : msg);
                return modelResult;
            }

            // Anything else must contain [DONE], in any case, which returns a result with content
            // left unset; other payloads raise KDBizException.
            if(kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result, "[DONE]")){
                return modelResult;
            }else {
                throw new KDBizException("azure3516返回结果不正确:" + result);
            }
        } else {
            // Without streaming only choices[0].message.content is read; its absence raises
            // KDBizException.
            if(!JSONPath.contains(result, "$.choices[0].message.content")){
                throw new KDBizException("azure35返回结果不正确:" + result);
            }
            modelResult.setContent((String) JSONPath.read(result, "$.choices[0].message.content",String.class));
            return modelResult;
        }
    }

    /**
     * The same tokenizer serves both the getContext budget and the stored input token estimate.
     */
    @Override
    public int getTokenCount(String text) {
        return TokenUtil.c100Tokenizer.countTokens(text);
    }

    /**
     * Returns the default parameter JSON for the given style from a newly built param object.
     */
    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        AzureLlmParam azureLlmParam = new AzureLlmParam();
        JSONObject resultJson = azureLlmParam.getDefaultTypeParam(llmStyle);
        return resultJson;
    }

}
