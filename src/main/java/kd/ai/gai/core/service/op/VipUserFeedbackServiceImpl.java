/*
 * Sends a like or dislike to the VIP knowledge open API. report reads the question message from
 * params, finds the assistant reply of the same chat trace, takes questionId from that reply's
 * JSON configTag, and builds the request body from the feedback event. A missing reply or
 * configTag ends with an error log. Any exception, including bad JSON or a non-numeric feedback
 * type, is caught and logged, so nothing reaches the caller.
 */
package kd.ai.gai.core.service.op;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.vipknowledge.KnowledgeOpenApiService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class VipUserFeedbackServiceImpl implements IRemoteUserFbService {

    private static final Log logger = LogFactory.getLog(VipUserFeedbackServiceImpl.class);

    @Override
    public void report(Map<String, Object> params) {
        try {
            Message message = (Message) params.get("userMessage");
            Message agentMessage = MessageService.getAgentMessage(message.getChatTraceId(), ChatMessageTypeEnum.ASSISTANT);
            if (agentMessage == null) {
                logger.error("agentMessage is null");
                return;
            }
            if (StringUtils.isBlank(agentMessage.getConfigTag())) {
                logger.error("agentMessage configTag is null");
                return;
            }
            UserFeedbackEventParams userFeedbackEventParams = (UserFeedbackEventParams) params.get("userFeedbackEventParams");
            JSONObject object = JSON.parseObject(agentMessage.getConfigTag());
            HashMap<String, Object> body = new HashMap<>();
            body.put("questionId", object.getString("questionId"));
            body.put("feedback", Integer.parseInt(userFeedbackEventParams.getFeedbackType()));
            // value is true only when opType is 1.
            body.put("value", convertValue(userFeedbackEventParams.getOpType()));
            String contentType = convertContentType(userFeedbackEventParams.getContentType());
            body.put("feedbackType", contentType);
            String content = userFeedbackEventParams.getContent();
            // Content, or a blank content type, forces feedbackType "5" and carries the content as
            // the remark. For example, contentType "3,4" with empty content sends "3", while the
            // same type with content "slow" sends "5" plus the remark.
            if (StringUtils.isBlank(contentType) || StringUtils.isNotEmpty(content)) {
                body.put("feedbackRemark", content);
                body.put("feedbackType", "5");
            }
            String s = KnowledgeOpenApiService.userFeedback(body);
            // A non-success response is only logged; nothing is retried.
            if (StringUtils.isNotBlank(s)) {
                JSONObject result = JSON.parseObject(s);
                if (!result.getBooleanValue("success")) {
                    logger.info(s);
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Keeps only the first comma-separated entry; blank input gives an empty string.
     */
    private String convertContentType(String contentType) {
        if (StringUtils.isBlank(contentType)) {
            return "";
        } else {
            String[] split = contentType.split(",");
            return split[0];
        }
    }

    private boolean convertValue(int opType) {
        return opType == 1;
    }
}
