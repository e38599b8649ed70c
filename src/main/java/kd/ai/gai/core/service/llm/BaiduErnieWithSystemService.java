/*
 * Adapts the ERNIE-Bot chat API, which takes a separate system field, to the shared LlmService
 * flow. buildPrompt turns a PromptBuildParam into a BaiduWithSystemLlmParam in four steps. It
 * fills the system template with variables and context chunks, and puts the current question
 * first. It then adds as much alternating history as fits the input limit. Finally it reverses the
 * messages into time order and attaches optional function definitions. getResult parses one
 * streamed chunk or a whole response into a ModelResult, filterContext picks which source files to
 * cite after an answer, and getTokenCount supplies the estimate used when sizing the context.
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
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.BaiduWithSystemLlmParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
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
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 百度ERNIE-Bot(含system)
 */

public class BaiduErnieWithSystemService extends LlmService<BaiduWithSystemLlmParam> {
    private static final Log logger = LogFactory.getLog(BaiduErnieWithSystemService.class);

    /**
     * Localized sentence whose length is added to the length total in buildPrompt; it is not
     * placed in the message list by this class.
     */
    private String botEnsure = ResManager.loadKDString("我会确保首先严格遵守以上提示。", "BaiduErnieWithSystemService_15096227", "ai-gai-core", new Object[0]) + "";

    public BaiduErnieWithSystemService(int inputLimit, LLM llm) {
        super(inputLimit,llm);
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



        logger.info("构建提示，其中历史记录{}条，上下文{}条",history==null?0:history.size(),
                chunkList==null?0:chunkList.size());
        BaiduWithSystemLlmParam baiduLlmParam = new BaiduWithSystemLlmParam(promptBuildParam.getLlmStyle(),customParamJson);
        baiduLlmParam.setStream(stream);
        baiduLlmParam.setUser_id(user);
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);
        // A null map is replaced so fillVariable and the later lookup of the function key work
        // without null checks.
        if (variableMap==null){
            variableMap = new HashMap<>();
        }
        //构建system提示词模板
        String systemContent = fillVariable(systemPromptTemplate,chunkList,variableMap);
        //特别注意，构建上下文文本
        String context = getContext(reference, systemContent, chunkList,
                getTokenCount(userInput)+getTokenCount(systemContent)
        );
        // With reference null, the context from getContext is appended to the filled template;
        // otherwise the returned context alone becomes the system text.
        systemContent = reference==null?systemContent+context:context;
        //校验校验总长度 系统内容+用户输入+bot确保
        int total = userInput.length() + systemContent.length() + botEnsure.length();
        // Going over the limit is only logged; the param is still built with the full system text
        // and question.
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }

        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        // Expects "functioncall&name&content". For example, "functioncall&getWeather&Beijing"
        // gives the name getWeather and the content Beijing. Input with fewer than two '&' is sent
        // as plain user content, and everything after the second '&' is sent as content.
        String[] parts = userInput.split("&", 3);
        // Both branches give the user role, so the function-call form differs only in carrying a
        // name and a shortened content.
        if(userInput.startsWith("functioncall") && parts.length == 3){
            String name = parts[1];
            userInput = parts[2];
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
            messageItem4AzureBaiduTencentXf.setName(name);

        }
        else
            //开始拼装消息，先放用户本次提问
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        messageItem4AzureBaiduTencentXf.setContent(userInput);
        list.add(messageItem4AzureBaiduTencentXf);

        //倒序添加历史记录，必须保证问答成对，且总长度不能超过限制，且  user、assistant必须轮流出现，先user后assistant
        if (history != null && !history.isEmpty()) {
            // Reverses the caller's history list in place so the loop walks from the newest
            // exchange backwards; each exchange adds its answer and then its question, so the
            // list, which starts with the current question, alternates backwards in time.
            Collections.reverse(history);
            // For example, with a limit of 100 and a total of 80, a newest exchange with an
            // 8-character answer and a 7-character question brings the total to 88 and then 95,
            // and both are added; an older 10-character answer would reach 105 and end the loop.
            for (UserHistoryMessage item : history) {
                MessageItem4AzureBaiduTencentXf lastItem = list.get(list.size() - 1);
                LlmRole lastRole = lastItem.getRole();
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    // Two answers in a row would mean the previous exchange had no question, so
                    // the walk stops instead of breaking the alternation.
                    if (LlmRole.assistant == lastRole) {
                        break;
                    }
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
                if (StringUtils.isNotEmpty(item.getUser())) {
                    // When this exchange's answer was empty the last message is still a user turn,
                    // so adding the question would make two user turns and the walk stops.
                    if (LlmRole.user == list.get(list.size() - 1).getRole()) {
                        break;
                    }
                    if (!list.isEmpty() && list.get(list.size() - 1).getRole() == LlmRole.assistant) {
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
        }
        // An empty system text leaves the system field unset on the param.
        if (StringUtils.isNotEmpty(systemContent)) {
            baiduLlmParam.setSystem(systemContent);
        }
        // Restores chronological order, which makes the current question the last message.
        Collections.reverse(list);
        baiduLlmParam.setMessages(list);

        //函数调用的套路
        String tools = variableMap.get("function");
        JSONArray function = new JSONArray();
        if(tools!=null&&tools.length()>0){
            JSONArray jsonArray = JSONArray.parseArray(tools);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject tool = jsonArray.getJSONObject(i);
                    function.add(tool);
            }
            baiduLlmParam.setFunctions(function);
        }
        return baiduLlmParam;
    }

    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        ModelResult modelResult = new ModelResult();
        // Streamed chunks are checked in this order: empty, function_call, result, then the [DONE]
        // marker; anything else throws with the raw text appended.
        if (stream) {
            if (StringUtils.isEmpty(result)) {
                modelResult.setContent("");
                return modelResult;
            }
            // Removes the six-character 'data: ' prefix when present so the rest parses as JSON.
            result = result.startsWith("data: ") ? result.substring(6) : result;
            if (JSONPath.contains(result, "$.function_call")){
                String msg = JSONPath.read(result,"$.function_call",String.class);
                // In streaming the function call gets a 'function_call&' prefix so callers can
                // tell it from text; the non-streamed branch below returns it without the prefix.
                modelResult.setContent(msg == null ? "" : "function_call&"+msg);
                return modelResult;
            }
            if (JSONPath.contains(result, "$.result")) {
                String msg = JSONPath.read(result,"$.result",String.class);
                modelResult.setContent(msg == null ? "" : msg);
                return modelResult;
            }
            if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result, "[DONE]")) {
                // The end of the stream yields a result with neither content nor thinking text
                // (the callers' end marker), whereas an empty chunk yields empty content.
                return modelResult;
            }
            throw new KDBizException(ResManager.loadKDString("BAIDU_ERNIE_BOT 返回结果不正确:","BaiduErnieWithSystemService_15096228", "ai-gai-core", new Object[0]) + result);
        }

        // A whole response is checked for function_call before result, so a response carrying both
        // yields the function call.
        if (JSONPath.contains(result, "$.function_call")){
            String msg = JSONPath.read(result,"$.function_call",String.class);
            modelResult.setContent(msg == null ? "" : msg);
            return modelResult;
        }
        if (JSONPath.contains(result, "$.result")) {
            modelResult.setContent(JSONPath.read(result,"$.result",String.class));
            return modelResult;
        }

        throw new KDBizException(ResManager.loadKDString("BAIDU_ERNIE_BOT 返回结果不正确:","BaiduErnieWithSystemService_15096229", "ai-gai-core", new Object[0]) + result);
    }

    @Override
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList, List<Long> fileIdList) {
        // A short reply of at most 10 characters that contains the localized apology or 'don't
        // know' phrase counts as no answer, so no references are returned; the same phrase inside
        // a 20-character reply does not trigger this.
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(allMsg) && allMsg.length()<=10 && (allMsg.contains(ResManager.loadKDString("很抱歉","BaiduErnieWithSystemService_15096231", "ai-gai-core", new Object[0])) || allMsg.contains(ResManager.loadKDString("不知道","BaiduErnieWithSystemService_15096230", "ai-gai-core", new Object[0])))) {
            logger.info("不知道过滤引用");
            return new ArrayList<>();
        }
        // Otherwise each chunk id is mapped to its repository file, and one file id is returned
        // per record from RepoService, without removing duplicates.
        List<RepoFileVO> repoFileVOList = RepoService.getFilesByChunkIds(chunkIdList);
        return repoFileVOList.stream().map(RepoFileVO::getFileId).collect(Collectors.toList());
    }

    @Override
    public int getTokenCount(String text) {
        // Estimates 1.3 tokens per English word, rounded up, plus one per Chinese character; for
        // example, 3 English words and 5 Chinese characters give ceil(3.9) + 5 = 9.
        return (int) Math.ceil(GaiUtils.countEnglishWords(text) * 1.3) + GaiUtils.countChineseCharacters(text);
    }

    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        // A fresh param instance supplies the default settings for the given style.
        JSONObject resultJson=null;
        BaiduWithSystemLlmParam baiduWithSystemLlmParam = new BaiduWithSystemLlmParam();
        resultJson = baiduWithSystemLlmParam.getDefaultTypeParam(llmStyle);
        return resultJson;
    }
}
