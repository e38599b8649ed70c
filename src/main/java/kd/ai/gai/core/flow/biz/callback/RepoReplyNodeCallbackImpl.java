package kd.ai.gai.core.flow.biz.callback;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.message.RepoReplyCallbackMessage;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 知识库节点回调
 */
public final class RepoReplyNodeCallbackImpl extends AbstractNodeCallBack<RepoReplyAction> {
    private static final Log log = LogFactory.getLog(RepoReplyNodeCallbackImpl.class);

    /**
     * Instantiates a new Repo reply node call back.
     *
     * @param context   the context
     * @param gaiFlow   the flow
     * @param repoReplyNode the node
     */
    public RepoReplyNodeCallbackImpl(Context context, Flow gaiFlow, RepoReplyAction repoReplyNode) {
        super(context, gaiFlow, repoReplyNode);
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
        // The knowledge base reply is passed on unchanged. True is always returned, so failures
        // surface only as exceptions, which the base inject logs before rethrowing.
        RepoReplyCallbackMessage callbackMessage = (RepoReplyCallbackMessage) params;
        setOutputParams(e, callbackMessage.getFlowOutput());
        return true;
    }

    @Override
    public String toString() {
        return "";
    }
}
