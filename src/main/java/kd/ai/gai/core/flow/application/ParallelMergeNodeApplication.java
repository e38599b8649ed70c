/*
 * Collects the results of a parallel block once its batches are done. For each output var it takes
 * the JSON array string the end nodes assembled in FlowMemoryData, under the chat session and this
 * node's property name. It then publishes that string as a node property and records it in the
 * trace.
 */
package kd.ai.gai.core.flow.application;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowMemoryData;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VirtualAction;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;

public class ParallelMergeNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {

    private static final Log log = LogFactory.getLog(ParallelMergeNodeApplication.class);

    private Context context;
    private Flow gaiFlow;
    private ParallelAction action;

    public ParallelMergeNodeApplication(Context context, Flow gaiFlow, ParallelAction action) {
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
        long start = System.currentTimeMillis();

        initExecEnv(context, action, gaiFlow, e);

        Map<String, String> bizResult = new HashMap<>();
        List<Var> outputVars = this.action.getOutputVars();
        if (CollectionUtils.isNotEmpty(outputVars)) {
            for(Var var : outputVars) {
                String propertyName = FlowUtils.getPropertyName(this.action.getId(), var.getName());
                // The key matches the end node's only when both use the same action id. The string
                // is passed on unparsed, for example ["a","b",""], where the empty slot belongs to
                // a batch that never wrote.
                String outputListStr = FlowMemoryData.getAndRemoveCache(this.context.getChatSessionId(), propertyName);
                FlowUtils.setNodeProperty(e, this.action.getId(), var.getName(), outputListStr);

                bizResult.put(var.getName(), outputListStr);
            }
        }

        // The trace holds each output's array string, keyed by var name.
        VirtualAction virtualAction = new VirtualAction(this.action.getId(), e.getDefine().getTitle());
        this.saveTraceLog(this.context, this.gaiFlow, virtualAction, null, start, bizResult);

        cacheDebugVarValue(this.context, this.gaiFlow, this.action.getId(), e);
    }

}
