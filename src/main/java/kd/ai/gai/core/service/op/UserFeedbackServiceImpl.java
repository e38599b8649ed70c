/*
 * Records user feedback on an assistant reply as a GAI_USER_FEEDBACK document keyed by chat trace
 * id, and for the VIP knowledge skill also forwards it to a remote feedback service.
 * reportUserFeedback filters events by client environment and hands them to ThreadUtils.execute,
 * where report does the work. On cancel, report resets the existing record. Otherwise it finds the
 * user's question message, then either creates a record from the chat session or updates the
 * existing one, and saves it. queryAnswer rebuilds the assistant's reply text for updates, and
 * sendUserFeedbackRemote runs only on the update path.
 */
package kd.ai.gai.core.service.op;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.FeedParams;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.op.ClientTypeEnum;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.service.GaiCosmicAppService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.ai.gai.vipknowledge.KnowledgeService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户反馈
 */
public class UserFeedbackServiceImpl implements IUserFeedbackService {

    private static final Log log = LogFactory.getLog(UserFeedbackServiceImpl.class);

    @Override
    public void reportUserFeedback(UserFeedbackEventParams userFeedbackEventParams) {
        SLIDEENV slideEnv = userFeedbackEventParams.getSlideenv();
        // 仅处理 MAIN、H5、HTTP_API 端
    	if (slideEnv != SLIDEENV.MAIN && slideEnv != SLIDEENV.H5 && slideEnv != SLIDEENV.HTTP_API) {
        	// Events from other environments are dropped here, before any work is handed to
        	// another thread.
        	return;
        }
        // The lookup and save run through ThreadUtils, so reportUserFeedback returns without
        // waiting for them.
        ThreadUtils.execute(() -> {
            report(userFeedbackEventParams);
        });
    }

    /**
     * 上报到单据
     *
     * @param userFeedbackEventParams
     */
    private void report(UserFeedbackEventParams userFeedbackEventParams) {
        FeedParams feedParams = userFeedbackEventParams.getFeedParams();
        log.info("feedParams:{}", JSONObject.toJSONString(feedParams));
        String monitorTraceId = userFeedbackEventParams.getChatTraceId();
        // 取消后把反馈类型修改为OK，内容修改为空
        if (userFeedbackEventParams.getOpType() == EnableEnum.NO.getKey()) {
            // Cancel takes this path even when feedParams is present, and the record is looked up
            // by the event's chat trace id only.
            cancelFeedback(monitorTraceId);
            return;
        }

        // 获取用户提问的问题
        Message userMessage = null;
        // The event's chat trace id is tried first; an empty id skips straight to the feedParams
        // id.
        if (StringUtils.isNotEmpty(monitorTraceId)) {
            userMessage = MessageService.getAgentMessage(monitorTraceId, ChatMessageTypeEnum.USER);
        }
        // 未取到时，使用APP传入的monitorTraceId重新查询
        if (userMessage == null && (feedParams != null)) {
            // From here on, monitorTraceId holds the feedParams value, so both the record lookup
            // below and the stored chattraceid use it instead of the event's id.
            monitorTraceId = feedParams.getMonitorTraceId();
            userMessage = MessageService.getAgentMessage(monitorTraceId, ChatMessageTypeEnum.USER);
            log.info("APP monitorTraceId: {}, GAI monitorTraceId: {}", feedParams.getMonitorTraceId(), monitorTraceId);
        }
        // Without a question message, nothing is created or updated; only the error below is
        // logged.
        if (userMessage != null) {
            // The record is found by chattraceid, so repeated events on the same trace reach the
            // update branch rather than creating another record.
            DynamicObject fbDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_USER_FEEDBACK.getId(),
                    new QFilter("chattraceid", "=", monitorTraceId).toArray());

            // 未找到反馈单据，新建
            if (fbDo == null) {
                // A new record takes its agent, client type and operator from the chat session of
                // the question; feedback content and answer are left empty and are filled by later
                // updates on the same trace.
                RequestContext rc = RequestContext.get();
                ChatSessionDTO chatSessionDTO = ChatService.getChatSession(userMessage.getSessionId());
                // The session's user id is loaded as a bos_user; when none is found, sysuser and
                // sysuserorg fall back to the current request's user and org.
                DynamicObject userDo = BusinessDataServiceHelper.loadSingle(chatSessionDTO.getUserId(), "bos_user");
                fbDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_USER_FEEDBACK.getId());
                fbDo.set("agent", userMessage.getSkillId());
                fbDo.set("clienttype", chatSessionDTO.getClientType());
                fbDo.set("creator", userDo);
                // getOpTimeTs is read as epoch milliseconds.
                fbDo.set("optime", new Date(userFeedbackEventParams.getOpTimeTs()));
                fbDo.set("opusername", chatSessionDTO.getOpUserName());
                fbDo.set("sysuser", userDo != null ? userDo.getPkValue() : rc.getCurrUserId());
                fbDo.set("sysuserorg", userDo != null ? UserServiceHelper.getUserMainOrgId((Long) userDo.getPkValue()) : rc.getOrgId());
                // 用户反馈参数
                fbDo.set("feedbacktype", userFeedbackEventParams.getFeedbackType());
                fbDo.set("contenttype", null);
                fbDo.set("content", null);
                fbDo.set("question", userMessage.getContentTag());
                fbDo.set("answer", null);
                fbDo.set("traceid", userFeedbackEventParams.getTraceId());
                fbDo.set("chatsessionid", chatSessionDTO.getId());
                fbDo.set("chattraceid", monitorTraceId);
                fbDo.set("agenttype", userMessage.getSkillType());
                fbDo.set("agentname", AgentService.getAgentName(userMessage.getSkillType(), userMessage.getSkillId()));
                fbDo.set("assistant", userMessage.getAssistantId());
            // 找到反馈单据，进行更新
            } else {
                // Without feedParams, the event's own fields are written, and the answer is
                // rebuilt from stored messages with the event's error message appended.
                if (feedParams == null) {
                    String answer = queryAnswer(monitorTraceId, userFeedbackEventParams.getErrorMsg(), userMessage.getSkillType());
                    // 用户反馈参数
                    fbDo.set("feedbacktype", userFeedbackEventParams.getFeedbackType());
                    fbDo.set("optime", new Date(userFeedbackEventParams.getOpTimeTs()));
                    fbDo.set("contenttype", userFeedbackEventParams.convertContentName());
                    fbDo.set("content", userFeedbackEventParams.getContent());
                    fbDo.set("answer", answer);
                } else {
                    String chatsessionid = feedParams.getChatSessionId();
                    String feedbackSource = feedParams.getFeedbackSource();
                    log.info("chatSessionId:{} feedbackSource:{}", chatsessionid, feedbackSource);
                    // The operator is resolved by phone number; the returned map's userId and
                    // orgId entries become sysuser and sysuserorg below.
                    Map<String, Long> userInfoByPhone = GaiCosmicAppService.getUserInfoByPhone(feedParams.getPhone());
                    // A message supplied in feedParams is used as the answer unchanged; otherwise
                    // the answer is rebuilt from the assistant message of the feedParams trace id,
                    // with no error suffix.
                    String answer = StringUtils.isNotEmpty(feedParams.getMessage()) ? feedParams.getMessage() : queryAnswer(feedParams.getMonitorTraceId(), null, userMessage.getSkillType());
                    // 用户反馈参数
                    long clientTypeId = ClientTypeEnum.OTHER.getId();
                    // The default feedback type is the raw like value as text. Only COSMIC_APP
                    // sources change it: 1 maps to LIKE, 2 maps to TAP, and the client type
                    // becomes CUSTOM. For example, like=2 from COSMIC_APP stores TAP's id with
                    // CUSTOM, while like=2 from another source stores "2" with OTHER.
                    String feedbackType = String.valueOf(feedParams.getLike());
                    if (StringUtils.equalsIgnoreCase(feedbackSource, "COSMIC_APP")) {
                        clientTypeId = ClientTypeEnum.CUSTOM.getId();
                        if (feedParams.getLike() == 1) {
                            feedbackType = UserFeedbackTypeEnum.LIKE.getId();
                        } else if (feedParams.getLike() == 2) {
                            feedbackType = UserFeedbackTypeEnum.TAP.getId();
                        }
                    }
                    fbDo.set("clienttype", clientTypeId);
                    fbDo.set("feedbacktype", feedbackType);
                    // Unlike the other branches, the operation time here is the server's current
                    // time rather than the event timestamp.
                    fbDo.set("optime", System.currentTimeMillis());
                    fbDo.set("contenttype", feedParams.getFeedType());
                    fbDo.set("content", feedParams.getFeedContent());
                    fbDo.set("answer", answer);
                    fbDo.set("opusername", feedParams.getUserName());
                    fbDo.set("sysuser", userInfoByPhone.get("userId"));
                    fbDo.set("sysuserorg", userInfoByPhone.get("orgId"));
                }
                // Runs for both update variants but not for new records, and runs before the save,
                // so the remote side receives fbDo with the values just set but not yet stored.
                sendUserFeedbackRemote(userFeedbackEventParams, fbDo, userMessage);
            }
            // 保存单据
            SaveServiceHelper.save(new DynamicObject[]{fbDo});

        } else {
            log.error("monitorTraceId : {} userMessage not found", monitorTraceId);
        }
    }

    private void sendUserFeedbackRemote(UserFeedbackEventParams userFeedbackEventParams, DynamicObject fbDo, Message userMessage) {
        // Only messages from the VIP knowledge skill are forwarded; every other skill returns here
        // without a remote call.
        if (userMessage.getSkillId().equals(KnowledgeService.getVipKnowledgeSkillId())) {
            // 只有点赞点踩的时候才进行推送
            String[] fbType = new String[]{"0", "1"};
            // Types are compared as strings, so the event must carry exactly "0" or "1".
            if (!Arrays.asList(fbType).contains(userFeedbackEventParams.getFeedbackType())) {
                return;
            }
            // VipUserFeedbackServiceImpl reads the userFeedbackEventParams and userMessage entries
            // from this map.
            IRemoteUserFbService remoteService = IRemoteUserFbService.create(IRemoteUserFbService.FeedbackClassType.VIP_KNOWLEDGE);
            Map<String, Object> params = new HashMap<>();
            params.put("userFeedbackEventParams", userFeedbackEventParams);
            params.put("feedbackObject", fbDo);
            params.put("userMessage", userMessage);
            remoteService.report(params);
        }
    }

    /**
     * 取消评价时，修改为OK，并清空内容
     *
     * @param monitorTraceId
     */
    private static void cancelFeedback(String monitorTraceId) {
        // Loads the record by trace id and writes OK with empty content type and content; the save
        // replaces any earlier feedback type.
        DynamicObject fbDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_USER_FEEDBACK.getId(),
                new QFilter("chattraceid", "=", monitorTraceId).toArray());
        fbDo.set("feedbacktype", UserFeedbackTypeEnum.OK.getId());
        fbDo.set("contenttype", null);
        fbDo.set("content", null);
        // 保存单据
        SaveServiceHelper.save(new DynamicObject[]{fbDo});
    }

    /**
     * 获取AI回复答案
     *
     * @param monitorTraceId 监控traceId
     * @param errorMsg       错误信息
     * @param skillType      技能类型
     * @return 返回的回答
     */
    private String queryAnswer(String monitorTraceId, String errorMsg, String skillType) {
        String answer = null;
        // The localized prefix is always formatted, but it is kept only when errorMsg is
        // non-empty; otherwise errorMsg becomes null and nothing is appended.
        String tempErrorMsg = String.format("【%s】%s", ResManager.loadKDString("发生异常", "ReportUserFeedbackEventPlugin_0",
                "ai-gai-core", new Object[]{}), errorMsg);
        errorMsg = StringUtils.isNotEmpty(errorMsg) ? tempErrorMsg : null;

        Message assistantMessage = null;
        // PROCESS skills take their reply from ASSISTANT or PROCESS messages; any other skill
        // type, including a null one, reads the ASSISTANT message.
        if (StringUtils.equalsIgnoreCase(skillType, Skill.Type.PROCESS.name())) {
            assistantMessage = MessageService.getProcessAnswerMessage(monitorTraceId,
                    new ChatMessageTypeEnum[]{ChatMessageTypeEnum.ASSISTANT, ChatMessageTypeEnum.PROCESS});
        } else {
            assistantMessage = MessageService.getAgentMessage(monitorTraceId, ChatMessageTypeEnum.ASSISTANT);
        }

        // When no assistant message is found the answer stays null, even if an error message was
        // given.
        if (assistantMessage != null) {
            answer = assistantMessage.getContentTag();
            // For example, thought "T", content "C" and error "E" give "T\nC\n【prefix】E"; with no
            // thought and no error the answer is just "C".
            if (StringUtils.isNotEmpty(assistantMessage.getThought())) {
                answer = String.format("%s\n%s", assistantMessage.getThought(), assistantMessage.getContentTag());
            }
            if (StringUtils.isNotEmpty(errorMsg)) {
                answer = String.format("%s\n%s", answer, errorMsg);
            }
        }
        return answer;
    }
}
