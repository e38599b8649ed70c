/*
 * Builds chat requests for Tencent's Hunyuan API, always with the model "hunyuan-pro", and parses
 * its capitalised response fields. buildPrompt merges retrieved context into the single system
 * message rather than sending it as a separate one. It builds the message list newest-first and
 * reverses it so the system message leads. History is trimmed to an even count, and a trailing
 * assistant message is dropped so the conversation after the system message opens with a user
 * turn. getTokenCount overrides the inherited estimate with character weights used by buildPrompt.
 * filterContext drops references for short apologetic replies.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.TencentLlmV3Param;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4Tencent;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class TencentService extends LlmService<TencentLlmV3Param> {

    private static final Log logger = LogFactory.getLog(BaiduErnieService.class);

    public TencentService(int inputLimit, LLM llm) {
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

        TencentLlmV3Param tencentLlmV3Param = new TencentLlmV3Param(promptBuildParam.getLlmStyle(), customParamJson);
        tencentLlmV3Param.setStream(stream);
        List<MessageItem4Tencent> list = new ArrayList<>(16);
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);

        String context = getContext(reference, systemContent, chunkList, getTokenCount(userInput) + getTokenCount(systemContent));

        // With reference null the context is appended to the filled template; otherwise the system
        // message becomes the context alone.
        systemContent = reference == null ? (systemContent + context) : context;
        // Counts characters, and the history loop below adds to it until the input limit would be
        // passed.
        int total = userInput.length() + systemContent.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        // 用户输入先放入，列表反转后成为最后一条消息

        MessageItem4Tencent messageItem4Tencent = new MessageItem4Tencent();
        messageItem4Tencent.setRole(LlmRole.user);
        messageItem4Tencent.setContent(userInput);
        list.add(messageItem4Tencent);

        // 逆序处理历史对话
        if (history != null && !history.isEmpty()) {
            Collections.reverse(history);
            int size = history.size();
            // After reversal the last element is the oldest entry, so an odd count drops the
            // oldest. Example: three entries become [newest, middle, oldest] and "oldest" is
            // removed.
            if (size % 2 != 0) {
                history.remove(history.size() - 1);
            }
            for (UserHistoryMessage item : history) {

                MessageItem4Tencent lastItem = list.get(list.size() - 1);
                LlmRole lastRole = lastItem.getRole();

                // Each item can add its assistant reply and then its user question, which keeps
                // the reversed list alternating user, assistant, user.
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    if (lastRole == LlmRole.assistant) {
                        break;
                    }

                    if (list.isEmpty() || list.get(list.size() - 1).getRole() == LlmRole.user) {
                        total += item.getAssistant().length();
                        if (total > getInputLimit()) {
                            break;
                        }
                        messageItem4Tencent = new MessageItem4Tencent();
                        messageItem4Tencent.setRole(LlmRole.assistant);
                        messageItem4Tencent.setContent(item.getAssistant());
                        list.add(messageItem4Tencent);
                    }
                }

                if (StringUtils.isNotEmpty(item.getUser())) {
                    // An item whose assistant part was skipped or empty leaves a user message
                    // last, so its user text would repeat a role and ends the loop.
                    if (list.get(list.size() - 1).getRole() == LlmRole.user) {
                        break;
                    }

                    if (!list.isEmpty() && list.get(list.size() - 1).getRole() == LlmRole.assistant) {
                        total += item.getUser().length();
                        if (total > getInputLimit()) {
                            break;
                        }
                        messageItem4Tencent = new MessageItem4Tencent();
                        messageItem4Tencent.setRole(LlmRole.user);
                        messageItem4Tencent.setContent(item.getUser());
                        list.add(messageItem4Tencent);
                    }
                }
            }

        }

        // Example: [input, a1, u1, a2] loses a2, so after reversal the first non-system message is
        // a user turn.
        if (!list.isEmpty()) {
            int lastIndex = list.size() - 1;
            MessageItem4Tencent tencent = list.get(lastIndex);
            if (tencent.getRole() == LlmRole.assistant) {
                list.remove(lastIndex);
            }
        }

        // A blank system content adds no system message at all.
        if (StringUtils.isNotEmpty(systemContent.trim())) {
            MessageItem4Tencent messageItem4TencentLast = new MessageItem4Tencent();
            messageItem4TencentLast.setRole(LlmRole.system);
            messageItem4TencentLast.setContent(systemContent);
            list.add(messageItem4TencentLast);
        }

        tencentLlmV3Param.setModel("hunyuan-pro");
        Collections.reverse(list);
        tencentLlmV3Param.setMessages(list);
        return tencentLlmV3Param;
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
            // Strips exactly the six-character "data: " prefix; a chunk without it is parsed as
            // is.
            result = result.startsWith("data: ") ? result.substring(6) : result;
            if (JSONPath.contains(result, "$.Choices")
                    && (Integer) JSONPath.read(result, "$.Choices.size()", int.class) == 0) {
                modelResult.setContent("");
                return modelResult;
            }
            if (JSONPath.contains(result, "$.Choices[0].Delta.Content")) {
                String msg = JSONPath.read(result, "$.Choices[0].Delta.Content", String.class);
                modelResult.setContent(msg == null ? "" : msg);
                return modelResult;
            }
            // The end marker returns a result whose content was never set.
            if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return modelResult;
            }
            throw new KDBizException("Tencent(stream)返回结果不正确:" + result);
        }

        // Non-stream replies nest the choices under "Response".
        if (JSONPath.contains(result, "$.Response.Choices[0].Message.Content")) {
            modelResult.setContent(JSONPath.read(result, "$.Response.Choices[0].Message.Content", String.class));
            return modelResult;
        }
        throw new KDBizException("Tencent(no-stream) 返回结果不正确:" + result);
    }

    @Override
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList, List<Long> fileIdList) {
        // A reply of at most ten characters containing "很抱歉" or "不知道" returns no references.
        // Otherwise file ids are looked up from the chunk ids through RepoService.
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(allMsg) && allMsg.length() <= 10 && (allMsg.contains("很抱歉") || allMsg.contains("不知道"))) {
            logger.info("不知道过滤引用");
            return new ArrayList<>();
        }
        List<RepoFileVO> repoFileVOList = RepoService.getFilesByChunkIds(chunkIdList);
        return repoFileVOList.stream().map(RepoFileVO::getFileId).collect(Collectors.toList());
    }

    @Override
    public int getTokenCount(String text) {
        double chineseWeight = 1.8;
        double englishWeight = 3;
        int chineseCount = GaiUtils.countChineseCharacters(text);
        int englishCount = GaiUtils.countEnglishLetters(text);
        return (int) Math.ceil(chineseCount / chineseWeight + englishCount / englishWeight);
    }

    /**
     * Returns the default parameters for the style from a new request object.
     */
    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        TencentLlmV3Param tencentLlmV3Param=new TencentLlmV3Param();
        JSONObject resultJson=tencentLlmV3Param.getDefaultTypeParam(llmStyle);
        return resultJson;
    }


}
