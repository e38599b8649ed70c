/*
 * Suspends a flow at an ask-user node and puts the question to the user. invoke() first runs the
 * shared pre-node steps from BaseNodeApplication, then builds the question from the node's
 * configuration. It caches the question with a JSON snapshot of the flow runtime under the chat
 * session, saves the question in the message history and pushes it to the client.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.MessageConfig;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.handler.MessageHandler;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.engine.message.AskUserMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AskUserNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {
    private static final Log log = LogFactory.getLog(AskUserNodeApplication.class);
    private Context context;
    private Flow gaiFlow;
    private AskUserAction action;

    public AskUserNodeApplication(Context context, Flow gaiFlow, AskUserAction action) {
        this.context = context;
        this.gaiFlow = gaiFlow;
        this.action = action;
    }

    @Override
    public void onAttachBreakpoint() {

    }

    @Override
    public void onDetachBreakpoint() {

    }

    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    public void invoke(Execution e) {
        // Taken before the environment is set up, so the start time stored in the callback message
        // also covers the pre-node steps.
        long start = System.currentTimeMillis();
        initExecEnv(context, action, gaiFlow, e);
        // Must come after initExecEnv, because the element list is resolved against the Execution,
        // whose parent properties and variable types that step has just loaded.
        AskUserMessage message = buildAskUserMessage(context, gaiFlow, action, e);
        AskUserCallbackMessage callbackMessage = new AskUserCallbackMessage();
        callbackMessage.setChatSessionId(context.getChatSessionId());
        callbackMessage.setFlowId(message.getFlowId());
        callbackMessage.setNodeId(message.getNodeId());
        callbackMessage.setMessage(message);
        callbackMessage.setStartTs(start);
        FlowRuntime runtime = e.getRuntime();
        // The runtime snapshot goes into the callback message alongside the question, so the
        // cached entry holds the flow state as it stood at this node.
        Map<String, Object> runtimeDoc = runtime.toJson();
        callbackMessage.setRuntimeDoc(runtimeDoc);
        // Stored in the session's flow cache under the key chatSessionId + "_ASK_USER", and
        // written before the question is pushed.
        FlowCacheData.putCache(context.getChatSessionId(), context.getChatSessionId() + "_ASK_USER", JSONObject.toJSONString(callbackMessage));

        // The same element list that is pushed to the client is flattened into the text stored as
        // the history entry.
        String userContent = MessageHandler.messageToHistory(message.getElementList());
        MessageConfig messageConfig = new MessageConfig();
        messageConfig.setAskUser(true);
        // The message is inserted first because its generated id is needed by the push call below;
        // the config marks it as an ask-user process message.
        Message chatMessage = MessageService.insertMessage(context.getChatSessionId(), userContent, "", messageConfig.toString(), context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS, context.messageIsEnable());
        PushMsgService.pushAskUser(context, message.getElementList(), StrUtils.longAsString(chatMessage.getMessageId()), messageConfig, message.isAllowUserInput(), message.isSseAutoClose());
    }

    /**
     * Copies session, flow and node ids plus the input and behaviour flags from the AskUserAction;
     * the elements come from FlowUtils.toMessages applied to the node's variables and input
     * mappings.
     */
    public AskUserMessage buildAskUserMessage(Context context, Flow flow, AskUserAction askUserAction, Execution e) {
        AskUserMessage message = new AskUserMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(flow.getId());
        message.setNodeId(askUserAction.getId());
        message.setElementList(FlowUtils.toMessages(context, askUserAction.getVarList(), askUserAction.getInParamMap(), askUserAction, e));
        message.setAllowUserInput(askUserAction.isAllowUserInput());
        message.setSseAutoClose(askUserAction.isSseAutoClose());
        return message;
    }
}
