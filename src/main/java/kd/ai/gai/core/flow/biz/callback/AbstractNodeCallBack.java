package kd.ai.gai.core.flow.biz.callback;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.biz.DebugNodeExecution;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Callback;

/**
 * The type Abstract node call back.
 *
 * @param <T> the type parameter
 */
public abstract class AbstractNodeCallBack<T extends Action> extends DebugNodeExecution<T> implements Callback {

    /**
     * Instantiates a new Abstract node call back.
     *
     * @param context the context
     * @param gaiFlow the gai flow
     * @param action  the node
     */
    public AbstractNodeCallBack(Context context, Flow gaiFlow, T action) {
        super(context, gaiFlow, action);
    }

    /**
     * 回调接口
     *
     * @param e      node execution
     * @param params 入参
     * @return true 表示继续执行，false 表示当前节点执行失败
     */
    protected abstract boolean onInject(Execution e, Object params);

    /**
     * Callback nodes take their output through inject, so there is nothing to prepare here.
     */
    @Override
    public void compile(VariableScope scope) {
        // nothing to compile for callback nodes
    }

    /**
     * 回调入口，由子类实现
     * 异常时保存错误跟踪日志后重新抛出
     *
     * @param e      the e
     * @param params the params
     * @return boolean
     */
    @Override
    public boolean inject(Execution e, Object params) {
        // Only unchecked exceptions can reach this catch, because onInject declares none. That is
        // why the same exception can be rethrown unchanged after its trace is saved.
        try {
            return onInject(e, params);
        } catch (Exception ex) {
            saveErrorTraceLog(e, ex);
            throw ex;
        }

    }
}
