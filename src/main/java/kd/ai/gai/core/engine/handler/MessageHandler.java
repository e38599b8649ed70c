/*
 * Handles a message flow node unless the flow has been stopped for the chat session. It flattens
 * the node's elements into tagged history text and stores that as a PROCESS chat message with
 * replaceLast and concatLast tags. It then pushes the original elements to the front end under the
 * new message's id. messageToHistory is public static and holds the element-to-text format.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 执行 流程节点中的消息结点
 */
public class MessageHandler implements IMessageHandler<MsgNodeMessage> {

    private static final Log log = LogFactory.getLog(MessageHandler.class);

    @Override
    public Result process(Context context, MsgNodeMessage message) {
        // A stopped flow still returns OK, but nothing is stored or pushed.
        if (StopStreamHandler.isStopped(context.getChatSessionId(), message.getFlowId())) {
            log.warn("flow {} is stopped.", message.getFlowId());
            return new Result(Errors.OK);
        }
        List<MsgNodeMessage.MessageElement> messageElementList = message.getElementList();
        String userContent = messageToHistory(messageElementList);
        context.getSlideenv();
        Map<String, Object> tagMap = new HashMap<>();
        // The tag map is serialized to JSON with concatLast always false, next to the message's
        // replaceLast flag.
        tagMap.put("replaceLast", message.isReplaceLastMessage());
        tagMap.put("concatLast", false);
        Message chatMessage = MessageService.insertMessage(context.getChatSessionId(), userContent, "", JSON.toJSONString(tagMap), context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS, context.messageIsEnable());
        // 通过前端Controller 转发消息给前端
        PushMsgService.pushMultiMsg(context, message.isReplaceLastMessage(), messageElementList, StrUtils.longAsString(chatMessage.getMessageId()));
        return new Result(Errors.OK);
    }

    /**
     * 将messageElementList 转成历史信息
     *
     * @param messageElementList
     */
    public static String messageToHistory(List<MsgNodeMessage.MessageElement> messageElementList) {
        StringBuilder inputBuilder = new StringBuilder();
        // An empty list gives an empty string. Elements of any other type are skipped, and a null
        // type throws.
        for (MsgNodeMessage.MessageElement item : messageElementList) {
            if (item.getType().equals(MessageType.Text.getValue())) {
                // Only text gets a trailing line break: Text "hi" followed by HyperLink "u" gives
                // "hi \r\n[gaiurl]<urlhref>u</urlhref>[/gaiurl]".
                inputBuilder.append(item.getValue()).append(" \r\n");
            } else if (item.getType().equals(MessageType.HyperLink.getValue())) {
                inputBuilder.append("[gaiurl]").append("<urlhref>").append(item.getValue()).append("</urlhref>").append("[/gaiurl]");
            } else if (item.getType().equals(MessageType.Iframe.getValue())) {
                inputBuilder.append("[gaiiframe]").append(item.getValue()).append("[/gaiiframe]");
            } else if (item.getType().equals(MessageType.Picture.getValue())) {
                inputBuilder.append("[gaiimgurl]").append(item.getValue()).append("[/gaiimgurl]");
            }
        }
        return inputBuilder.toString();
    }
}
