/*
 * A no-op flow node: it compiles nothing and ignores breakpoint events. When invoked it only logs
 * the action's id and name, then passes the execution to cacheDebugVarValue so the node still
 * takes part in debug variable capture.
 */
package kd.ai.gai.core.flow.application;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class NOPNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {

    private static final Log log = LogFactory.getLog(NOPNodeApplication.class);

    private Context context;
    private Flow gaiFlow;
    private Action action;

    public NOPNodeApplication(Context context, Flow gaiFlow, Action action) {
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
        // Nothing in the execution is read or changed here; apart from the debug cache call below,
        // this log line is the node's only visible effect.
        log.info("NOP : actionId:{} actionName:{}", action.getId(), action.getName());
        cacheDebugVarValue(context, gaiFlow, action.getId(), e);
    }

}
