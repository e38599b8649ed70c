/*
 * Builds ERNIE chat requests and reads their replies. buildPrompt fills the system text the same
 * way the Azure service does. It then walks the history newest first within the character budget,
 * keeping roles alternating. Finally it puts the system text at the start as a user turn followed
 * by the fixed botEnsure reply. The "function" variable is passed on as a parsed array without
 * wrapping. getResult throws on error_code. Otherwise it returns the function_call JSON (prefixed
 * in a stream) or the result text. getTokenCount estimates from word and character counts instead
 * of a tokenizer.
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
import kd.ai.gai.core.domain.llm.BaiduLlmParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 百度ERNIE-Bot (ERNIE-Bot, Turbo, 4.0): the chat API without a system role. The system prompt is
 * sent as the first user turn and answered by a fixed assistant turn, then the history and the
 * user input follow, user and assistant strictly alternating. Replies: {"result": ...} or
 * {"function_call": ...}, streamed as "data: {...}" chunks of the same shape.
 */
public class BaiduErnieService extends LlmService<BaiduLlmParam> {
    private static final Log logger = LogFactory.getLog(BaiduErnieService.class);

    /**
     * The length of this fixed acknowledgement counts toward the character budget, but its tokens
     * are never added to the input estimate.
     */
    private final String botEnsure = ResManager.loadKDString("我会确保首先严格遵守以上提示。", "BaiduErnieService_0", "ai-gai-core", new Object[0]);

    public BaiduErnieService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        Boolean reference = promptBuildParam.getReference();
        Map<String, String> variableMap = promptBuildParam.getVariableMap();
        List<UserHistoryMessage> history = promptBuildParam.getHistory();
        List<Chunk> chunkList = promptBuildParam.getChunkList();
        String userInput = promptBuildParam.getUserInput() == null ? "" : promptBuildParam.getUserInput();
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());

        // A null style falls back to BALANCE.
        LlmStyle style = promptBuildParam.getLlmStyle() == null ? LlmStyle.BALANCE : promptBuildParam.getLlmStyle();
        BaiduLlmParam baiduLlmParam = new BaiduLlmParam(style, promptBuildParam.getCustomParamJson());
        baiduLlmParam.setStream(promptBuildParam.isStream());
        baiduLlmParam.setUser_id(promptBuildParam.getUser());

        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent = fillVariable(promptBuildParam.getSystemPromptTemplate(), chunkList, variableMap);
        String context = getContext(reference, systemContent, chunkList, getTokenCount(userInput) + getTokenCount(systemContent));
        // With reference null, the context is appended to the system text. Otherwise what
        // getContext returns replaces it.
        systemContent = reference == null ? systemContent + context : context;
        // Blank system text becomes "", so the isEmpty test below leaves out the system pair for
        // whitespace-only text.
        if (StringUtils.isBlank(systemContent)) {
            systemContent = "";
        }

        // botEnsure is counted even when no system pair is sent, which leaves a little less room
        // for history.
        int total = userInput.length() + systemContent.length() + botEnsure.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        int tokenCount = getTokenCount(systemContent) + getTokenCount(userInput);

        // newest first, reversed at the end
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);
        // The current input goes in first, so after the reverse it is the last message.
        list.add(message(LlmRole.user, userInput));
        if (history != null && !history.isEmpty()) {
            List<UserHistoryMessage> newestFirst = new ArrayList<>(history);
            Collections.reverse(newestFirst);
            for (UserHistoryMessage item : newestFirst) {
                // A candidate with the same role as the message after it stops the walk, which
                // keeps user and assistant turns strictly alternating.
                LlmRole lastRole = list.get(list.size() - 1).getRole();
                MessageItem4AzureBaiduTencentXf message;
                // Unlike the Azure service, an entry with only function-call text is skipped.
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    message = message(LlmRole.assistant, item.getAssistant());
                } else if (StringUtils.isNotEmpty(item.getUser())) {
                    message = message(LlmRole.user, item.getUser());
                } else {
                    continue;
                }
                if (message.getRole() == lastRole) {
                    break;
                }
                total += message.getContent().length();
                // The first message that would push the character total past the limit ends the
                // walk, and every older turn is dropped with it.
                if (total > getInputLimit()) {
                    break;
                }
                tokenCount += getTokenCount(message.getContent());
                list.add(message);
            }
            // the oldest history turn must be a user turn (the conversation alternates from a user turn)
            while (list.size() > 1 && list.get(list.size() - 1).getRole() != LlmRole.user) {
                tokenCount -= getTokenCount(list.remove(list.size() - 1).getContent());
            }
        }
        // Assistant is added before user because the list is still newest first. After the
        // reverse, the order is system text as a user turn, then botEnsure, then the history
        // starting with a user turn.
        if (!systemContent.isEmpty()) {
            list.add(message(LlmRole.assistant, botEnsure));
            list.add(message(LlmRole.user, systemContent));
        }
        Collections.reverse(list);
        baiduLlmParam.setMessages(list);
        baiduLlmParam.setInPutToken(tokenCount);

        // Unlike the Azure tools, the function list is sent exactly as parsed.
        String functions = variableMap.get("function");
        if (StringUtils.isNotEmpty(functions)) {
            baiduLlmParam.setFunctions(JSONArray.parseArray(functions));
        }
        return baiduLlmParam;
    }

    private static MessageItem4AzureBaiduTencentXf message(LlmRole role, String content) {
        MessageItem4AzureBaiduTencentXf item = new MessageItem4AzureBaiduTencentXf();
        item.setRole(role);
        item.setContent(content);
        return item;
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
            // A "data:" prefix is cut up to the first '{'. A line without '{' is kept whole for
            // the [DONE] check.
            result = result.startsWith("data:") && result.indexOf('{') >= 0 ? result.substring(result.indexOf('{')) : result;
            if (result.indexOf('{') < 0 && StringUtils.containsIgnoreCase(result, "[DONE]")) {
                // end of the stream: no content
                return modelResult;
            }
        } else if (StringUtils.isEmpty(result)) {
            throw new KDBizException(getLlm().getNumber() + "返回结果不正确:" + result);
        }
        // Both stream chunks and whole replies that carry error_code throw with that code and
        // error_msg.
        if (JSONPath.contains(result, "$.error_code")) {
            throw new KDBizException(getLlm().getNumber() + "返回错误(" + JSONPath.read(result, "$.error_code", String.class) + "):"
                    + JSONPath.read(result, "$.error_msg", String.class));
        }
        if (JSONPath.contains(result, "$.function_call")) {
            String call = JSONPath.read(result, "$.function_call", String.class);
            // In a stream, the call is prefixed: {"name":"f"} becomes
            // "function_call&{"name":"f"}". A whole reply returns the bare JSON.
            modelResult.setContent(call == null ? "" : (stream ? "function_call&" + call : call));
            return modelResult;
        }
        if (JSONPath.contains(result, "$.result")) {
            String msg = JSONPath.read(result, "$.result", String.class);
            modelResult.setContent(msg == null ? "" : msg);
            return modelResult;
        }
        // Anything with neither function_call nor result is an error that carries the raw text.
        throw new KDBizException(getLlm().getNumber() + "返回结果不正确:" + result);
    }

    @Override
    public int getTokenCount(String text) {
        if (text == null) {
            return 0;
        }
        // English words count 1.3 tokens each, rounded up over the total, and each Chinese
        // character counts 1. For example, 10 words and 5 Chinese characters give ceil(13.0) + 5 =
        // 18.
        return (int) Math.ceil(GaiUtils.countEnglishWords(text) * 1.3) + GaiUtils.countChineseCharacters(text);
    }

    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        // The defaults come from a fresh BaiduLlmParam, not from any prompt's custom JSON.
        return new BaiduLlmParam().getDefaultTypeParam(llmStyle);
    }
}
