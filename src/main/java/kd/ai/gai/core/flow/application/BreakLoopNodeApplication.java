/*
 * Ends the enclosing loop from inside its body by setting a true flag named loopBreak_ followed by
 * the loop block's node id on the execution. The flag is set only after initExecEnv has run, and
 * debug values are then cached; no output properties or trace log are written.
 */
package kd.ai.gai.core.flow.application;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.BreakLoopAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BreakLoopNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {
    private static final Log log = LogFactory.getLog(BreakLoopNodeApplication.class);
    private Context context;
    private Flow gaiFlow;
    private BreakLoopAction action;

    public BreakLoopNodeApplication(Context context, Flow gaiFlow, BreakLoopAction action) {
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
        long ts = System.currentTimeMillis();
        initExecEnv(context,action, gaiFlow, e);

        // flag read by the enclosing loop block to stop iterating
        String loopBreakVar = String.format("%s_%s","loopBreak",action.getBlockNodeId());

        // For block node id "loop1" the flag key is "loopBreak_loop1", so each loop block has its
        // own flag.
        e.set(loopBreakVar,true);
        cacheDebugVarValue(context, gaiFlow, action.getId(), e);
    }

}
