/*
 * Copies flow values into loop-node variables. For each SetVarMapper, it looks up the target
 * LoopAction's loop variable to learn its field type. It then reads the source node's variable
 * converted to that type and writes it as a property of the loop node on the execution. Debug
 * variable values are cached afterwards.
 */
package kd.ai.gai.core.flow.application;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.SetVarMapper;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SetVariableNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {
    private static final Log log = LogFactory.getLog(SetVariableNodeApplication.class);

    private Context context;
    private Flow gaiFlow;
    private SetVariableAction action;

    /**
     * The breakpoint hooks and compile below do nothing for this node.
     */
    public SetVariableNodeApplication(Context context, Flow gaiFlow, SetVariableAction action) {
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
        initExecEnv(context, action, gaiFlow, e);

        // The variable name is built from the enclosing block's id, for example block 7 gives
        // "loopIndex_7". The cast requires an Integer to be present under that name.
        String loopIndexVar = String.format("%s_%s", "loopIndex", action.getBlockNodeId());
        int loopIndex = (int)e.get(loopIndexVar);

        //用来对迭代节点设置变量
        List<SetVarMapper> setParamMap = this.action.getSetParamMap();
        if (null != setParamMap && !setParamMap.isEmpty()) {
            setParamMap.forEach(setParam -> {
                // The mapper's in-node must be a LoopAction; any other action type fails this
                // cast.
                LoopAction loopAction = (LoopAction) gaiFlow.findActionById(setParam.getInNodeId());
                List<Var> loopVarList = loopAction.getLoopVarList();
                // Loop variables are indexed by name; when two share a name, the later one wins.
                Map<String, Var> loopVarMap = Optional.ofNullable(loopVarList)
                        .map(list -> list.stream()
                                .collect(Collectors.toMap(Var::getName, Function.identity(), (key1, key2) -> key2))
                        ).orElseGet(HashMap::new);
                // inVarName must name one of the loop's variables, because its field type is read
                // next.
                Var inVar = loopVarMap.get(setParam.getInVarName());
                String outPropertyName = FlowUtils.getPropertyName(setParam.getOutNodeId(), setParam.getOutVarName());
                Object targetValue = FlowUtils.getVarValue(context, outPropertyName, e, inVar.getVarFieldType());
                // The converted value is written onto the loop node as the named property,
                // replacing the loop variable's current value in this execution.
                FlowUtils.setNodeProperty(e, setParam.getInNodeId(), setParam.getInVarName(), targetValue);
            });
        }
        // Debug values are cached after all mappers have run, so they show the updated variables.
        this.cacheDebugVarValue(context, gaiFlow, action.getId(), e);
    }
}
