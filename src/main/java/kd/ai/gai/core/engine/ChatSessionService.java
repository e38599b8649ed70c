/*
 * Rebuilds a chat Context from the stored chat session record by reading its context_tag column as
 * JSON. It returns null when no record matches the id or when the column is empty.
 */
package kd.ai.gai.core.engine;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ChatSessionService {
    public static Context getChatContext(String chatSessionId) {
        // Loads only the id, chat session id and context_tag columns of the first record whose
        // chatSessionId equals the argument.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_SESSION.getId(), "id,chatsessionid,context_tag", new QFilter[]{new QFilter("chatSessionId", "=", chatSessionId)});
        if (dynamicObject != null) {
            String contextStr = dynamicObject.getString("context_tag");
            if (StringUtils.isNotEmpty(contextStr)) {
                return JSON.parseObject(contextStr, Context.class);
            }
        }
        return null;
    }
}
