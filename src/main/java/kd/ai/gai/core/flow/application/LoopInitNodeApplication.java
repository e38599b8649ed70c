/*
 * Sets up a loop node's state when the loop is entered. The iteration counter is set to 0 and the
 * break flag to false in the execution, under keys suffixed with the node id, in the same format
 * that LoopNextNodeApplication reads. The array variables and loop variables are then resolved,
 * either from their literal values or from mapped upstream node properties, and stored as
 * properties of this node. The debug cache is refreshed last, after every property has been set.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class LoopInitNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {

    private static final Log log = LogFactory.getLog(LoopInitNodeApplication.class);
    private Context context;
    private Flow gaiFlow;
    private LoopAction action;

    public LoopInitNodeApplication(Context context, Flow gaiFlow, LoopAction action) {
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

        // The keys are specific to each node, for example "loopIndex_7" and "loopBreak_7" for node
        // 7, so different loop nodes keep separate counters.
        String loopIndexVar = String.format("%s_%s", "loopIndex", action.getId());
        String loopBreakVar = String.format("%s_%s", "loopBreak", action.getId());

        // Entering the loop always resets the counter and the break flag, even if they were
        // already set earlier in this execution.
        int loopIndex = 0;
        e.set(loopIndexVar, loopIndex);
        e.set(loopBreakVar, false);

        List<Var> varList = action.getVarList();
        List<VarMapper> inParamMap = action.getInParamMap();
        // A null mapping list gives an empty map. When two mappers share an in-var name, the merge
        // function keeps the last one.
        Map<String, VarMapper> inParamMapMap = inParamMap != null ? inParamMap.stream().collect(Collectors.toMap(VarMapper::getInVarName, Function.identity(), (key1, key2) -> key2)) : Collections.emptyMap();
        if (!(varList == null || varList.isEmpty())) {
            varList.forEach(var -> {
                List<Object> valueList = new ArrayList<>();
                // An input variable holds a literal JSON array: "[1,2,3]" becomes a three-element
                // list, and an empty value leaves an empty list.
                if (var.isInput()) {
                    if (StringUtils.isNotEmpty(var.getValue())) {
                        valueList = JSONObject.parseArray(var.getValue(), Object.class);
                    }
                } else {
                    // A mapped variable is read from the upstream node's property and cast to a
                    // List. A non-input variable with no mapper stays an empty list.
                    VarMapper varMapper = inParamMapMap.get(var.getName());
                    // 数组类型变量作为循环次数;
                    if (varMapper != null) {
                        valueList = (List<Object>) FlowUtils.getVarValue(context, FlowUtils.getPropertyName(varMapper.getOutNodeId(), varMapper.getOutVarName()), e, var.getVarFieldType());
                    }
                }
                // The property is always written, as an empty list if nothing was resolved, so
                // later nodes always find it defined for this node.
                FlowUtils.setNodeProperty(e, action.getId(), var.getName(), valueList);
            });
        }

        List<Var> loopVarList = action.getLoopVarList();
        List<VarMapper> loopParamMap = action.getLoopParamMap();
        if (!(loopVarList == null || loopVarList.isEmpty())) {

            // A null loopParamMap becomes an empty map. Duplicate in-var names keep the last
            // mapper.
            Map<String, VarMapper> inVarNameMap = Optional.ofNullable(loopParamMap)
                    .map(map -> map.stream().collect(Collectors.toMap(VarMapper::getInVarName, Function.identity(), (key1, key2) -> key2))).orElseGet(HashMap::new);

            loopVarList.forEach(loopVar -> {
                // The literal value is the default. Only a non-input variable that has a mapping
                // takes the upstream value, read with the untyped getVarValue overload.
                String targetValue = loopVar.getValue();
                if (!loopVar.isInput() && inVarNameMap.containsKey(loopVar.getName())) {
                    VarMapper loopParam = inVarNameMap.get(loopVar.getName());
                    String outPropertyName = FlowUtils.getPropertyName(loopParam.getOutNodeId(), loopParam.getOutVarName());
                    targetValue = FlowUtils.getVarValue(context, outPropertyName, e);
                }
                FlowUtils.setNodeProperty(e, action.getId(), loopVar.getName(), targetValue);
            });
        }
        cacheDebugVarValue(context, gaiFlow, action.getId(), e);
    }
}
