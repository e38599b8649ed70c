/*
 * Builds chat requests for the Tencent Hunyuan turbo models and reads their replies. buildPrompt
 * fills a system prompt from the template, variables and retrieved chunks. It then walks the
 * conversation backwards from the current user input, pulling in history turns while roles keep
 * alternating and the character budget allows. Finally it reverses the list so the system message
 * leads and the current input ends it. getResult turns one streamed event or one whole response
 * into a ModelResult, filterContext maps cited chunks to file ids unless the reply is a short
 * refusal, and getTokenCount supplies the rough token estimate that buildPrompt passes to
 * getContext.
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

/**
 * 
 * 腾讯混元大模型o-v3接口
 */
public class TencentTurboService extends LlmService<TencentLlmV3Param> {
    private static final Log logger = LogFactory.getLog(BaiduErnieService.class);//打印日志的

    /**
     * inputLimit is the budget that buildPrompt compares against character lengths; llm supplies
     * the number that picks the model name.
     */
    public TencentTurboService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    //构造接口的请求参数,并填充好参数
    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        boolean stream = promptBuildParam.isStream();
        Boolean reference = promptBuildParam.getReference();
        String systemPromptTemplate = promptBuildParam.getSystemPromptTemplate();
        Map<String, String> variableMap = promptBuildParam.getVariableMap();
        List<UserHistoryMessage> history = promptBuildParam.getHistory();
        List<Chunk> chunkList = promptBuildParam.getChunkList();
        String userInput = promptBuildParam.getUserInput();
        String customParamJson = promptBuildParam.getCustomParamJson();
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history==null?0:history.size(), chunkList==null?0:chunkList.size());

        // 本方法会填充大部分的字段，其它的在外面进行.
        TencentLlmV3Param tencentLlmV3Param = new TencentLlmV3Param(promptBuildParam.getLlmStyle(), customParamJson);
        tencentLlmV3Param.setStream(stream);

        // Messages are collected newest first, starting with the current user input, and the list
        // is reversed just before returning.
        List<MessageItem4Tencent> list = new ArrayList<>(16);

        // A null map is swapped for an empty one so fillVariable never receives null.
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }

        //根据模板构建总的内容
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);

        //追加上下文
        String context = getContext(reference, systemContent, chunkList, getTokenCount(userInput)+getTokenCount(systemContent));
        // With no reference flag the context is appended to the filled prompt; otherwise the
        // getContext result replaces the prompt entirely.
        systemContent = reference == null ? systemContent + context : context;

        //长度超了，则给个提示.其实超了对话也还是可以继续的
        int total = userInput.length() + systemContent.length();
        // total counts characters, not tokens, and keeps growing as history is added below, so the
        // same limit also caps how much history is taken.
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }

        //填充本轮对话信息，用户输入
        MessageItem4Tencent messageItem4Tencent = new MessageItem4Tencent();
        messageItem4Tencent.setRole(LlmRole.user);
        messageItem4Tencent.setContent(userInput);
        list.add(messageItem4Tencent);

        //遍历历史信息，挨个添加到列表中
        if (history != null && !history.isEmpty()) {
            //历史中的记录，反转顺序
            Collections.reverse(history);
            // Example: items [h1..h5] are reversed to [h5..h1], and h1 is removed, leaving four.
            // Both the reverse and the remove act on the list object returned by getHistory.
            if (history.size() % 2 != 0) {//如果数量是奇数，删掉一个最老的
                history.remove(history.size() - 1);
            }

            // Each item can add its assistant text and then its user text, so going backwards the
            // roles alternate. For items [(u1,a1),(u2,a2)], the reversed walk gives [current, a2,
            // u2, a1, u1]. Any role clash or budget overflow ends the walk, dropping that item and
            // every older one.
            for (UserHistoryMessage item : history) {
                // lastRole is read once per item, before this item's assistant text is added; the
                // user check below reads the list again so that it sees the new assistant entry.
                MessageItem4Tencent lastItem = list.get(list.size() - 1);
                LlmRole lastRole = lastItem.getRole();

                //中间添加Assistant消息
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    if (lastRole == LlmRole.assistant) {//前面已经有助手消息了，丢弃当前消息
                        break;
                    }

                    if (list.isEmpty() || (list.get(list.size() - 1).getRole() == LlmRole.user)) {
                        //检验和当前记录之和是否超最大长度
                        total += item.getAssistant().length();
                        if (total > getInputLimit()) {//超长退出
                            break;
                        }

                        messageItem4Tencent = new MessageItem4Tencent();
                        messageItem4Tencent.setRole(LlmRole.assistant);
                        messageItem4Tencent.setContent(item.getAssistant());
                        list.add(messageItem4Tencent);
                    }
                }

                //中间添加用户消息
                if (StringUtils.isNotEmpty(item.getUser())) {
                    if (list.get(list.size() - 1).getRole() == LlmRole.user) {//前面已经有用户消息了，丢弃当前消息
                        break;
                    }

                    if (!list.isEmpty() && (list.get(list.size() - 1).getRole() == LlmRole.assistant)) {
                        //校验和当前记录之和是否超最大长度
                        total += item.getUser().length();
                        if (total > getInputLimit()) {//超长退出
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

        // 删除最后面是 Assistant 的消息
        if (!list.isEmpty()) {
            // Dropping a trailing assistant makes the first chat message after the final reversal
            // a user message.
            int lastIndex = list.size() - 1;
            MessageItem4Tencent tencent = list.get(lastIndex);
            if (tencent.getRole() == LlmRole.assistant) {
                list.remove(lastIndex);
            }
        }

        // The system message is added last so the reversal puts it first; a blank prompt is left
        // out.
        if (StringUtils.isNotEmpty(systemContent.trim())) {
            MessageItem4Tencent messageItem4TencentLast = new MessageItem4Tencent();
            messageItem4TencentLast.setRole(LlmRole.system);
            messageItem4TencentLast.setContent(systemContent);
            list.add(messageItem4TencentLast);
        }

        // TENCENT_HUNYUAN_TURBO_LATEST maps to hunyuan-turbo-latest; every other number,
        // TENCENT_HUNYUAN_TURBO included, gets hunyuan-turbo.
        if (getLlm().getNumber().equals("TENCENT_HUNYUAN_TURBO")) {
            tencentLlmV3Param.setModel("hunyuan-turbo");
        }else if(getLlm().getNumber().equals("TENCENT_HUNYUAN_TURBO_LATEST")){
            tencentLlmV3Param.setModel("hunyuan-turbo-latest");
        }else{
            tencentLlmV3Param.setModel("hunyuan-turbo");//其他的，默认访问这个
        }

        // The final order is system prompt, oldest kept user message, alternating turns, then the
        // current user input.
        Collections.reverse(list);
        tencentLlmV3Param.setMessages(list);
        return tencentLlmV3Param;
    }

    //获取结果，流式输出时，不停的调用。
    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        //里面包含流类型标识
        boolean stream = modelResultParam.isStream();
        //取出大模型返回的结果
        String result = modelResultParam.getResult();
        //要给插件返回的结果
        ModelResult modelResult = new ModelResult();

        // Streamed events carry top-level Choices with Delta, while the whole response nests
        // Choices under Response with Message.
        if (stream) {
            if (StringUtils.isEmpty(result)) {
                modelResult.setContent("");
                return modelResult;
            }
            // Strips the six-character "data: " server-sent-event prefix before JSON parsing.
            result = result.startsWith("data: ") ? result.substring(6) : result;

            // An event with an empty Choices array yields empty content rather than an error.
            if (JSONPath.contains(result, "$.Choices") && ((Integer) JSONPath.read(result, "$.Choices.size()", int.class))==0) {
                modelResult.setContent("");
                return modelResult;
            }

            if (JSONPath.contains(result, "$.Choices[0].Delta.Content")) {
                String msg = JSONPath.read(result, "$.Choices[0].Delta.Content", String.class);
                // A null Content becomes an empty string so callers can append it directly.
                modelResult.setContent(msg==null?"":msg);
                return modelResult;
            }

            // The end marker returns a result whose content is never set.
            if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return modelResult;
            }

            // Any other event, such as an error body, stops the stream with an exception that
            // carries the raw text.
            throw new KDBizException("Tencent(stream)返回结果不正确:" + result);
        } else {
            // A response without the content path throws with the raw response.
            if(!JSONPath.contains(result, "$.Response.Choices[0].Message.Content")) {
                throw  new KDBizException("Tencent(no-stream) 返回结果不正确:" + result);
            }
            String msg = JSONPath.read(result, "$.Response.Choices[0].Message.Content", String.class);
            modelResult.setContent(msg);
            return modelResult;
        }
    }


    @Override
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList, List<Long> fileIdList) {
        // A reply of at most ten characters containing 很抱歉 or 不知道 is treated as not knowing, so no
        // files are cited. For example, 不知道 returns an empty list, while a longer answer that
        // contains it still gets references.
        if(!kd.bos.dataentity.utils.StringUtils.isEmpty(allMsg) && allMsg.length() <= 10){
            if( allMsg.contains("很抱歉") || allMsg.contains("不知道") ) {
                logger.info("不知道过滤引用");
                //本来是不知道，不需要引用
                return new ArrayList<>();
            }
        }
        // Otherwise each chunk id is resolved to its file, and the file ids are returned in the
        // order RepoService lists them.
        List<RepoFileVO> repoFileVOList = RepoService.getFilesByChunkIds(chunkIdList);
        return repoFileVOList.stream().map(RepoFileVO::getFileId).collect(Collectors.toList());
    }

    //估算文本的token数
    @Override
    public int getTokenCount(String text) {
        // The estimate divides each character class by its weight and rounds up: 9 Chinese
        // characters and 6 English letters give ceil(5 + 2) = 7. Only the two helper counts
        // contribute to the result.
        double chineseWeight = 1.8; // 中文字符权重
        double englishWeight = 3; // 英文字符权重

        int chineseCount = GaiUtils.countChineseCharacters(text);
        int englishCount = GaiUtils.countEnglishLetters(text);

        int totalCount = (int) Math.ceil(chineseCount / chineseWeight + englishCount / englishWeight);
        return totalCount;
    }

    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        // A fresh param object is created only to read its defaults for the given style.
        TencentLlmV3Param tencentLlmV3Param = new TencentLlmV3Param();
        JSONObject resultJson = tencentLlmV3Param.getDefaultTypeParam(llmStyle);
        return resultJson;
    }
}
