/*
 * Turns a prompt request into the system text and role-tagged message list for Anthropic Claude
 * messages on AWS Bedrock, and reads the model's replies back. buildPrompt merges the filled
 * system template with retrieved context, then walks the history newest first to keep an
 * alternating, size-limited run of turns that opens with a user message, and appends the current
 * input as the final user message. getResult handles both a single JSON body and streamed events
 * whose payload arrives base64-encoded under a bytes field. getTokenCount supplies the estimate
 * that sets the context budget.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.AwsAnthropicClaudeMessagesParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4Claude3;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * The input limit and LLM given to the constructor are held by LlmService and read back through
 * getInputLimit and getLlm.
 */
public class AwsAnthropicClaudeMessagesService extends LlmService<AwsAnthropicClaudeMessagesParam> {
    private static final Log logger = LogFactory.getLog(AwsAnthropicClaudeMessagesService.class);


    public AwsAnthropicClaudeMessagesService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    /**
     * Returns an AwsAnthropicClaudeMessagesParam with the system text set separately from the
     * messages, which end with the current user input as the only message when no history
     * survives.
     */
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

        AwsAnthropicClaudeMessagesParam awsAnthropicClaudeMessagesParam = new AwsAnthropicClaudeMessagesParam(promptBuildParam.getLlmStyle(), customParamJson);

        List<MessageItem4Claude3> list = new ArrayList<>(1);

        // A null variable map is replaced by an empty one, so fillVariable always receives a map.
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);

        // The budget given to getContext is the estimated tokens of the user input plus the filled
        // system text, counted with this class's getTokenCount.
        String context = getContext(reference, systemContent, chunkList, getTokenCount(userInput) + getTokenCount(systemContent));

        // With no reference flag the context is appended to the filled system text; with either
        // Boolean value the context returned by getContext replaces that text entirely.
        systemContent = reference == null ? systemContent + context : context;

        // This check uses character lengths, not tokens, and only logs; the same running total
        // then caps how much history is kept.
        int total = userInput.length() + systemContent.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }

        awsAnthropicClaudeMessagesParam.setSystem(systemContent);

        if (!(history == null || history.isEmpty())) {
            // walk from newest to oldest, starting at the first assistant message and keeping roles alternating
            Collections.reverse(history);
            ListIterator<UserHistoryMessage> listIterator = history.listIterator();

            boolean bFindFirstAssistantRoleMessage = false;
            LlmRole lastRole = null;
            int i = 0;
            while (listIterator.hasNext()) {
                UserHistoryMessage historyMessage = listIterator.next();

                i++;
                logger.info(String.format("History[%s]\nAssistant=%s\nUser=%s"
                        , i
                        , StringUtils.isEmpty(historyMessage.getAssistant()) ? "" : historyMessage.getAssistant()
                        , StringUtils.isEmpty(historyMessage.getUser()) ? "" : historyMessage.getUser()));

                // Entries newer than the newest one with assistant text are skipped, so the kept
                // history ends with an assistant turn and the current user input follows it.
                if (!bFindFirstAssistantRoleMessage) {
                    bFindFirstAssistantRoleMessage = StringUtils.isNotEmpty(historyMessage.getAssistant());
                }

                if (bFindFirstAssistantRoleMessage) {
                    LlmRole role = null;
                    String text = historyMessage.getAssistant();

                    // An entry with assistant text counts as an assistant turn even if it also has
                    // user text; otherwise its user text is used.
                    if (StringUtils.isNotEmpty(text)) {
                        role = LlmRole.assistant;
                    } else {
                        role = LlmRole.user;
                        text = historyMessage.getUser();
                    }

                    // Two turns of the same role in a row end the walk, so older turns beyond that
                    // point are dropped rather than merged.
                    if (role == lastRole) {
                        break;
                    }

                    // Character lengths add to the total that already holds the input and system
                    // text; the first turn that pushes it past the limit, and every older turn, is
                    // left out.
                    total += text.length();
                    if (total > getInputLimit()) {
                        break;
                    }

                    MessageItem4Claude3 messageItem4Claude3 = new MessageItem4Claude3();
                    messageItem4Claude3.setRole(role);
                    messageItem4Claude3.setContent(Collections.singletonList(new MessageItem4Claude3.Claude3Item(text)));
                    list.add(messageItem4Claude3);

                    lastRole = role;
                }
            }
            // the conversation must begin with a user message
            if (!list.isEmpty()) {
                // Because kept turns alternate, dropping the single oldest entry when it is an
                // assistant turn is enough to leave a user turn first.
                if (list.get(list.size() - 1).getRole() != LlmRole.user) {
                    list.remove(list.size() - 1);
                }
            }

            // Restores chronological order. Example: history oldest to newest U hi, A hello, U q
            // is walked as U q (skipped, no assistant yet), A hello, U hi; the oldest kept is a
            // user turn, so the result is U hi, A hello, then the current input.
            Collections.reverse(list);
        }

        // The current input is added whether or not any history was kept.
        MessageItem4Claude3 messageItem4Claude3 = new MessageItem4Claude3();
        messageItem4Claude3.setRole(LlmRole.user);
        messageItem4Claude3.setContent(Collections.singletonList(new MessageItem4Claude3.Claude3Item(userInput)));
        list.add(messageItem4Claude3);

        awsAnthropicClaudeMessagesParam.setMessages(list);

        return awsAnthropicClaudeMessagesParam;
    }

    /**
     * In streaming mode each call handles one event line and returns only that event's text
     * fragment.
     */
    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        ModelResult modelResult = new ModelResult();
        if (stream) {
            // The end marker returns a ModelResult whose content is never set, unlike the empty
            // string used for events without text.
            if ("data: [DONE]".equals(result)) {
                return modelResult;
            }
            JSONObject json = GaiUtils.toJson(result);
            logger.info("aws bedrock 原始内容：{} json处理结果：{}", result, json);
            // An empty object from GaiUtils.toJson yields empty content rather than an error.
            if(json.isEmpty()) {
                modelResult.setContent("");
                return modelResult;
            }

            // A non-empty event without a bytes field is treated as malformed and raises
            // KDBizException.
            if (!json.containsKey("bytes")) {
                throw new KDBizException("claude2 stream 返回结果不正确:" + result);
            }
            String base64String = json.getString("bytes");
            // The bytes value is base64 text whose UTF-8 decoding is itself a JSON event; an empty
            // decoding yields empty content.
            String resultJsonString = new String(Base64.getDecoder().decode(base64String), StandardCharsets.UTF_8);
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(resultJsonString)) {
                modelResult.setContent(resultJsonString);
                return modelResult;
            }
            JSONObject resultJson = JSON.parseObject(resultJsonString);
            // Only content_block_delta events carry generated text, read from delta.text; every
            // other event type yields an empty string.
            if (resultJson.getString("type").equals("content_block_delta")) {
                modelResult.setContent(resultJson.getJSONObject("delta").getString("text"));
                return modelResult;
            }
            modelResult.setContent("");
            return modelResult;
        }
        // Without streaming the reply is one body and only the first content block's text is
        // returned; a missing path raises KDBizException naming the LLM number.
        if(!JSONPath.contains(result, "$.content[0].text")){
            throw new KDBizException(this.getLlm().getNumber() + "返回结果不正确:" + result);
        }
        modelResult.setContent((String) JSONPath.read(result, "$.content[0].text", String.class));
        return modelResult;
    }

    /**
     * Estimates 1.3 tokens per English word, rounded up, plus one per Chinese character; for
     * example 3 words and 5 Chinese characters give ceil(3.9) + 5 = 9.
     */
    @Override
    public int getTokenCount(String text) {
        return (int) Math.ceil(GaiUtils.countEnglishWords(text)*1.3) + GaiUtils.countChineseCharacters(text);
    }

    /**
     * Returns the default parameter JSON for the given style from a newly built param object.
     */
    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        AwsAnthropicClaudeMessagesParam awsAnthropicClaudeMessagesParam = new AwsAnthropicClaudeMessagesParam();
        JSONObject resultJson = awsAnthropicClaudeMessagesParam.getDefaultTypeParam(llmStyle);
        return resultJson;
    }
}
