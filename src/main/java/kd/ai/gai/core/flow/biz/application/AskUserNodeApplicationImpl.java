/*
 * Node that asks the user for input. It builds a message from the node's message-type parameters
 * and stores a callback record in the session cache. It then saves the message as a process chat
 * message flagged askUser and pushes the elements to the front end. The push must come after the
 * insert, because it carries the id of the newly saved chat message.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.MessageConfig;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.handler.MessageHandler;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.engine.message.AskUserMessage;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.execution.IParamManager;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AskUserNodeApplicationImpl extends AbstractNodeApplication<AskUserAction> {
    private static final Log log = LogFactory.getLog(AskUserNodeApplicationImpl.class);

    public AskUserNodeApplicationImpl(Context context, Flow gaiFlow, AskUserAction action) {
        super(context, gaiFlow, action);
    }


    @Override
    protected void onApplicationInvoke(Execution e) {
        // 1、构造 message 对象
        AskUserMessage message = buildAskUserMessage(context, gaiFlow, action, e);
        // The built message is written to the node log as its input.
        getLog(e).logInput("message", message);

        // 2、添加数据缓存
        AskUserCallbackMessage callbackMessage = new AskUserCallbackMessage();
        // The callback record holds the session, flow, node, full message and start time, and is
        // cached as a JSON string.
        callbackMessage.setChatSessionId(context.getChatSessionId());
        callbackMessage.setFlowId(message.getFlowId());
        callbackMessage.setNodeId(message.getNodeId());
        callbackMessage.setMessage(message);
        callbackMessage.setStartTs(System.currentTimeMillis());
        // The key depends only on the session id, so every ask-user node in a session writes to
        // the same key, e.g. session "s1" uses "s1_ASK_USER".
        FlowCacheData.putCache(context.getChatSessionId(),
                context.getChatSessionId() + "_ASK_USER",
                JSONObject.toJSONString(callbackMessage));


        // 3、保存 message
        String userContent = MessageHandler.messageToHistory(message.getElementList());
        MessageConfig messageConfig = new MessageConfig();
        messageConfig.setAskUser(Boolean.TRUE);
        // The returned Message supplies the id that is pushed to the front end; the config string
        // carries the askUser flag.
        Message chatMessage = MessageService.insertMessage(context.getChatSessionId(), userContent, "", messageConfig.toString(), context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS, context.messageIsEnable());

        // 4、向前端推送 message
        PushMsgService.pushAskUser(context, message.getElementList(),
                StrUtils.longAsString(chatMessage.getMessageId()), messageConfig, message.isAllowUserInput(), message.isSseAutoClose());
    }


    /**
     * 构造 AskUserMessage 对象
     *
     * @param context
     * @param flow
     * @param askUserAction
     * @return
     */
    public AskUserMessage buildAskUserMessage(Context context, Flow flow, AskUserAction askUserAction, Execution e) {
        // Copies the session, flow id, node id and the two front-end switches, and fills the
        // elements from the node's parameters.
        AskUserMessage message = new AskUserMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(flow.getId());
        message.setNodeId(askUserAction.getId());
        message.setElementList(toMessages(e, askUserAction));
        message.setAllowUserInput(askUserAction.isAllowUserInput());
        message.setSseAutoClose(askUserAction.isSseAutoClose());
        return message;
    }


    /**
     * 将节点转换为 消息集合
     *
     * @param e
     * @param askUserAction
     * @return
     */
    public List<MsgNodeMessage.MessageElement> toMessages(Execution e, AskUserAction askUserAction) {

        IParamManager paramManager = getParamManager();

        // Parameters of all three directions are read; any that are not MessageParamDefinition are
        // skipped, so the list can end up shorter than its capacity.
        List<ParamDefinition> paramDefList = askUserAction.getParamByDirection(ParamDirection.BOTH, ParamDirection.OUTPUT, ParamDirection.INPUT);
        List<MsgNodeMessage.MessageElement> elementList = new ArrayList<>(paramDefList.size());

        paramDefList.forEach(paramDef -> {
            if (paramDef instanceof MessageParamDefinition) {
                MessageParamDefinition messageParamDef = (MessageParamDefinition) paramDef;
                MsgNodeMessage.MessageElement messageElement = new MsgNodeMessage.MessageElement();
                elementList.add(messageElement);

                messageElement.setType(messageParamDef.getMessageType().getValue());
                Object value = paramManager.getParamValue(e, askUserAction, messageParamDef);
                // A null parameter value becomes an empty string; any other value becomes its
                // toString.
                messageElement.setValue(value == null ? "" : value.toString());
            }
        });

        return elementList;
    }


}
