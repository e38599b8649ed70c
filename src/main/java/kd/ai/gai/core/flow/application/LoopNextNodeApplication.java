/*
 * Runs at the end of each loop iteration for a loop node. It fills the node's output variables
 * from literals, from the node's own properties, or by appending values that inner nodes produced
 * in this iteration. It then enforces Constant.ENGINE.MAX_LOOP_COUNT and advances the counter
 * unless the break flag is set. It depends on LoopInitNodeApplication having stored the loopIndex_
 * and loopBreak_ keys for this node id, because both reads unbox the stored values.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class LoopNextNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {
    private static final Log log = LogFactory.getLog(LoopNextNodeApplication.class);
    private Context context;
    private Flow gaiFlow;
    private LoopAction action;

    public LoopNextNodeApplication(Context context, Flow gaiFlow, LoopAction action) {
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

        String loopIndexVar = String.format("%s_%s", "loopIndex", action.getId());
        // The unboxing throws NullPointerException if the loop was never initialised for this node
        // id.
        int loopIndex = (Integer) e.get(loopIndexVar);

        List<Var> outputVars = this.action.getOutputVars();
        List<VarMapper> outParamMap = action.getOutParamMap();
        if (!(outputVars == null || outputVars.isEmpty())) {
            // Keyed by in-var name, the last mapper wins on duplicates, and a null mapping list
            // gives an empty map.
            Map<String, VarMapper> inVarNameOutParamMap = outParamMap != null ? outParamMap.stream().collect(Collectors.toMap(VarMapper::getInVarName, Function.identity(), (key1, key2) -> key2)) : Collections.emptyMap();
            // Effectively final copy of the index so that the lambda below can use it.
            int finalLoopIndex = loopIndex;
            outputVars.forEach(var -> {
                // A literal output is written only when it is non-empty; an empty literal leaves
                // any earlier property value untouched.
                if (var.isInput()) {
                    if (StringUtils.isNotEmpty(var.getValue())) {
                        FlowUtils.setNodeProperty(e, action.getId(), var.getName(), var.getValue());
                    }
                } else {
                    VarMapper varMapper = inVarNameOutParamMap.get(var.getName());
                    if (varMapper != null ) {
                        int outNodeId = varMapper.getOutNodeId();
                        String inPropertyName = FlowUtils.getPropertyName(action.getId(), varMapper.getInVarName());
                        String outPropertyName = FlowUtils.getPropertyName(outNodeId, varMapper.getOutVarName());

                        // A mapping from this loop node itself copies one value, converted to the
                        // variable's field type, with no accumulation.
                        if (outNodeId == action.getId()) {
                            //只允许获取当前节点的单个变量
                            Object targetValue = FlowUtils.getVarValue(context, outPropertyName, e, var.getVarFieldType());
                            FlowUtils.setNodeProperty(e, action.getId(), var.getName(), targetValue);
                        } else {
                            // Appends only if the source node's recorded loop index equals this
                            // iteration. For example, at index 2 a node that last ran at index 2
                            // adds its value, turning [a,b] into [a,b,c], while a node that last
                            // ran at index 1 adds nothing.
                            int currentNodeLoopIndex = getNodeLoopIndex(context, e, outNodeId);
                            if (currentNodeLoopIndex == finalLoopIndex) {
                                // The running list is read from this node's own in-var property as
                                // a list type, and starts empty on the first append.
                                List<Object> valueList = (List<Object>) FlowUtils.getVarValue(context, inPropertyName, e, var.getListVarFieldType());
                                if (valueList == null) {
                                    valueList = new ArrayList<>();
                                }
                                Object targetValue = FlowUtils.getVarValue(context, outPropertyName, e, var.getItemVarFieldType());
                                valueList.add(targetValue);
                                // The list is stored under the mapper's in-var name as a JSON
                                // string, and the next iteration reads it back from that string.
                                FlowUtils.setNodeProperty(e, action.getId(), varMapper.getInVarName(), JSONObject.toJSONString(valueList));
                            }
                        }
                    }
                }
            });
        }

        String loopBreakVar = String.format("%s_%s", "loopBreak", action.getId());
        // Read before the limit check; the limit path below throws, so setting the flag there does
        // not affect this local copy.
        boolean loopBreak = (boolean) e.get(loopBreakVar);
        // Fires when loopIndex is MAX_LOOP_COUNT or more: the break flag is set and debug values
        // are cached before the exception ends the loop.
        if (loopIndex + 1 > Constant.ENGINE.MAX_LOOP_COUNT) {
            e.set(loopBreakVar, true);
            log.info("loopBreak!The maximum number of loop has been reached: {} ", Constant.ENGINE.MAX_LOOP_COUNT);
            cacheDebugVarValue(context, gaiFlow, action.getId(), e);
            throw new KDBizException(Errors.loopIndexOverMaxLimit(action.getName(), Constant.ENGINE.MAX_LOOP_COUNT));
        }
        // While the break flag is true the counter stays put; otherwise it moves on to the next
        // iteration.
        if (!loopBreak) {
            loopIndex++;
            e.set(loopIndexVar, loopIndex);
        }
        cacheDebugVarValue(context, gaiFlow, action.getId(), e);
    }
}
