/*
 * Deprecated base for parallel nodes; it adds a parallelIndex that stays -1 unless the
 * four-argument constructor supplies it.
 */
package kd.ai.gai.core.flow.biz.application;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.flow.flow.core.Execution;

/**
 * 并行节点 父类
 */
@Deprecated
public abstract class AbstractParallelNodeApplication<T extends Action> extends AbstractNodeApplication<T> {

    /**
     * Position of this instance in a parallel run; -1 means no index was given.
     */
    protected int parallelIndex;

    public AbstractParallelNodeApplication(Context context, Flow gaiFlow, T action) {
        super(context, gaiFlow, action);
        this.parallelIndex = -1;
    }


    /**
     * Redeclared abstract so that each parallel subclass must supply its own business logic.
     */
    @Override
    protected abstract void onApplicationInvoke(Execution e);

    public AbstractParallelNodeApplication(Context context, Flow gaiFlow, T action, int parallelIndex) {
        super(context, gaiFlow, action);
        this.parallelIndex = parallelIndex;
    }
}
