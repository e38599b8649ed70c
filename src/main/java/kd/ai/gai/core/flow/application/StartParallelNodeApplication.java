/*
 * Marks the entry into a parallel branch. It does no work of its own beyond logging the branch
 * index and node, setting up the execution environment and caching debug variable values for this
 * node.
 */
package kd.ai.gai.core.flow.application;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.StartParallelAction;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class StartParallelNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {
    private static final Log log = LogFactory.getLog(StartParallelNodeApplication.class);

    private Context context;
    private Flow gaiFlow;
    private StartParallelAction action;
    //平行分支索引
    private int parallelIndex;

    /**
     * parallelIndex is stored only so the branch can be identified in the log.
     */
    public StartParallelNodeApplication(Context context, Flow gaiFlow,
                                        StartParallelAction action, int parallelIndex) {
        this.context = context;
        this.gaiFlow = gaiFlow;
        this.action = action;
        this.parallelIndex = parallelIndex;
    }

    /**
     * The breakpoint hooks and compile below do nothing for this node.
     */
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
        log.info("StartParallelNodeApplication NOP parallelIndex:{}, actionId:{} actionName:{} ",
                parallelIndex, action.getId(), action.getName());

        // The environment is set up before the debug cache, so the cached values reflect this
        // node's execution.
        initExecEnv(context, action, gaiFlow, e);
        this.cacheDebugVarValue(context, gaiFlow, action.getId(), e);
    }
}
