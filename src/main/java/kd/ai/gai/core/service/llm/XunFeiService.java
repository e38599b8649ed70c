/*
 * Adapts the shared LLM service flow to the XunFei model. buildPrompt turns a PromptBuildParam
 * into a XunFeiLlmParam whose message list alternates user and assistant turns within the input
 * limit. getResult wraps each raw response line, filterContext maps referenced chunks to file ids,
 * and getTypeParam returns default type parameters. buildPrompt relies on inherited helpers
 * (fillVariable, getContext, getTokenCount, getInputLimit), so the limit given to the constructor
 * drives both context selection and history cut-off.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.XunFeiLlmParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.RepoService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class XunFeiService extends LlmService<XunFeiLlmParam> {

    private static final Log logger = LogFactory.getLog(BaiduErnieService.class);

    /**
     * inputLimit becomes the budget that getInputLimit returns to buildPrompt for context
     * selection and history trimming.
     */
    public XunFeiService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {

        Boolean reference = promptBuildParam.getReference();
        String systemPromptTemplate = promptBuildParam.getSystemPromptTemplate();
        Map<String, String> variableMap = promptBuildParam.getVariableMap();
        //历史消息
        List<UserHistoryMessage> history = promptBuildParam.getHistory();
        //上下文列表
        List<Chunk> chunkList = promptBuildParam.getChunkList();
        //用户输入
        String userInput = promptBuildParam.getUserInput();

        String customParamJson = promptBuildParam.getCustomParamJson();

        logger.info("构建提示，其中历史记录{}条，上下文{}条",
                history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());

        XunFeiLlmParam xunFeiLlmParam = new XunFeiLlmParam(promptBuildParam.getLlmStyle(), customParamJson);

        // userInput is parsed as JSON only when variableMap holds hasParam set to the string true.
        // fastjson's getFloatValue reads a missing temperature field as 0. The raw JSON text is
        // still sent below as the user message.
        boolean hasParam = variableMap != null && Boolean.parseBoolean(variableMap.get("hasParam"));
        if (hasParam) {
            JSONObject inputJson = JSON.parseObject(userInput);
            float temperature=inputJson.getFloatValue("temperature");
            xunFeiLlmParam.setTemperature(temperature);
        }

        //消息列表
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);

        // fillVariable gets an empty map instead of null, so the template is still filled when no
        // variables were supplied.
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }

        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);

        // getContext is given the tokens already used by the input and the filled system prompt.
        String context = getContext(reference, systemContent, chunkList, getTokenCount(userInput) + getTokenCount(systemContent));

        // With a non-null reference, systemContent is only the context. It counts toward total and
        // is sent in front of the current input.
        systemContent = reference == null ? (systemContent + context) : context;

        int total = getTokenCount(userInput) +  getTokenCount(systemContent);

        // Going over the limit here is only logged and the prompt is still built; total then
        // carries on as the running count that history trimming checks.
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }

        // The list is built newest-first and is reversed into chronological order at the end. The
        // current input goes in at index 0 and stays there, because later steps only append or
        // remove the last element.
        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        messageItem4AzureBaiduTencentXf.setContent(userInput);
        list.add(messageItem4AzureBaiduTencentXf);

        if (history != null && !history.isEmpty()) {

            // Reversing makes iteration start from the history's last entry, to match the
            // newest-first list; Collections.reverse reorders the list returned by getHistory in
            // place.
            Collections.reverse(history);

            //保证历史记录为偶数
            if (history.size() % 2 != 0) {
                history.remove(history.size() - 1);
            }

            // Each item adds its assistant reply and then its user message, so the list keeps
            // alternating user, assistant, user going back in time. The loop stops at the first
            // item that would place two messages of the same role side by side or push total over
            // the input limit; history is added as character counts. Example: input Q3 with
            // history [(u1,a1),(u2,a2)] gives [Q3,a2,u2,a1,u1].
            for (UserHistoryMessage item : history) {
                MessageItem4AzureBaiduTencentXf lastItem = list.get(list.size() - 1);
                LlmRole lastRole = lastItem.getRole();

                //assistant
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    if (lastRole == LlmRole.assistant) {
                        break;
                    }

                    // The list always holds the current input at this point, so this reduces to
                    // the previous message being a user message.
                    if (list.isEmpty() || list.get(list.size() - 1).getRole() == LlmRole.user) {
                        total += item.getAssistant().length();

                        if (total > getInputLimit()) {
                            break;
                        }

                        messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                        messageItem4AzureBaiduTencentXf.setRole(LlmRole.assistant);
                        messageItem4AzureBaiduTencentXf.setContent(item.getAssistant());
                        list.add(messageItem4AzureBaiduTencentXf);
                    }
                }

                //user
                if (StringUtils.isNotEmpty(item.getUser())) {

                    // Reached when the item's assistant part was empty or was not added, which
                    // would put two user messages together.
                    if (list.get(list.size() - 1).getRole() == LlmRole.user) {
                        break;
                    }

                    total += item.getUser().length();
                    if (total > getInputLimit()) {
                        break;
                    }

                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
                    messageItem4AzureBaiduTencentXf.setContent(item.getUser());
                    list.add(messageItem4AzureBaiduTencentXf);
                }

            }
        }

        //如果最后一条历史消息是助手的，则删掉
        if (!list.isEmpty()) {
            int lastIndex = list.size() - 1;
            MessageItem4AzureBaiduTencentXf baidu = list.get(lastIndex);
            if (baidu.getRole() == LlmRole.assistant) {
                list.remove(lastIndex);
            }
        }
        // 将系统提示词拼接到用户输入之前，用空格分隔
        if (StringUtils.isNotEmpty(systemContent)) {
            MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXfFirst = list.get(0);
            messageItem4AzureBaiduTencentXfFirst.setContent(systemContent + " " + messageItem4AzureBaiduTencentXfFirst.getContent());
        }
        Collections.reverse(list);

        xunFeiLlmParam.setMessages(list);
        return xunFeiLlmParam;
    }

    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {

        modelResultParam.isStream();
        String result = modelResultParam.getResult();
        ModelResult modelResult = new ModelResult();

        // The stream's end marker gives a ModelResult with no content set. Any other text,
        // including empty or null, is passed through unchanged as the content.
        if ("data: [DONE]".equals(result)) {
            return modelResult;
        }

        modelResult.setContent(result);

        return modelResult;
    }

    @Override
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList, List<Long> fileIdList) {

        //--------------------------- 引用中，拿到引用文件的id
        //判断回答中是否包含不知道、抱歉字眼
        if (!StringUtils.isEmpty(allMsg)) {
            // Only answers of at most 10 characters that contain one of these phrases count as a
            // refusal and drop every reference. Longer answers keep their references even when
            // they contain these words.
            if (allMsg.length() <= 10 && (allMsg.contains("很抱歉") || allMsg.contains("不知道"))) {
                logger.info("不知道过滤引用");
                return new ArrayList<>();
            }
        }

        //取出引用分块所属文件的id
        List<RepoFileVO> repoFileVOList = RepoService.getFilesByChunkIds(chunkIdList);
        // Returns one file id per file record found for the chunk ids, in the order RepoService
        // gives.
        return repoFileVOList.stream().map(RepoFileVO::getFileId).collect(Collectors.toList());
    }

    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        // A fresh parameter object is used only to read the defaults for the given style.
        XunFeiLlmParam xunFeiLlmParam = new XunFeiLlmParam();
        JSONObject resultJson = xunFeiLlmParam.getDefaultTypeParam(llmStyle);
        return resultJson;
    }
}
