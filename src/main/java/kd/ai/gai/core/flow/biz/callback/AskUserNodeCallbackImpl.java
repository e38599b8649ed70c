/*
 * Resumes an ask-user node once the user has answered. It casts the callback payload and checks
 * that the session's context and flow are still cached, throwing a business exception if either is
 * gone. It then builds the node output from two sources: entries of the message's input parameter
 * map whose keys match the node's declared output parameter names, and the free-text user input.
 * All values are written in a single setOutputParams call and the method returns true. Exceptions
 * pass through the base class's inject, which saves an error trace log before rethrowing.
 */
package kd.ai.gai.core.flow.biz.callback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 追问用户节点回调
 */
public final class AskUserNodeCallbackImpl extends AbstractNodeCallBack<AskUserAction> {
    private static final Log log = LogFactory.getLog(AskUserNodeCallbackImpl.class);

    /**
     * Instantiates a new Ask user node callback.
     *
     * @param context  the context
     * @param gaiFlow  the gai flow
     * @param askUserAction the node
     */
    public AskUserNodeCallbackImpl(Context context, Flow gaiFlow, AskUserAction askUserAction) {
        super(context, gaiFlow, askUserAction);
    }

    /**
     * 注入
     *
     * @param e      node execution
     * @param params 入参
     * @return true 表示继续执行，false 表示当前节点执行失败
     */
    @Override
    public boolean onInject(Execution e, Object params) {
        // The cast fails with ClassCastException if the engine passes any other message type for
        // this node.
        AskUserCallbackMessage callbackMessage = (AskUserCallbackMessage) params;
        // A null result means the session's cached state has been cleared, so the flow cannot be
        // resumed.
        Context context = FlowCacheData.getContext(callbackMessage.getChatSessionId());
        if (context == null) {
            log.error("会话ID（{}）的上下文不存在，有可能被清除", callbackMessage.getChatSessionId());
            throw new KDBizException(Errors.getFlowContextIsNull(String.format("chat sessionid:%s flowId:%s",
                    callbackMessage.getChatSessionId(), callbackMessage.getFlowId())));
        }

        // The flow is looked up by session id and flow id together, so a valid flow id under a
        // different session is not found.
        Flow flow = FlowCacheData.getFlowById(callbackMessage.getChatSessionId(), callbackMessage.getFlowId());
        if (flow == null) {
            log.error("无法找到流程ID（{}）的缓存信息，有可能被清除", callbackMessage.getFlowId());
            throw new KDBizException(Errors.flowInstanceNotExisted(callbackMessage.getFlowId()));
        }

        Map<String, String> outData = new HashMap<>();
        // 从入参中取出与节点输出参数定义同名的数据
        ChatMessage chatMessage = callbackMessage.getChatMessage();
        // A null or empty map skips copying. Keys not declared as outputs are ignored, so
        // inParaMap {city: A, foo: B} with declared outputs [city, date] yields outData {city: A}.
        if (chatMessage.getInParaMap() != null && !chatMessage.getInParaMap().isEmpty()) {
            Map<String, String> inData = chatMessage.getInParaMap();
            List<ParamDefinition> outputParamDefs = action.getOutputParams();
            for (ParamDefinition paramDef : outputParamDefs) {
                if (inData.containsKey(paramDef.getName())) {
                    outData.put(paramDef.getName(), inData.get(paramDef.getName()));
                }
            }
        }

        // 用户输入作为追问节点的输出
        if (StringUtils.isNotEmpty(chatMessage.getUserInput())) {
            // This put comes after the copy loop, so a declared output also named askUser_output
            // is overwritten by the user input. Null or empty input adds nothing.
            outData.put("askUser_output", chatMessage.getUserInput());
        }
        // outData may be empty here and is still written.
        setOutputParams(e, outData);
        return true;
    }

    @Override
    public String toString() {
        return "";
    }
}
