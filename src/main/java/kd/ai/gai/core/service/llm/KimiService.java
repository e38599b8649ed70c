/*
 * Builds Kimi chat requests and parses replies that use a choices array. buildPrompt assembles the
 * messages newest-first: it starts from the user input, walks the history backwards under a
 * character budget, and then appends the system prompt and the optional context. It reverses the
 * list at the end, so the model receives the messages oldest-first. getResult turns one streamed
 * chunk or one full response body into a ModelResult. getTokenCount gives the estimate used both
 * for the context budget and for the reported input tokens.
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
import kd.ai.gai.core.domain.llm.KimiParam;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class KimiService extends LlmService<KimiParam> {

    private static final Log logger = LogFactory.getLog(KimiService.class);

    public KimiService(int inputLimit, LLM llm) {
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
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(),
                chunkList == null ? 0 : chunkList.size());
        // Style, model and custom JSON all go to the KimiParam constructor, so this class sets no
        // sampling values itself.
        KimiParam kimiParam = new KimiParam(promptBuildParam.getLlmStyle(), getLlm(), customParamJson);
        kimiParam.setStream(stream);
        int tokenCount = 0;
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);
        // fillVariable always receives a non-null map, even when the caller passed none.
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        String context = getContext(reference, systemContent, chunkList,getTokenCount(user) + getTokenCount(systemContent));
        // With reference null the context is sent as its own system message below; otherwise the
        // context replaces the prompt entirely.
        if (reference != null) {
            systemContent = context;
        }
        // The estimate starts from the system text and the context; the user input and each
        // accepted history message are added below.
        tokenCount = getTokenCount(systemContent) + getTokenCount(context);
        // total counts characters, not tokens. Here an overshoot is only logged, but the same
        // running total later cuts the history short. userInput must be non-null, or length()
        // throws.
        int total = userInput.length() + systemContent.length() + context.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        messageItem4AzureBaiduTencentXf.setContent(userInput);
        tokenCount += getTokenCount(userInput);
        list.add(messageItem4AzureBaiduTencentXf);
        if(history != null && !history.isEmpty()) {
            // Reverses the caller's history list in place, so the walk starts at the most recent
            // entry; the caller sees the reversed order afterwards.
            Collections.reverse(history);
            // Each entry is read as one side only: non-empty assistant text makes it an assistant
            // message, otherwise its user text is used, and that text must be non-null. The walk
            // stops at the first entry whose role repeats the previous message's role, or whose
            // text would push total past the limit. Example: U1,A1,U2,A2 reversed is A2,U2,A1,U1,
            // which alternates after the user input, so all four are kept; a newest user entry U3
            // would stop the walk at once.
            for(UserHistoryMessage item:history) {
                MessageItem4AzureBaiduTencentXf lastItem = list.get(list.size() - 1);
                LlmRole lastRole = lastItem.getRole();
                if(StringUtils.isNotEmpty(item.getAssistant())) {
                    if(lastRole == LlmRole.assistant)break;
                    total = total + item.getAssistant().length();
                    if(total > getInputLimit()) {
                        break;
                    }
                    tokenCount += getTokenCount(item.getAssistant());
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.assistant);
                    messageItem4AzureBaiduTencentXf.setContent(item.getAssistant());
                    list.add(messageItem4AzureBaiduTencentXf);
                }else {
                    if(lastRole == LlmRole.user)break;
                    total = total + item.getUser().length();
                    if(total > getInputLimit()) {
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
        // The system prompt is added after the history, so after the reversal it comes before
        // every history message.
        messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
        messageItem4AzureBaiduTencentXf.setContent(systemContent);
        list.add(messageItem4AzureBaiduTencentXf);
        // When reference is null and the context is non-empty, the context becomes a separate
        // system message. After the reversal the order is: context, system prompt, history oldest
        // to newest, user input.
        if (reference == null && !StringUtils.isEmpty(context)) {
            messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);

            messageItem4AzureBaiduTencentXf.setContent(context);
            list.add(messageItem4AzureBaiduTencentXf);
        }
        Collections.reverse(list);
        kimiParam.setInPutToken(tokenCount);
        kimiParam.setMessages(list);
        return kimiParam;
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
            // Removes the six-character "data: " prefix before the path checks. A chunk with
            // prompt_filter_results or an empty choices array yields empty content, and a delta
            // without content yields an empty string.
            result = result.startsWith("data: ")?result.substring(6):result;
            if (JSONPath.contains(result, "$.prompt_filter_results")) {
                modelResult.setContent("");
                return modelResult;
            }
            if (JSONPath.contains(result, "$.choices")) {
                int size = JSONPath.read(result, "$.choices.size()", int.class);
                if (size == 0) {
                    modelResult.setContent("");
                    return modelResult;
                }
            }
            if (JSONPath.contains(result, "$.choices[0].delta")) {
                String msg = JSONPath.read(result, "$.choices[0].delta.content", String.class);
                msg = msg == null?"":msg;
                modelResult.setContent(msg);
                return modelResult;
            }
            // A [DONE] marker returns a result whose content was never set, unlike the empty
            // strings above; any other unrecognized chunk throws.
            if (StringUtils.containsIgnoreCase(result,"[DONE]")) {
                return modelResult;
            } else {
                throw new KDBizException(getLlm() + "返回结果不正确:" + result);
            }
        } else {
            if (StringUtils.isEmpty(result)) {
                throw new KDBizException(getLlm() + "返回结果不正确:" + result);
            } else {
                if (JSONPath.contains(result, "$.choices[0].message.content")) {
                    modelResult.setContent(JSONPath.read(result, "$.choices[0].message.content", String.class));
                    return modelResult;
                } else {
                    throw new KDBizException(getLlm() + "返回结果不正确:" + result);
                }
            }
        }
    }



    @Override
    public int getTokenCount(String text) {
        // Example: 3 English words and 4 Chinese characters give ceil(3.9) + 4 = 8.
        return (int) Math.ceil(GaiUtils.countEnglishWords(text) * 1.3) + GaiUtils.countChineseCharacters(text);
    }

    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        KimiParam kimiParam = new KimiParam();
        JSONObject resultJson = kimiParam.getDefaultTypeParam(llmStyle);
        return resultJson;
    }

}
