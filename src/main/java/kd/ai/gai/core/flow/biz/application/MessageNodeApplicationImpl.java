/*
 * Emits a flow's message node to the chat session. When invoked, it builds a message from the
 * node's message params, logs it, and stops early if the flow has been stopped for the session.
 * Otherwise it renders the elements as tagged text for the chat history and stores that as a
 * process message. It marks the stored record disabled when the node does not save messages, then
 * pushes the elements to the client under the stored message id.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.handler.StopStreamHandler;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.execution.IParamManager;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MessageNodeApplicationImpl extends AbstractNodeApplication<MessageAction> {

    private static final Log log = LogFactory.getLog(MessageNodeApplicationImpl.class);

    public MessageNodeApplicationImpl(Context context, Flow gaiFlow, MessageAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        MsgNodeMessage message = buildNodeMessage(gaiFlow, action, e);
        getLog(e).logInput("message", message.getElementList());
        // The input is logged before this check, so a stopped flow still shows the message in the
        // node log but stores and pushes nothing.
        if (StopStreamHandler.isStopped(context.getChatSessionId(), message.getFlowId())) {
            log.warn("flow {} is stopped.", message.getFlowId());
            return;
        }
        List<MsgNodeMessage.MessageElement> messageElementList = message.getElementList();
        String userContent = messageToHistory(messageElementList);
        context.getSlideenv();
        Map<String, Object> tagMap = new HashMap<>();
        // These tags are stored as JSON with the message; replaceLast mirrors the node setting and
        // concatLast is always false.
        tagMap.put("replaceLast", message.isReplaceLastMessage());
        tagMap.put("concatLast", false);
        Message chatMessage = MessageService.insertMessage(context.getChatSessionId(), userContent, "", JSON.toJSONString(tagMap), context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS, context.messageIsEnable());
        // The message is always inserted first; when saving is turned off, the record is then
        // loaded, its enable field set to NO and saved again, so it stays stored but flagged
        // disabled.
        judgeIfSaveMessage(action, chatMessage);
        // The pushed elements carry the stored message's id as a string, tying what the client
        // shows to the record just written.
        PushMsgService.pushMultiMsg(context, message.isReplaceLastMessage(), messageElementList, StrUtils.longAsString(chatMessage.getMessageId()), action);
        action.setName(e.getDefine().getTitle());
    }

    private void judgeIfSaveMessage(MessageAction action, Message chatMessage) {
        if (!action.isSaveMessage()) {
            DynamicObject messageDo = BusinessDataServiceHelper.loadSingle(chatMessage.getMessageId(), GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
            messageDo.set("enable", EnableEnum.NO.getKeyStr());
            SaveServiceHelper.save(new DynamicObject[]{messageDo});
        }
    }

    /**
     * Each known element type becomes a piece of text: Text items are followed by a space and CR
     * LF, links, iframes and pictures are wrapped in their own bracket tags, and other types are
     * dropped. For example, Text "Hi" then Picture "a.png" gives "Hi
     * \r\n[gaiimgurl]a.png[/gaiimgurl]".
     */
    public static String messageToHistory(List<MsgNodeMessage.MessageElement> messageElementList) {
        StringBuilder inputBuilder = new StringBuilder();
        for (MsgNodeMessage.MessageElement item : messageElementList) {
            if (item.getType().equals(MessageType.Text.getValue())) {
                inputBuilder.append(item.getValue()).append(" "+ (char)13 + (char)10);
            } else if (item.getType().equals(MessageType.HyperLink.getValue())) {
                inputBuilder.append("[gaiurl]<urlhref>").append(item.getValue()).append("</urlhref>[/gaiurl]");
            } else if (item.getType().equals(MessageType.Iframe.getValue())) {
                inputBuilder.append("[gaiiframe]").append(item.getValue()).append("[/gaiiframe]");
            } else if (item.getType().equals(MessageType.Picture.getValue())) {
                inputBuilder.append("[gaiimgurl]").append(item.getValue()).append("[/gaiimgurl]");
            }
        }
        return inputBuilder.toString();
    }

    public MsgNodeMessage buildNodeMessage(Flow flow, MessageAction messageAction, Execution e) {
        MsgNodeMessage message = new MsgNodeMessage();
        // The flow id set here is what onApplicationInvoke uses to check whether the flow has been
        // stopped.
        message.setFlowId(flow.getId());
        message.setElementList(toMessages(e, messageAction));
        message.setReplaceLastMessage(messageAction.isReplaceLastMessage());
        return message;
    }

    public List<MsgNodeMessage.MessageElement> toMessages(Execution e, MessageAction messageAction) {
        IParamManager paramManager = getParamManager();
        // Params are gathered across all three directions; only those that are
        // MessageParamDefinition become elements, in the order the list returns them.
        List<ParamDefinition> paramDefList = messageAction.getParamByDirection(ParamDirection.BOTH, ParamDirection.OUTPUT, ParamDirection.INPUT);
        List<MsgNodeMessage.MessageElement> elementList = new ArrayList<>(paramDefList.size());
        paramDefList.forEach(paramDef -> {
            if (paramDef instanceof MessageParamDefinition) {
                MessageParamDefinition messageParamDef = (MessageParamDefinition) paramDef;
                MsgNodeMessage.MessageElement messageElement = new MsgNodeMessage.MessageElement();
                elementList.add(messageElement);
                messageElement.setType(messageParamDef.getMessageType().getValue());
                Object value = paramManager.getParamValue(e, messageAction, messageParamDef);
                // A null value becomes an empty string, so every element has text.
                messageElement.setValue(value == null ? "" : value.toString());
            }
        });
        return elementList;
    }
}
