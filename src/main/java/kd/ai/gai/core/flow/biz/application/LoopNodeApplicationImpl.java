/*
 * Drives a flow's loop node through events from two helper nodes whose ids LoopNodeBuilderFactory
 * derives from the loop's id; invoking the node itself does no work. On the set-variables event it
 * advances a loop index kept in the node's input params. It then writes the current item of each
 * loop array and the index, or raises the break flag when an array runs out, and opens a
 * per-iteration child log. On the set-output event it gathers each output value and closes that
 * iteration's child log. Array values are read once and kept on the instance for later iterations.
 */
package kd.ai.gai.core.flow.biz.application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.flow.biz.IFlowNodeLog;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.build.impl.LoopNodeBuilderFactory;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.trace.entity.FlowNodeLog;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.Execution;

public class LoopNodeApplicationImpl extends AbstractNodeApplication<LoopAction> implements DebuggerAction {

    /**
     * Maps each LOOP_ARR_GROUP parameter to its list value; it stays null until initLoopArrayValue
     * first runs, then it is reused so the arrays are read only once per instance.
     */
    private Map<ArrayParamDefinition, List<Object>> mapLoopArrayValue;

    public LoopNodeApplicationImpl(Context context, Flow gaiFlow, LoopAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {

    }

    @Override
    protected void onListenerEvent(Execution e, Event event) {
        // Each branch runs only when both the helper node id and the event match, so events from
        // other nodes are ignored.
        if (e.getDefine().getId().equals(LoopNodeBuilderFactory.getLoopBlockNodeId(action.getId()))
                && event == LoopNodeBuilderFactory.EVENT_SET_OUTPUT_VARIABLES) {
            setOutput(e);
        }
        if (e.getDefine().getId().equals(LoopNodeBuilderFactory.getLoopSetVarNodeId(action.getId()))
                && event == LoopNodeBuilderFactory.EVENT_SET_NEXT_LOOP_VARIABLES) {
            setNextLoopVars(e);
        }
    }

    /**
     * The break flag is an input param of the loop node; once it is true, setNextLoopVars returns
     * straight away on every later call.
     */
    private void breakWhile(Execution e) {
        getParamManager().setParamValue(e, action.getId(), "loopBreakFlag", ParamDirection.INPUT, true);
    }

    private void setNextLoopVars(Execution e) {
        int loopIndex = (int) getParamManager().getParamValue(e, action.getId(), "loopIndex", ParamDirection.INPUT);
        boolean isBreak = (boolean) getParamManager().getParamValue(e, action.getId(), "loopBreakFlag", ParamDirection.INPUT);
        if (isBreak) {
            breakWhile(e);
            return;
        }
        // -1 marks that no iteration has started, so the first call yields index 0 and each later
        // call adds one; with arrays of sizes 3 and 2, indexes 0 and 1 run and index 2 sets the
        // break flag.
        if (loopIndex == -1) {
            loopIndex = 0;
        } else {
            loopIndex++;
        }
        // Must run before the loop below, since the first call is what fills mapLoopArrayValue.
        initLoopArrayValue(e);
        Map<String, Object> mapParams = new LinkedHashMap<>(mapLoopArrayValue.size());
        for (Map.Entry<ArrayParamDefinition, List<Object>> entry : mapLoopArrayValue.entrySet()) {
            // Breaks at the first array that has run out; a null array counts as empty. Item values
            // for entries visited earlier in the map may already have been written for this index.
            if (entry.getValue() == null || loopIndex >= entry.getValue().size()) {
                breakWhile(e);
                return;
            }
            getParamManager().setParamValue(e, action.getId(),
                    VariableBuilderFactory.getArrayItemParamName(entry.getKey()),
                    ParamDirection.INPUT, entry.getValue().get(loopIndex));
            mapParams.put(VariableBuilderFactory.getArrayItemParamName(entry.getKey()), entry.getValue().get(loopIndex));
        }
        getParamManager().setParamValue(e, action.getId(),
                VariableBuilderFactory.getArrayItemIndexParamName(),
                ParamDirection.INPUT, loopIndex);
        // Stored back so that the next call and setOutput both read this iteration's index.
        getParamManager().setParamValue(e, action.getId(), "loopIndex", ParamDirection.INPUT, loopIndex);
        // The child log id must match the one setOutput builds from loopIndex, or that iteration's
        // log cannot be found to close it.
        String childLogId = String.format("index_%s", loopIndex);
        String childLogName = String.format("index_%s", loopIndex);
        IFlowNodeLog childLog = getLog(e).createChildLog(childLogId, childLogName);
        setParentLog(e, childLog);
        // The index goes in after the item values, so the LinkedHashMap logs the items first and
        // the index last.
        mapParams.put(VariableBuilderFactory.getArrayItemIndexParamName(), loopIndex);
        childLog.logInputParams(mapParams);
    }

    private void initLoopArrayValue(Execution e) {
        List<ParamDefinition> loopArrParamDefs = action.getParamByGroup("LOOP_ARR_GROUP");
        if (mapLoopArrayValue == null) {
            // Only the first call reads the array params; later calls keep the lists already
            // cached, even if the param values change meanwhile.
            mapLoopArrayValue = new HashMap<>(loopArrParamDefs.size());
            loopArrParamDefs.forEach(paramDefinition -> {
                List<Object> listValue = (List<Object>) getParamManager().getParamValue(e, action, paramDefinition);
                mapLoopArrayValue.put((ArrayParamDefinition) paramDefinition, listValue);
            });
        }
    }

    private void setOutput(Execution e) {
        List<ParamDefinition> outputParams = action.getOutputParams();
        outputParams.forEach(paramDefinition -> {
            Object value = getParamManager().getParamValue(e, action, paramDefinition);
            Object refValue = getParamManager().getParamValueByPath(e, paramDefinition.getReferencePath());
            int refNodeId = paramDefinition.getReferencePath().getNodeIdAtInt();
            // An output whose reference points into this loop's block collects one value per
            // iteration, so after three iterations it holds three items; any other output is
            // simply overwritten with the referenced value each time.
            if (gaiFlow.getBlockNodeIdByActionId(refNodeId) == action.getId()) {
                // 值压数组
                List<Object> listValue = toListValue(value);
                listValue.add(refValue);
                getParamManager().setParamValue(e, action, paramDefinition, listValue);
            } else {
                // 设置为取value
                getParamManager().setParamValue(e, action, paramDefinition, refValue);
            }
        });
        // 关闭节点日志
        int loopIndex = (int) getParamManager().getParamValue(e, action.getId(), "loopIndex", ParamDirection.INPUT);
        FlowNodeLog loopLog = (FlowNodeLog) getLog(e);
        String childLogId = String.format("index_%s", loopIndex);
        loopLog.getChildLogs().get(childLogId).logEnd(new Result(Errors.OK));
    }

    /**
     * When value is already a list, that same list is returned, so adding to it extends the stored
     * output in place before it is set again.
     */
    public List<Object> toListValue(Object value) {
        if (value instanceof List) {
            List<Object> listValue = (List<Object>) value;
            return listValue;
        }
        // 设置为空数组，后续列表往数组里放元素
        return new ArrayList<>(1);
    }

    @Override
    protected Map<String, Object> getInputParamMap(Execution e) {
        List<ParamDefinition> paramDefList = action.getParamByGroup(action.getInputParamGroup());
        // Loop array params are merged into the input params, and the result is keyed by name, so
        // a later param with the same name replaces an earlier one.
        paramDefList.addAll(action.getParamByGroup("LOOP_ARR_GROUP"));
        Map<String, Object> mapResult = new HashMap<>(paramDefList.size());
        for (ParamDefinition paramDef : paramDefList) {
            String paramName = paramDef.getName();
            Object paramValue = getParamManager().getParamValue(e, action, paramDef);
            mapResult.put(paramName, paramValue);
        }
        return mapResult;
    }

}
