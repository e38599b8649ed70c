/*
 * Keeps a chat session's messages both in a per-session app cache and in the chat info and chat
 * item tables, and reads them back as history for prompts. save resolves the session's chat info
 * row id, caching it under the "_C_ID" key, then appends the new items to the message list cached
 * under the prompt id. It also records that prompt id in the JSON list cached under the "_P_L" key
 * and finally inserts one item row per message. getByChatSessionId and getPromptHistory read only
 * the cache, while getByAssistantId queries the database across every chat info row of one user
 * and assistant.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.ChatInfo;
import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description: 对话服务类
 */
public class ChatHistoryService {

    private static final String TABLE_INFO = "gai_chat_info";

    private static final String ID = "id";

    private static final String INFO_USER_ID = "userid";

    private static final String INFO_ASSISTANT_ID = "assistantid";

    private static final String INFO_SESSION_ID = "sessionid";

    private static final String INFO_CHAT_SESSION_ID = "chatsessionid";

    private static final String TABLE_ITEM = "gai_chat_item";

    private static final String ITEM_CHAT_INFO_ID = "chatinfoid";

    private static final String ITEM_TYPE = "type";

    private static final String ITEM_CONTENT = "content_tag";

    private static final String ITEM_THOUGHT = "thought_tag";

    private static final String ITEM_TIME = "time";

    private ChatHistoryService() {
    }
    private static final Log logger = LogFactory.getLog(ChatHistoryService.class);

    /**
     * Cache key for the JSON list of prompt ids whose message lists belong to this chat session.
     */
    private static String getChatPromptKey(String chatSessionId) {
        return chatSessionId + "_P_L";
    }

    /**
     * Cache key for the chat info row id, stored as a decimal string so the table lookup runs only
     * when this entry is absent.
     */
    private static String getChatInfoIdKey(String chatSessionId) {
        return chatSessionId + "_C_ID";
    }

    /**
     * Returns without writing anything when the session has no context, or when a chat info id
     * must be created but the context has no assistant.
     */
    public static void save(String chatSessionId, long promptId, List<ChatItem> chatItemList) {
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context == null) {
            logger.error("chat session id : {} 没有上下文", chatSessionId);
            return;
        }

        IAppCache chatSessionCache = EngineCache.getAppCache(chatSessionId);
        String chatInfoIdStr = chatSessionCache.get(getChatInfoIdKey(chatSessionId), String.class);
        long chatInfoId;

        // No cached chat info id: an existing row with this chat session id is reused, otherwise a
        // new one is inserted, and its id is then cached.
        if (chatInfoIdStr == null) {
            Assistant assistant = context.getAssistant();
            if (assistant == null) {
                logger.error("chat session id : {} 上下文中没有绑定助手", chatSessionId);
                return;
            }
            ChatInfo chatInfo = new ChatInfo(context.getUserId(), assistant.getId(), context.getGlobalSessionId(), chatSessionId);
            chatInfoId = saveOrGetChatInfo(chatInfo);
            chatSessionCache.put(getChatInfoIdKey(chatSessionId), String.valueOf(chatInfoId));
            // Dropping the prompt list here means the set read further down starts empty, so only
            // this promptId is listed afterwards, though older per-prompt lists stay cached under
            // their own keys.
            chatSessionCache.remove(getChatPromptKey(chatSessionId));
        } else {
            chatInfoId = Long.parseLong(chatInfoIdStr);
        }

        // Messages already cached for this prompt come first, so repeated saves with the same
        // promptId keep appending; type 0 fills the first text argument, 1 the second, and any
        // other type the third.
        List<UserHistoryMessage> list = getPromptHistoryFromCache(chatSessionId, promptId);
        for (ChatItem chatItem : chatItemList) {
            if (chatItem.getType() == 0) { // 用户问题
                list.add(new UserHistoryMessage(chatItem.getContent(), "", "", chatItem.getTime()));
            } else if (chatItem.getType() == 1) { // 助手回复
                list.add(new UserHistoryMessage("", chatItem.getContent(), "", chatItem.getTime()));
            } else {
                list.add(new UserHistoryMessage("", "", chatItem.getContent(), chatItem.getTime()));
            }
        }
        // 将全部历史消息放入缓存
        chatSessionCache.put(String.valueOf(promptId), JSON.toJSONString(list));
        // The set removes a duplicate prompt id; the stored list follows HashSet iteration order,
        // not the order of saves.
        Set<Long> promptSet = getChatHistoryPromptSet(chatSessionId);
        promptSet.add(promptId);
        List<Long> promptList = new ArrayList<>(promptSet);
        chatSessionCache.put(getChatPromptKey(chatSessionId), JSON.toJSONString(promptList));

        // The rows are inserted after the cache writes, so if this insert fails the cache already
        // holds the new messages.
        saveChatItemList(chatInfoId, chatItemList);
    }

    /**
     * Returns an empty set when nothing is cached under the prompt list key.
     */
    private static Set<Long> getChatHistoryPromptSet(String chatSessionId) {
        IAppCache chatSessionCache = EngineCache.getAppCache(chatSessionId);
        String chatHistoryStr = chatSessionCache.get(getChatPromptKey(chatSessionId), String.class);
        List<Long> promptList;
        if (chatHistoryStr == null) {
            promptList = new ArrayList<>();
        } else {
            promptList = JSON.parseArray(chatHistoryStr, Long.class);
        }
        return new HashSet<>(promptList);
    }

    /**
     * Merges the cached messages of every listed prompt, sorts them by time and keeps at most the
     * newest chatHistory of them; zero or a negative count returns an empty array without reading
     * the cache.
     */
    public static UserHistoryMessage[] getByChatSessionId(int chatHistory, String chatSessionId) {
        if (chatHistory <= 0) {
            return new UserHistoryMessage[0];
        }

        Set<Long> promptSet = getChatHistoryPromptSet(chatSessionId);

        if (promptSet.isEmpty()) {
            return new UserHistoryMessage[0];
        }

        List<UserHistoryMessage> userHistoryMessages = new ArrayList<>();
        for (long promptId : promptSet) {
            userHistoryMessages.addAll(getPromptHistoryFromCache(chatSessionId, promptId));
        }
        if (userHistoryMessages.isEmpty()) {
            return new UserHistoryMessage[0];
        }
        UserHistoryMessage[] data = new UserHistoryMessage[userHistoryMessages.size()];
        data = userHistoryMessages.toArray(data);

        //手动指定排序规则
        Arrays.sort(data, (r1, r2) -> {
            // Ascending by time; on equal times the message with non-empty user text sorts first,
            // so a question comes before an answer stamped with the same time.
            if (r1.getTime() == r2.getTime()) {
                return Boolean.compare(StringUtils.isNotEmpty(r2.getUser()), StringUtils.isNotEmpty(r1.getUser()));
            }
            return Long.compare(r1.getTime(), r2.getTime());
        });
        // Example: 7 sorted messages and chatHistory 4 copy indexes 3 to 6, the four latest, in
        // ascending order.
        if (data.length <= chatHistory) {
            return data;
        } else {
            UserHistoryMessage[] retChatData = new UserHistoryMessage[chatHistory];
            System.arraycopy(data, data.length - chatHistory, retChatData, 0, chatHistory);
            return retChatData;
        }
    }

    /**
     * Unlike getByChatSessionId, the one prompt's messages are not sorted; the last length entries
     * come back in stored order.
     */
    public static List<UserHistoryMessage> getPromptHistory(String chatSessionId, int length, long promptId) {
        if (length <= 0) {
            return Collections.emptyList();
        }
        return getLast(getPromptHistoryFromCache(chatSessionId, promptId), length);
    }

    /**
     * Returns the same list instance when it is no longer than length; otherwise, for size 5 and
     * length 2, from is 3 and indexes 3 and 4 are copied.
     */
    private static List<UserHistoryMessage> getLast(List<UserHistoryMessage> data, int length) {
        if (data.size() <= length) {
            return data;
        }
        List<UserHistoryMessage> retChatData = new ArrayList<>(length);
        int from = data.size() - length;
        for (int i = from; i < data.size(); i++) {
            retChatData.add(data.get(i));
        }
        return retChatData;
    }

    private static List<UserHistoryMessage> getPromptHistoryFromCache(String chatSessionId, long promptId) {
        String dataStr = EngineCache.getAppCache(chatSessionId).get(String.valueOf(promptId), String.class);
        return toUserHistoryMessageList(dataStr);
    }

    /**
     * A missing cache entry gives a new empty ArrayList, so save can append to the result of a
     * prompt's first lookup.
     */
    private static List<UserHistoryMessage> toUserHistoryMessageList(String dataStr) {
        List<UserHistoryMessage> list;
        if (dataStr != null) {
            list = JSON.parseArray(dataStr, UserHistoryMessage.class);
        } else {
            list = new ArrayList<>();
        }
        return list;
    }

    public static List<UserHistoryMessage> getByAssistantId(int num, long userId, long assistantId) {
        // num is formatted straight into the top clause; rows come newest first by ftime, and
        // queryUserHistory reverses them into ascending time.
        String sql = String.format("select top %s b.fid, b.ftype, b.fcontent_tag, b.ftime from t_gai_chat_info a join t_gai_chat_item b on a.fid = b.fchatinfoid " +
                "where a.fuserid = ? and a.fassistantid = ? order by b.ftime desc", num);
        Object[] param = {userId, assistantId};
        return queryUserHistory(sql, param);
    }

    /**
     * Type 0 sets the user text and any other type the assistant text, with the other side set to
     * an empty string; only type, content and time are copied.
     */
    private static List<UserHistoryMessage> queryUserHistory(String sql, Object[] param) {
        ResultSetHandler<List<UserHistoryMessage>> action = new ResultSetHandler<List<UserHistoryMessage>>() {

            @Override
            public List<UserHistoryMessage> handle(ResultSet rs) throws Exception {
                List<UserHistoryMessage> userHistoryList = new ArrayList<>(10);
                while (rs.next()) {
                    UserHistoryMessage message = new UserHistoryMessage();
                    // 类型为0表示用户问题，否则为助手回复
                    int type = rs.getInt("ftype");
                    String content = rs.getString("fcontent_tag");
                    long time = rs.getLong("ftime");
                    if (type != 0) {
                        message.setAssistant(content);
                        message.setUser("");
                    } else {
                        message.setUser(content);
                        message.setAssistant("");
                    }
                    message.setTime(time);
                    userHistoryList.add(message);
                }
                return userHistoryList;
            }
        };
        // Runs on the "aidb" route; reversing turns the descending query order into oldest-first.
        List<UserHistoryMessage> userHistoryList = DB.query(new DBRoute("aidb"), sql, param, action);
        Collections.reverse(userHistoryList);
        return userHistoryList;
    }

    /**
     * The first row matching the chat session id wins; otherwise a generated id is inserted
     * together with user, assistant and session ids, and that id is returned.
     */
    private static long saveOrGetChatInfo(ChatInfo chatInfo) {
        String chatSessionId = chatInfo.getChatSessionId();
        DynamicObjectCollection objs = QueryServiceHelper.query(TABLE_INFO, ID, new QFilter[]{new QFilter(INFO_CHAT_SESSION_ID, "=", chatSessionId)});
        long chatInfoId;
        if (null != objs && !objs.isEmpty()) {
            // chatSessionId已经存在，返回现有的id
            chatInfoId = objs.get(0).getLong(ID);
        } else {
            chatInfoId = DB.genLongId(TABLE_INFO);

            // 插入新数据，并返回id
            DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject(TABLE_INFO);
            dObj.set(ID, chatInfoId);
            dObj.set(INFO_USER_ID, chatInfo.getUserId());
            dObj.set(INFO_ASSISTANT_ID, chatInfo.getAssistantId());
            dObj.set(INFO_SESSION_ID, chatInfo.getSessionId());
            dObj.set(INFO_CHAT_SESSION_ID, chatInfo.getChatSessionId());
            DynamicObject[] objects = {dObj};
            SaveServiceHelper.save(objects);
        }
        return chatInfoId;
    }

    /**
     * Ids are allocated in one call, one per item in list order; NUL characters are stripped from
     * content and thought, and a null value is stored as an empty string.
     */
    private static void saveChatItemList(long chatInfoId, List<ChatItem> chatItemList) {
        DynamicObject[] objects = new DynamicObject[chatItemList.size()];
        long[] ids = DB.genLongIds(TABLE_ITEM, chatItemList.size());
        for (int i = 0; i < chatItemList.size(); i++) {
            DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject(TABLE_ITEM);
            ChatItem chatItem = chatItemList.get(i);
            dObj.set(ID, ids[i]);
            dObj.set(ITEM_CHAT_INFO_ID, chatInfoId);
            dObj.set(ITEM_TYPE, chatItem.getType());
            if (chatItem.getContent() != null) {
                dObj.set(ITEM_CONTENT, chatItem.getContent().replace("\0", ""));
            } else {
                dObj.set(ITEM_CONTENT, "");
            }

            if (chatItem.getThink() != null) {
                dObj.set(ITEM_THOUGHT, chatItem.getThink().replace("\0", ""));
            } else {
                dObj.set(ITEM_THOUGHT, "");
            }
            dObj.set(ITEM_TIME, chatItem.getTime());
            objects[i] = dObj;
        }
        SaveServiceHelper.save(objects);
    }

}
