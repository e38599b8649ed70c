/*
 * Runs an agent skill synchronously for a caller that passes and receives plain string maps. It
 * creates an API context, stores the input as a user message, starts the agent chat, and then
 * polls the message store until an assistant message with the same run id appears. invokeAction
 * drives the flow. getAssistantMessage(Long) does the polling, getRunMessage turns a found reply
 * into JSON, and the static getAssistantMessage(long) performs one lookup. The run id on the
 * inserted user message is the only link between the started chat and the reply read back later.
 */
package kd.ai.gai.core.engine.sys.action.process;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.ApiChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.SkillSrcEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AgentSyncCall implements IGPTAction {
    private static Log logger = LogFactory.getLog(AgentSyncCall.class);

    /**
     * 同步调用智能体，并轮询返回助手的回复
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        String agentId = map.get("agentId");
        String input = map.get("input");
        // The new context supplies the chat session id; that id keys the context in FlowCacheData
        // and is the session the user message is written to.
        Context context = Context.create(SLIDEENV.API_MSERVICE, 0L, null, null, null, null);
        String chatSessionId = context.getChatSessionId();
        FlowCacheData.putContext(chatSessionId, context);
        Skill skill = new Skill();
        skill.setId(agentId);
        skill.setType(Skill.Type.AGENT);
        skill.setSkillSrc(SkillSrcEnum.USER);
        context.setCurrentSkill(skill);
        FlowCacheData.putContext(chatSessionId, context);
        JSONObject configJo = new JSONObject();
        // The config column gets an empty JSON object. The returned message carries the run id
        // that is used afterwards to find the reply.
        Message userMessage = MessageService.insertMessage(context.getChatSessionId(), input, "", configJo.toJSONString(), skill, ChatMessageTypeEnum.USER, EnableEnum.NO);
        Map<String, String> inParaMap = new HashMap<>();
        inParaMap.put("asTool","true");
        ChatService.startJavaAgentChat(context, userMessage,inParaMap);
        // The call blocks until a reply row for the run exists or the polling window runs out.
        Map<String, String> assistantMessage = this.getAssistantMessage(userMessage.getRunId());
        return assistantMessage;
    }

    /**
     * 轮询获取机器人回信息
     *
     * @param runId
     * @return 回复放在 data 中，超时则为空
     */
    Map<String,String> getAssistantMessage(Long runId) {
        //轮询
        Long start = System.currentTimeMillis();
        Long end = null;
        Map<String,String> result = new HashMap<>();
        // Each pass checks for a stored reply before it sleeps, so an existing reply is returned
        // at once. Elapsed seconds use integer division, so polling continues while elapsed time
        // is under 601000 ms, about 300 checks two seconds apart. If no reply arrives in that
        // time, the map is returned without a data entry.
        do {
            String runMessage = getRunMessage(runId);
            if (runMessage != null) {
               result.put("data",runMessage);
               break;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an unchecked exception instead of returning a
                // partial result.
                throw new RuntimeException(e);
            }
            end = System.currentTimeMillis();
        } while (((end - start) / 1000) <= 600);
        return result;
    }

    public String getRunMessage(long runId) {
        // A primitive long argument resolves to the static lookup below, not to the polling
        // overload that takes Long, so there is no recursion.
        ApiChatMessageDTO apiChatMessageDTO = getAssistantMessage(runId);
        if (apiChatMessageDTO == null) {
            return null;
        }
        // The DTO is wrapped in BaseResult before it is serialised, so callers receive the whole
        // result envelope as the data string.
        String result = JSONObject.toJSONString(new BaseResult(apiChatMessageDTO));
        logger.info("runMessage result:{}", result);
        return result;
    }

    public static ApiChatMessageDTO getAssistantMessage(long runId) {
        ApiChatMessageDTO apiChatMessageDTO = null;
        // Only an assistant-type row for the run matches, which keeps the user message of the same
        // run out. Returns null while the reply is not stored yet.
        DynamicObject messageDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), new QFilter("runid", "=", runId).and("type", "=", ChatMessageTypeEnum.ASSISTANT.getId()).toArray());
        if (messageDo != null) {
            Long sessionId = messageDo.getLong("sessionid");
            ChatSessionDTO chatSessionDTO = ChatService.getChatSession(sessionId);

            apiChatMessageDTO = new ApiChatMessageDTO();
            // chatSessionId comes from the session record, while sessionId is the numeric session
            // key written as text.
            apiChatMessageDTO.setChatSessionId(chatSessionDTO.getId());
            apiChatMessageDTO.setSessionId(StrUtils.longAsString(sessionId));
            apiChatMessageDTO.setRunId(StrUtils.longAsString(runId));
            apiChatMessageDTO.setMessageId(StrUtils.longAsString((Long) messageDo.getPkValue()));
            // The reply text is read from content_tag, and the creation time is formatted with the
            // platform date-time pattern.
            apiChatMessageDTO.setMessage(messageDo.getString("content_tag"));
            apiChatMessageDTO.setType(messageDo.getLong("type"));
            apiChatMessageDTO.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(messageDo.getDate("createtime")));
        }
        return apiChatMessageDTO;
    }
}
