/*
 * Runs at the start of each loop iteration. It reads the enclosing block's current index from the
 * execution, writes that index into each block variable's "{{index}}" property, and collects the
 * index and each variable's value into a trace map. It then saves a trace log under a virtual
 * action whose title includes the index, and caches debug values.
 */
package kd.ai.gai.core.flow.application;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.StartLoopAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VirtualAction;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class StartLoopNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {
    private static final Log log = LogFactory.getLog(StartLoopNodeApplication.class);

    private Context context;
    private Flow gaiFlow;
    private StartLoopAction action;

    /**
     * The breakpoint hooks and compile below do nothing for this node.
     */
    public StartLoopNodeApplication(Context context, Flow gaiFlow, StartLoopAction action) {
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
        log.info("NOP : actionId:{} actionName:{}", action.getId(), action.getName());
        long start = System.currentTimeMillis();
        initExecEnv(context, action, gaiFlow, e);

        int blockNodeId = action.getBlockNodeId();
        // For block id 12 this reads "loopIndex_12"; an Integer must already be stored there or
        // the cast fails.
        String loopIndexVar = String.format("%s_%s", "loopIndex", blockNodeId);
        int loopIndex = (int)e.get(loopIndexVar);
        // The block id must belong to a LoopAction, because its variable list drives the
        // per-iteration setup.
        LoopAction loopAction = (LoopAction) gaiFlow.findActionById(blockNodeId);
        Map<String, String> bizResult = new HashMap<>();
        bizResult.put("loopIndex", String.valueOf(loopIndex));
        //初始化loopAction的变量数据(索引和变量值)，
        //将loopIndex记录在迭代输入的block索引中, 把blockVarValue记录到block的变量中
        List<Var> varList = loopAction.getVarList();
        if (null != varList && !varList.isEmpty()) {
            varList.forEach(var -> {
                // For a variable named "items", property "items.{{index}}" on the block node is
                // set to the current index.
                FlowUtils.setNodeProperty(e, blockNodeId, String.format("%s.%s", var.getName(), "{{index}}"), loopIndex);
                // The value is read after the index property is written and is recorded as a
                // string in the trace map.
                String varValue = FlowUtils.getVarValue(context, FlowUtils.getPropertyName(action.getBlockNodeId(), var.getName()), e);
                bizResult.put(var.getName(), varValue);
            });
        }
        // The trace uses a virtual action so each iteration gets its own entry, titled for example
        // "Loop(index-2)".
        VirtualAction virtualAction = new VirtualAction(action.getId(), String.format("%s(index-%s)", e.getDefine().getTitle(), loopIndex));
        saveTraceLog(context, gaiFlow, virtualAction, null, start, bizResult);
        this.cacheDebugVarValue(context, gaiFlow, action.getId(), e);
    }
}
