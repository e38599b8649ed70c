package kd.ai.gai.core.flow.biz.callback;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 提示词节点回调
 */
public final class PromptNodeCallbackImpl extends AbstractNodeCallBack<LLMAction> {
    private static final Log log = LogFactory.getLog(PromptNodeCallbackImpl.class);

    /**
     * Instantiates a new Prompt node call back.
     *
     * @param context   the context
     * @param gaiFlow   the gai flow
     * @param promptNode the node
     */
    public PromptNodeCallbackImpl(Context context, Flow gaiFlow, LLMAction promptNode) {
        super(context, gaiFlow, promptNode);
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
        // The LLM result is passed on as it is. This method always returns true, so a failure
        // shows up only as an exception rethrown by the base inject.
        LLMActionCallbackMessage callbackMessage = (LLMActionCallbackMessage) params;
        setOutputParams(e, callbackMessage.getFlowOutput());
        return true;
    }

    @Override
    public String toString() {
        return "";
    }
}
