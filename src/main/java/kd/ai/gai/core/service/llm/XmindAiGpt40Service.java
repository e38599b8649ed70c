/*
 * Builds chat requests for the XmindAi GPT-4.0 endpoint and reads its replies. buildPrompt wraps
 * user text in ######## delimiters and tells the system prompt about them. It collects messages
 * newest first, from the current input back through history, and adds retrieved context as its own
 * system message when no reference flag is set. It then reverses the list so the system messages
 * lead. Along the way it sums a token count with getTokenCount and stores it on the request.
 * getResult accepts streamed events or a whole response whose choices sit under completion.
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
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.XmindAiLlmParam;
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

/**
 * XmindAi GPT4.0接口LLM 对话完成服务类.
 */
public class XmindAiGpt40Service extends LlmService<XmindAiLlmParam> {
    private static final Log logger = LogFactory.getLog(XmindAiGpt40Service.class) ;

    public XmindAiGpt40Service(int inputLimit, LLM llm) {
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
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history==null?0:history.size(), chunkList==null?0:chunkList.size());

        // 本方法会填充大部分的字段，其它的在外面进行.
        XmindAiLlmParam xmindAiLlmParam = new XmindAiLlmParam(promptBuildParam.getLlmStyle(), customParamJson);
        xmindAiLlmParam.setStream(stream);
        xmindAiLlmParam.setEndUser(user);
        // The timestamp is taken when the prompt is built, in epoch milliseconds.
        xmindAiLlmParam.setTimeStamp(System.currentTimeMillis());
        xmindAiLlmParam.setModel(5); //GPT 4.0
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);

        if (variableMap==null) {
            variableMap = new HashMap<>();
        }

        //根据模板构建总的内容
        String systemContent =fillVariable(systemPromptTemplate, chunkList, variableMap);

        //增加一些约束
        systemContent = systemContent + "\r\n用户输入的内容将以########字符为界。";
        // Example: "hi" becomes "########hi########"; history user messages are wrapped the same
        // way below.
        userInput = "########" + userInput + "########";

        //追加上下文
        String context = getContext(reference, systemContent, chunkList, getTokenCount(userInput)+getTokenCount(systemContent));
        // With no reference flag the prompt stays as filled and the context is sent later as its
        // own message; otherwise the getContext result replaces the prompt.
        systemContent = reference == null ? systemContent : context;


        //如果整体内容超出长度，则给出提示
        int tokenCount = getTokenCount(systemContent) + getTokenCount(context);//token计数
        // The character total also includes context length and grows with each history message, so
        // it caps how much history is taken.
        int total = userInput.length() + systemContent.length() + context.length();//字符计数
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }

        //填充本轮对话信息，用户输入
        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        messageItem4AzureBaiduTencentXf.setContent(userInput);
        tokenCount = tokenCount + getTokenCount(userInput);//token计数
        list.add(messageItem4AzureBaiduTencentXf);

        //遍历历史信息，挨个添加到列表中
        if (history != null && !history.isEmpty()) {
            //历史中的记录，反转顺序
            Collections.reverse(history);

            // Each item adds at most one message: its assistant text when non-empty, otherwise its
            // user text. With items [u1, a1, u2, a2], each holding one role, the reversed walk
            // gives [current, a2, u2, a1, u1]. An item holding both texts contributes only its
            // assistant part. The walk stops at the first role repeat or budget overflow.
            for (UserHistoryMessage item : history) {
                MessageItem4AzureBaiduTencentXf lastItem = list.get(list.size() - 1);
                LlmRole lastRole = lastItem.getRole();

                //中间添加Assistant消息
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    if (lastRole == LlmRole.assistant) {//前面已经有助手消息了，丢弃当前及之前所有的消息
                        break;
                    }else {
                        //检验和当前记录之和是否超最大长度
                        total += item.getAssistant().length();
                        if (total > getInputLimit()) {//超长退出
                            break;
                        }
                        tokenCount  = tokenCount + getTokenCount(item.getAssistant());//token计数
                        messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                        messageItem4AzureBaiduTencentXf.setRole(LlmRole.assistant);
                        messageItem4AzureBaiduTencentXf.setContent(item.getAssistant());
                        list.add(messageItem4AzureBaiduTencentXf);
                    }
                }else {
                    if(lastRole == LlmRole.user){//前面已经有用户消息了，丢弃当前消息
                        break;
                    }
                    //校验和当前记录之和是否超最大长度
                    total += item.getUser().length();
                    if (total > getInputLimit()) {//超长退出
                        break;
                    }
                    tokenCount  = tokenCount + getTokenCount(item.getUser());//token计数
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
                    messageItem4AzureBaiduTencentXf.setContent("########" + item.getUser() + "########");
                    list.add(messageItem4AzureBaiduTencentXf);
                }
            }
        }

        //填充本轮的上下文
        if(reference == null && !StringUtils.isEmpty(context)){
            messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
            messageItem4AzureBaiduTencentXf.setContent(context);
            list.add(messageItem4AzureBaiduTencentXf);
        }

        //填充本轮的系统指令
        messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        // The prompt message is always sent, even when blank; because it is added last, the
        // reversal puts it first.
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
        messageItem4AzureBaiduTencentXf.setContent(systemContent);
        list.add(messageItem4AzureBaiduTencentXf);

        // The final order is system prompt, optional context, the oldest kept history message
        // (which may be an assistant one), the remaining turns, then the current input.
        Collections.reverse(list);
        // The summed estimate travels with the request as its input token count.
        xmindAiLlmParam.setInPutToken(tokenCount);
        xmindAiLlmParam.setMessages(list);
        return xmindAiLlmParam;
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
            // Strips the six-character "data: " prefix before JSON parsing.
            result = result.startsWith("data: ") ? result.substring(6) : result;

            // Events carrying prompt_filter_results are skipped with empty content before any
            // choices are read.
            if (JSONPath.contains(result, "$.prompt_filter_results") ) {
                modelResult.setContent("");
                return modelResult;
            }

            // Choices are nested under completion; an empty array yields empty content.
            if (JSONPath.contains(result, "$.completion.choices") && ((Integer) JSONPath.read(result, "$.completion.choices.size()", int.class))==0) {
                modelResult.setContent("");
                return modelResult;
            }

            // A delta object is enough to accept the event; a missing content becomes an empty
            // string.
            if (JSONPath.contains(result, "$.completion.choices[0].delta")) {
                String msg = JSONPath.read(result, "$.completion.choices[0].delta.content", String.class);
                modelResult.setContent(msg==null?"":msg);
                return modelResult;
            }

            // The end marker returns a result with no content set.
            if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return modelResult;
            }
            // After the end-marker check, a completion.choices entry without delta still yields
            // empty content instead of an error.
            if(JSONPath.contains(result, "$.completion.choices") ) {
                modelResult.setContent("");
                return modelResult;
            }
            // getLlm() is concatenated directly, so the message uses the enum's string form.
            throw new KDBizException(getLlm() + "返回结果不正确:" + result);
        }
        else
        {
            // A non-streamed reply must hold completion.choices[0].message.content or the call
            // throws.
            if(!JSONPath.contains(result, "$.completion.choices[0].message.content") ) {
                throw new KDBizException(getLlm() + "返回结果不正确:" + result);
            }
            String msg = JSONPath.read(result, "$.completion.choices[0].message.content", String.class);
            modelResult.setContent(msg);
            return modelResult;
        }
    }

    //估算文本的token数
    @Override
    public int getTokenCount(String text) {
        // Counts tokens with the shared TokenUtil tokenizer, unlike the character-weight estimate
        // in the Tencent service.
        return TokenUtil.c100Tokenizer.countTokens(text);
    }

    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        // A fresh param object is created only to read its defaults for the given style.
        XmindAiLlmParam xmindAiLlmParam = new XmindAiLlmParam();
        JSONObject resultJson = xmindAiLlmParam.getDefaultTypeParam(llmStyle);
        return resultJson;
    }
}
