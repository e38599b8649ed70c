/*
 * Routes engine messages to handler classes through two static registries. One maps Message types
 * to IMessageHandler implementations and the other maps ActionCallbackMessage types to
 * IActionCallBack implementations. runHandler and callback look up the message's exact runtime
 * class, create a new handler instance for each call, and invoke process or callback on it.
 * Built-in mappings are filled at class load, and the register and unRegister methods change them
 * afterwards through plain HashMap operations with no locking.
 */
package kd.ai.gai.core.engine;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.agent.AgentCallBackMessage;
import kd.ai.gai.core.engine.agent.AgentHandler;
import kd.ai.gai.core.engine.agent.AgentMessage;
import kd.ai.gai.core.engine.handler.APILLMHandler;
import kd.ai.gai.core.engine.handler.AskUserHandler;
import kd.ai.gai.core.engine.handler.ChatHandler;
import kd.ai.gai.core.engine.handler.ConfirmHandler;
import kd.ai.gai.core.engine.handler.EndFlowHandler;
import kd.ai.gai.core.engine.handler.FlowErrorHandler;
import kd.ai.gai.core.engine.handler.FlowNextHandler;
import kd.ai.gai.core.engine.handler.JavaActionHandler;
import kd.ai.gai.core.engine.handler.LLMActionHandler;
import kd.ai.gai.core.engine.handler.LLMHandler;
import kd.ai.gai.core.engine.handler.MessageHandler;
import kd.ai.gai.core.engine.handler.MessageSplitHandler;
import kd.ai.gai.core.engine.handler.MserviceLLMHandler;
import kd.ai.gai.core.engine.handler.PromptTestHandler;
import kd.ai.gai.core.engine.handler.RepoHandler;
import kd.ai.gai.core.engine.handler.RepoReplyHandler;
import kd.ai.gai.core.engine.handler.StartFlowHandler;
import kd.ai.gai.core.engine.handler.StopStreamHandler;
import kd.ai.gai.core.engine.handler.UndoHandler;
import kd.ai.gai.core.engine.message.APILLMMessage;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.engine.message.AskUserMessage;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.ConfirmCallbackMessage;
import kd.ai.gai.core.engine.message.ConfirmMessage;
import kd.ai.gai.core.engine.message.EndFlowMessage;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.FlowNextMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.core.engine.message.LLMActionMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.engine.message.RepoCallbackMessage;
import kd.ai.gai.core.engine.message.RepoMessage;
import kd.ai.gai.core.engine.message.RepoReplyCallbackMessage;
import kd.ai.gai.core.engine.message.RepoReplyMessage;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.engine.message.UndoCallbackMessage;
import kd.ai.gai.core.engine.message.UndoMessage;
import kd.ai.gai.core.engine.message.llmcallback.APICallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.ChatCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMSplitMessage;
import kd.ai.gai.core.engine.message.llmcallback.MserviceLLMCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HandlerFactory {
    private HandlerFactory() {}

    private static final Log log = LogFactory.getLog(HandlerFactory.class);

    /**
     * Keys are exact classes. A subclass of a registered message is not matched, because lookups
     * use getClass.
     */
    private static final Map<
                    Class<? extends Message>, Class<? extends IMessageHandler<? extends Message>>>
            messageHandlerTypeMap = new HashMap<>();

    /**
     * One handler class can sit in both maps, for example ChatHandler for ChatMessage and
     * ChatCallbackMessage. Some appear only here, such as MserviceLLMHandler and
     * PromptTestHandler.
     */
    private static final Map<
                    Class<? extends ActionCallbackMessage>,
                    Class<? extends IActionCallBack<? extends ActionCallbackMessage>>>
            messageCallbackTypeMap;

    static {

        // These built-in entries exist before any register call. A later register call with the
        // same message type replaces them.
        messageHandlerTypeMap.put(ChatMessage.class, ChatHandler.class);
        messageHandlerTypeMap.put(ConfirmMessage.class, ConfirmHandler.class);
        messageHandlerTypeMap.put(EndFlowMessage.class, EndFlowHandler.class);
        messageHandlerTypeMap.put(FlowNextMessage.class, FlowNextHandler.class);
        messageHandlerTypeMap.put(JavaActionMessage.class, JavaActionHandler.class);
        messageHandlerTypeMap.put(LLMActionMessage.class, LLMActionHandler.class);
        messageHandlerTypeMap.put(LLMMessage.class, LLMHandler.class);
        messageHandlerTypeMap.put(StartFlowMessage.class, StartFlowHandler.class);
        messageHandlerTypeMap.put(UndoMessage.class, UndoHandler.class);
        messageHandlerTypeMap.put(FlowErrorMessage.class, FlowErrorHandler.class);
        messageHandlerTypeMap.put(StopStreamMessage.class, StopStreamHandler.class);

        messageHandlerTypeMap.put(MsgNodeMessage.class, MessageHandler.class);
        messageHandlerTypeMap.put(APILLMMessage.class, APILLMHandler.class);
        messageHandlerTypeMap.put(AskUserMessage.class, AskUserHandler.class);
        messageHandlerTypeMap.put(AgentMessage.class, AgentHandler.class);
        messageHandlerTypeMap.put(RepoMessage.class, RepoHandler.class);
        messageHandlerTypeMap.put(RepoReplyMessage.class, RepoReplyHandler.class);

        messageCallbackTypeMap = new HashMap<>();
        // LLMSplitMessage goes to MessageSplitHandler, while LLMRawMessage goes to LLMHandler,
        // which also handles LLMMessage in the other map.
        messageCallbackTypeMap.put(LLMSplitMessage.class, MessageSplitHandler.class);
        messageCallbackTypeMap.put(LLMRawMessage.class, LLMHandler.class);
        messageCallbackTypeMap.put(ChatCallbackMessage.class, ChatHandler.class);
        messageCallbackTypeMap.put(ConfirmCallbackMessage.class, ConfirmHandler.class);
        messageCallbackTypeMap.put(ForwardMessage.class, JavaActionHandler.class);
        messageCallbackTypeMap.put(LLMActionCallbackMessage.class, LLMActionHandler.class);
        messageCallbackTypeMap.put(MserviceLLMCallbackMessage.class, MserviceLLMHandler.class);
        messageCallbackTypeMap.put(UndoCallbackMessage.class, UndoHandler.class);
        messageCallbackTypeMap.put(PromptTestCallbackMessage.class, PromptTestHandler.class);
        messageCallbackTypeMap.put(APICallbackMessage.class, APILLMHandler.class);
        messageCallbackTypeMap.put(AskUserCallbackMessage.class, AskUserHandler.class);
        messageCallbackTypeMap.put(AgentCallBackMessage.class, AgentHandler.class);
        messageCallbackTypeMap.put(RepoCallbackMessage.class, RepoHandler.class);
        messageCallbackTypeMap.put(RepoReplyCallbackMessage.class, RepoReplyHandler.class);
    }

    public static <T extends IMessageHandler<? extends Message>> void registerHandler(
            Class<? extends Message> messageType, Class<T> handlerType) {
        // Overwrites any existing mapping, including a built-in one, for the message type.
        messageHandlerTypeMap.put(messageType, handlerType);
    }

    public static <T extends IActionCallBack<? extends ActionCallbackMessage>>
            void registerCallbackHandler(
                    Class<? extends ActionCallbackMessage> messageType, Class<T> callbackType) {
        // Overwrites any existing callback mapping for the message type.
        messageCallbackTypeMap.put(messageType, callbackType);
    }

    public static <T extends IMessageHandler<? extends Message>> T getHandler(
            Class<? extends Message> messageType) {
        // The cast is unchecked. If the registered class does not fit the caller's T, a
        // ClassCastException occurs where the result is used, not here.
        Class<T> handlerType = (Class<T>) messageHandlerTypeMap.get(messageType);
        if (handlerType == null) {
            // An unregistered or removed message type fails here with a business exception naming
            // the class.
            throw new KDBizException(Errors.handlerNotExistedError(messageType.getName()));
        }
        try {
            // Needs an accessible no-arg constructor. A new handler is built for every message, so
            // instances carry no state between calls, and any construction failure is logged and
            // rethrown as KDBizException.
            return handlerType.newInstance();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(Errors.instanceHandlerError(e.getMessage()));
        }
    }

    public static <T extends IActionCallBack<? extends ActionCallbackMessage>> T
            getHandlerCallback(Class<? extends ActionCallbackMessage> messageType) {
        Class<T> handlerType = (Class<T>) messageCallbackTypeMap.get(messageType);
        if (handlerType == null) {
            throw new KDBizException(Errors.handlerNotExistedError(messageType.getName()));
        }
        try {
            // As in getHandler, a new callback handler is made for every message, and construction
            // failures become KDBizException.
            return handlerType.newInstance();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(Errors.instanceHandlerError(e.getMessage()));
        }
    }

    public static <T extends Message> Result runHandler(Context context, T message) {
        // The handler is chosen by the message's runtime class, not by the static type T.
        IMessageHandler<T> handler = HandlerFactory.getHandler(message.getClass());
        return handler.process(context, message);
    }

    public static <T extends ActionCallbackMessage> void callback(T message) {
        // Nothing is returned, and exceptions from the callback handler propagate to the caller.
        IActionCallBack<T> handlerCallback = HandlerFactory.getHandlerCallback(message.getClass());
        handlerCallback.callback(message);
    }

    public static void unRegister(Class<? extends Message> messageType) {
        log.warn("un register handler message: {}", messageType);
        // After removal, runHandler for this type throws the handler-not-existed error until it is
        // registered again.
        messageHandlerTypeMap.remove(messageType);
    }

    public static void unRegisterCallback(Class<? extends ActionCallbackMessage> messageType) {
        log.warn("un register callback handler message : {}", messageType);
        // After removal, callback for this type throws the handler-not-existed error.
        messageCallbackTypeMap.remove(messageType);
    }
}
