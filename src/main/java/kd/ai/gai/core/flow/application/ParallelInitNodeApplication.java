/*
 * Prepares the inputs of a parallel block before its batches run. Each block variable is resolved
 * to a list, either parsed from its constant JSON value or read from the upstream output its
 * in-param mapper points at. The list is stored under a name built from the block input prefix,
 * the var name and this action's id, where each batch's start node reads it back. The node also
 * saves the current memory properties as JSON under a similarly prefixed name so every batch can
 * restore them.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.flow.VirtualAction;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class ParallelInitNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {

    private static final Log log = LogFactory.getLog(ParallelInitNodeApplication.class);

    private Context context;
    private Flow gaiFlow;
    private ParallelAction action;

    public ParallelInitNodeApplication(Context context, Flow gaiFlow, ParallelAction action) {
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

        /* 取出变量值 */
        Map<String, String> bizResult = new HashMap<>();
        List<Var> varList = this.action.getVarList();
        List<VarMapper> inParamMap = this.action.getInParamMap();
        // Duplicate in-var names keep the later mapper; a null map leaves every non-constant var
        // as an empty list.
        Map<String, VarMapper> inParamMapMap = inParamMap != null ? inParamMap.stream().collect(Collectors.toMap(VarMapper::getInVarName, Function.identity(), (key1, key2) -> key2)) : Collections.emptyMap();
        if (varList != null && !varList.isEmpty()) {
            varList.forEach(var -> {
                List<Object> valueList = new ArrayList<>();
                if (var.isInput()){
                    // A constant such as [1,"a"] is parsed into a two-element list; an empty
                    // constant leaves the list empty.
                    if (StringUtils.isNotEmpty(var.getValue())) {
                        //输入参数是常量
                        valueList = JSONObject.parseArray(var.getValue(), Object.class);
                    }
                } else {
                    // A non-constant variable without a mapper in inParamMap keeps an empty list.
                    VarMapper varMapper = inParamMapMap.get(var.getName());
                    if (varMapper != null) {
                        // The source property name joins the mapper's out node id and out var
                        // name; the value is converted to the var's field type and cast to a list.
                        valueList = (List<Object>) FlowUtils.getVarValue(this.context, FlowUtils.getPropertyName(varMapper.getOutNodeId(), varMapper.getOutVarName()), e, var.getVarFieldType());
                    }
                }

                //输入变量通过特殊命名方式存储
                String inputVarName = String.format("%s_%s_%s", Constant.ENGINE.PARALLEL_BLOCK_INPUT_PREFIX, var.getName(), this.action.getId());
                // The prefix and action id keep this node's arrays apart from other blocks and
                // from the plain var names the start node sets for each batch.
                e.set(inputVarName, valueList);
                FlowUtils.setNodeProperty(e, this.action.getId(), var.getName(), valueList);

                bizResult.put(var.getName(), JSONObject.toJSONString(valueList));
            });
        }

        //将当前执行环境的内存属性缓存起来，在分发多个批次执行环境时要填充到执行环境中
        String parentMemoryPropertiesVarName = String.format("%s_%s_%s", Constant.ENGINE.PARALLEL_BLOCK_INPUT_PREFIX, "parentMemoryProperties", this.action.getId());
        // The snapshot is stored as a string, so later changes to this execution's memory do not
        // reach the batches.
        e.set(parentMemoryPropertiesVarName, JSONObject.toJSONString(e.getMemory().getProperties()));

        VirtualAction virtualAction = new VirtualAction(this.action.getId(), e.getDefine().getTitle());
        this.saveTraceLog(this.context, this.gaiFlow, virtualAction, null, start, bizResult);

        cacheDebugVarValue(context, gaiFlow, action.getId(), e);
    }

}
