/*
 * Handles a flow node that pauses to ask the user something and resumes when the answer arrives.
 * process caches a callback message naming the session, flow and node. It then saves the question
 * as a history message flagged askUser and pushes it to the client with that message id. callback
 * reloads the session context and flow from FlowCacheData and maps the reply onto the node's
 * declared output variables. It stores them as the node's data and has FlowNextHandler continue
 * from that node.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.MessageConfig;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.engine.message.AskUserMessage;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class AskUserHandler implements IMessageHandler<AskUserMessage>, IActionCallBack<AskUserCallbackMessage> {

    private static final Log log = LogFactory.getLog(AskUserHandler.class);

    @Override
    public Result process(Context context, AskUserMessage message) {
        AskUserCallbackMessage callbackMessage = new AskUserCallbackMessage();
        callbackMessage.setChatSessionId(context.getChatSessionId());
        callbackMessage.setFlowId(message.getFlowId());
        callbackMessage.setNodeId(message.getNodeId());
        // 缓存下回调消息，等待回调
        FlowCacheData.putCache(context.getChatSessionId(), context.getChatSessionId() +"_ASK_USER", JSONObject.toJSONString(callbackMessage));

        // 将消息拼装为历史消息
        String userContent = MessageHandler.messageToHistory(message.getElementList());
        // 构建消息配置
        MessageConfig messageConfig = new MessageConfig();
        messageConfig.setAskUser(Boolean.TRUE);

        // 马上将最新的消息保存到历史消息中
        Message chatMessage = MessageService.insertMessage(context.getChatSessionId(), userContent, "", messageConfig.toString(), context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS, context.messageIsEnable());
        
        // 推送消息
        PushMsgService.pushAskUser(context, message.getElementList(), StrUtils.longAsString(chatMessage.getMessageId()), messageConfig, message.isAllowUserInput(), message.isSseAutoClose());

        return new Result(Errors.OK, true);
    }

    @Override
    public void callback(AskUserCallbackMessage callbackMessage) {
        Context context = FlowCacheData.getContext(callbackMessage.getChatSessionId());
        // If the context or flow has been evicted, the answer is logged and dropped, and the flow
        // does not advance.
        if (context == null) {
            log.error("会话ID（{}）的上下文不存在，有可能被清除", callbackMessage.getChatSessionId());
            return;
        }

        Flow flow = FlowCacheData.getFlowById(callbackMessage.getChatSessionId(), callbackMessage.getFlowId());
        if (flow == null) {
            log.error("无法找到流程ID（{}）的缓存信息，有可能被清除", callbackMessage.getFlowId());
            return;
        }

        // 回调信息，构建输出参数
        Map<String, String> outData = new HashMap<>();
        // Dereferenced without a check, so the callback must carry a chat message.
        ChatMessage chatMessage = callbackMessage.getChatMessage();
        if (chatMessage.getInParaMap() != null && !chatMessage.getInParaMap().isEmpty()) {
            // 取出inParaMap，将inPara中的变量拿出来放在output中
            Map<String, String> inData = chatMessage.getInParaMap();

            // 将定义的输出参数变量，从消息中拿出来，放在output中
            AskUserAction askUserAction = (AskUserAction) flow.findActionById(callbackMessage.getNodeId());
            // Only declared output names with non-null values are copied; example: outputs a and b
            // with inParaMap {a=1, c=3} give outData {a=1}.
            for (Var var : askUserAction.getOutputVarList()) {
                String val = inData.get(var.getName());
                if (val != null) {
                    outData.put(var.getName(), val);
                }
            }
        }

        // 用户输入的文字不为空时，作为askUser_output参数输出
        if (StringUtils.isNotEmpty(chatMessage.getUserInput())) {
            // Put after the declared variables, so the typed text overwrites any declared output
            // named askUser_output.
            outData.put("askUser_output", chatMessage.getUserInput());
        }

        // 将参数缓存到输出
        FlowCacheData.setFlowNodeData(context.getChatSessionId(), callbackMessage.getFlowId(), callbackMessage.getNodeId(),
                outData);

        // 流程处理
        FlowNextHandler.next(context, callbackMessage.getFlowId(), callbackMessage.getNodeId());
    }

}
