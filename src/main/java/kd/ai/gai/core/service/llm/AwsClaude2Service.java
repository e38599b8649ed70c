/*
 * Builds a single text prompt in the Human/Assistant turn format for Claude 2 on AWS and extracts
 * the completion from its replies. buildPrompt gathers prompt parts newest first: the current
 * input with an open Assistant turn, then alternating history under the input limit, and finally
 * reverses and concatenates them, with the system content placed at the start of the current Human
 * turn. getResult reads the completion field either from a whole body or from base64-encoded
 * stream events.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.AwsClaude2Param;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class AwsClaude2Service extends LlmService<AwsClaude2Param> {
    private static final Log logger = LogFactory.getLog(AwsClaude2Service.class);
    /**
     * Turn prefixes; every prompt part begins with one of them, and the history and system steps
     * test these prefixes to tell an entry's role.
     */
    private static final String humanPre = "\n\nHuman:";
    private static final String assistantPre = "\n\nAssistant:";

    public AwsClaude2Service(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        Boolean reference = promptBuildParam.getReference();
        String systemPromptTemplate = promptBuildParam.getSystemPromptTemplate();
        Map<String, String> variableMap = promptBuildParam.getVariableMap();
        List<UserHistoryMessage> history = promptBuildParam.getHistory();
        List<Chunk> chunkList = promptBuildParam.getChunkList();
        String userInput = promptBuildParam.getUserInput();
        String customParamJson = promptBuildParam.getCustomParamJson();
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());

        AwsClaude2Param awsClaude2Param = new AwsClaude2Param(promptBuildParam.getLlmStyle(), customParamJson);
        List<String> promptList = new ArrayList<>();
        int tokenCount = 0;

        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);

        String context = getContext(reference, systemContent, chunkList, getTokenCount(userInput) + getTokenCount(systemContent));

        // Without a reference flag the context is appended to the system text; with either Boolean
        // value the context replaces it.
        systemContent = reference == null ? systemContent + context : context;

        tokenCount = getTokenCount(systemContent);

        // Character lengths, not tokens, are compared with the limit; exceeding it is only logged
        // here, while the same total caps the history below.
        int total = userInput.length() + systemContent.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }

        // The current input ends with an open Assistant prefix so the model's completion continues
        // as the assistant; it is the first and newest element of promptList.
        String userLastInput = humanPre + userInput + assistantPre;
        promptList.add(userLastInput);

        tokenCount += getTokenCount(userInput);

        List<String> histroyList = new ArrayList<>();
        if (!(history == null || history.isEmpty())) {
            // Reverses the history list in place so the loop sees the newest entry first.
            Collections.reverse(history);
            // With an odd count the oldest entry is dropped before selection, so only an even
            // number of entries is considered.
            if(history.size() % 2 != 0) {
                history.remove(history.size()-1);
            }

            // An assistant text is taken only when the list is empty or its last entry starts with
            // the Human prefix, and a user text only when the last entry starts with the Assistant
            // prefix. Each entry is added with its turn prefix.
            for (UserHistoryMessage item: history) {
                // Entries that do not fit the alternation are skipped rather than ending the loop;
                // since the first accepted text must be assistant text, the turn just before the
                // current Human turn is an Assistant turn.
                if (StringUtils.isNotEmpty(item.getAssistant())
                        && (histroyList.isEmpty() || histroyList.get(histroyList.size()-1).startsWith(humanPre))) {
                    // The first text that would push the character total past the input limit ends
                    // the loop, dropping it and every older entry.
                    total += item.getAssistant().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    histroyList.add(assistantPre + item.getAssistant());
                }
                if (StringUtils.isNotEmpty(item.getUser()) && !histroyList.isEmpty()
                        && histroyList.get(histroyList.size()-1).startsWith(assistantPre)) {
                    total += item.getUser().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    histroyList.add(humanPre + item.getUser());
                }
            }
        }
        // After the newest-first loop the last element is the oldest turn; an Assistant turn there
        // is removed so the history opens with a Human turn.
        if(!histroyList.isEmpty()) {
            int lastIndex = histroyList.size()-1;
            String lastMsg = histroyList.get(lastIndex);
            if(lastMsg.startsWith(assistantPre)){
                histroyList.remove(lastIndex);
            }
        }


        // prepend the system content to the latest human turn
        if(!kd.bos.dataentity.utils.StringUtils.isEmpty(systemContent)) {
            // Example: input Q and system S give the turn \n\nHuman:Q\n\nAssistant:, which splits
            // on the Human prefix into an empty string and Q\n\nAssistant: and is rebuilt as
            // \n\nHuman:SQ\n\nAssistant: with no separator between S and Q; if the input itself
            // contains the Human prefix, only the text before it survives.
            String firstMsg = promptList.get(promptList.size() - 1);
            String[] split = firstMsg.split(humanPre);
            if(split.length >= 2) {
                firstMsg = split[1];
            }
            promptList.set(promptList.size() - 1, humanPre + systemContent + firstMsg);
        }

        // History follows the current turn newest first; reversing then puts every part in
        // chronological order with the current turn last, and the parts are joined with nothing
        // between them beyond their prefixes.
        promptList.addAll(histroyList);

        Collections.reverse(promptList);
        StringBuilder promptString = new StringBuilder();
        for(String item : promptList) {
            promptString.append(item);
        }
        awsClaude2Param.setPrompt(promptString.toString());

        return awsClaude2Param;
    }

    /**
     * For streams each event's JSON has a base64 bytes field whose decoded UTF-8 JSON holds the
     * completion text; a whole body holds completion directly.
     */
    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        ModelResult modelResult = new ModelResult();
        if (stream) {
            // The end marker yields a result with neither content nor thinking text.
            if ("data: [DONE]".equals(result)) {
                return modelResult;
            }
            JSONObject json = GaiUtils.toJson(result);
            logger.info("aws claude2 原始内容：{} json处理结果：{}", result, json);
            // An empty parsed object gives empty content instead of an error, while a non-empty
            // one without bytes raises KDBizException.
            if(json.isEmpty()) {
                modelResult.setContent("");
                return modelResult;
            }


            if (!json.containsKey("bytes")) {
                throw new KDBizException("claude2 stream 返回结果不正确:" + result);
            }
            String base64String = json.getString("bytes");
            String resultJson = new String(Base64.getDecoder().decode(base64String), StandardCharsets.UTF_8);
            // An empty decoded payload is returned as empty content; otherwise the decoded JSON's
            // completion field is the fragment.
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(resultJson)) {
                modelResult.setContent(resultJson);
                return modelResult;
            }
            modelResult.setContent(kd.bos.dataentity.utils.StringUtils.isEmpty(resultJson) ? "" : (String) JSONPath.read(resultJson, "$.completion", String.class));
            return modelResult;
        }
        // Without streaming an empty body or one lacking completion raises KDBizException.
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(result) || !JSONPath.contains(result, "$.completion")){
            throw new KDBizException("claude2 no stream 返回结果不正确:" + result);
        }
        modelResult.setContent((String) JSONPath.read(result, "$.completion", String.class));
        return modelResult;
    }

    /**
     * Returns the default parameter JSON for the given style from a newly built param object.
     */
    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        AwsClaude2Param awsClaude2Param = new AwsClaude2Param();
        JSONObject resultJson = awsClaude2Param.getDefaultTypeParam(llmStyle);
        return resultJson;
    }

}
