/*
 * Loads a chat session's message history and adds it to the parameters it was given. It reads the
 * session id and the optional top and enableTop settings, gets history through ChatMemoryService,
 * converts it to ChatHistoryMessage objects, and writes their JSON under the "history" key of the
 * same map, which it then returns.
 */
package kd.ai.gai.core.engine.sys.action;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.chat.ChatHistoryMessage;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.memory.ChatMemoryService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 描述: 历史消息记录使用
 */
public class ChatHistoryMessageAction implements IGPTAction {

    private static Log logger =  LogFactory.getLog(ChatHistoryMessageAction.class);

    public static final String CHAT_SESSION_ID_KEY = "chatSessionId";

    public static final String CHAT_REMEMBER_COUNT_KEY = "top";

    public static final String CHAT_ENABLE_TOP_KEY = "enableTop";

    public static final String HISTORY_MESSAGE_KEY = "history";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {


        // A null map yields a new empty map rather than an exception.
        if (params == null) {
            logger.warn("【ChatHistoryMessageAction】Input parameters are null");
            return new HashMap<>();
        }

        String chatSessionId = params.get(CHAT_SESSION_ID_KEY);

        // Without a session id, the input map is returned unchanged and has no "history" entry.
        if (StringUtils.isEmpty(chatSessionId)) {
            logger.warn("【ChatHistoryMessageAction】Required parameters are empty:  sessionId={}",
                    chatSessionId);
            return params;
        }

        // 参数取值  top enableTop
        String rememberCount = params.get(CHAT_REMEMBER_COUNT_KEY);

        String enableTopStr = params.get(CHAT_ENABLE_TOP_KEY);

        boolean enbaleTop = false;
        int top = 0;


        // The top count is parsed only when enableTop is present. Boolean.parseBoolean gives true
        // only for "true", in any letter case. For example, enableTop "false" and top "5" give
        // enableTop false and top 5. enableTop "true" with no top throws.
        if ( StringUtils.isNotEmpty(enableTopStr)  ) {
            enbaleTop = Boolean.parseBoolean(enableTopStr);

            if ( enbaleTop && StringUtils.isEmpty(rememberCount)) {
                throw new RuntimeException("top is not null");
            }

            if (StringUtils.isNotEmpty(rememberCount)) {
                // A non-numeric top makes Integer.parseInt throw NumberFormatException.
                top = Integer.parseInt(rememberCount);
            }
        }

        // 获取历史消息记录
        List<UserHistoryMessage> chatSessionHistory = ChatMemoryService.getChatSessionHistory(chatSessionId, enbaleTop, top);

        logger.info("【ChatHistoryMessageAction】chatSessionId:{},history :{}",chatSessionId, JsonUtil.toJson(chatSessionHistory));

        // 转换消息
        List<ChatHistoryMessage> chatHistoryMessages = ChatMemoryService.chatMsgCoversion(chatSessionHistory);

        // The caller's own map is changed and returned, so the result holds every input key plus
        // "history".
        params.put(HISTORY_MESSAGE_KEY,JsonUtil.toJson(chatHistoryMessages));

        logger.info("【ChatHistoryMessageAction】chatSessionId:{},params :{}",chatSessionId,  JsonUtil.toJson(params));

        return params;
    }
}
