/*
 * Migrates a loop action into several parameter groups. The loop's var list, matched with its
 * in-param mappers, becomes LOOP_ARR_GROUP. Each array-typed definition there contributes its
 * renamed item definition to LOOP_ARR_INNER_GROUP, followed by one integer index parameter; the
 * index is marked dynamic and private, and so is each item. The loop vars go into the input group.
 * Some output vars are retyped to array of object before conversion, and that order matters
 * because the retyping mutates the Var objects the conversion later reads.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;

public class MigrateLoopAction extends AbstractMigrateAction<LoopAction> {

    public MigrateLoopAction(LoopAction action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        // 入参
        List<ParamDefinition> loopArrParamDefs = toParamDefinitionList(action.getVarList(),action.getInParamMap());
        loopArrParamDefs.forEach(paramDefinition -> paramDefinition.setDirection(ParamDirection.INPUT));
        action.setParams("LOOP_ARR_GROUP",loopArrParamDefs);

        // Only array definitions yield an item parameter; a non-array loop input adds nothing to
        // the inner group.
        loopArrParamDefs.forEach(loopArrParamDef -> {
            if (loopArrParamDef instanceof ArrayParamDefinition) {
                ParamDefinition itemDefinition = ((ArrayParamDefinition) loopArrParamDef).getItemDefinition();
                // The item name is derived from its array definition by VariableBuilderFactory,
                // and the item is then marked dynamic and private as a built-in parameter.
                itemDefinition.setName(VariableBuilderFactory.getArrayItemParamName((ArrayParamDefinition) loopArrParamDef));
                // 内置标记
                itemDefinition.setSource(ParamSource.DYNAMIC);
                itemDefinition.setVisibility(ParamVisibility.PRIVATE);
                action.addParam("LOOP_ARR_INNER_GROUP",itemDefinition);
            }
        });

        // index
        BasicParamDefinition indexDefinition = ParamDefinitionBuilder.integer(VariableBuilderFactory.getArrayItemIndexParamName())
                .asInput()
                .makePrivate()
                .build();
        // The index is added once however many array inputs exist, including none.
        indexDefinition.setSource(ParamSource.DYNAMIC);
        action.addParam("LOOP_ARR_INNER_GROUP",indexDefinition);

        // 自定义的变量放到单独的分组
        List<ParamDefinition> loopVarParamDefs = toParamDefinitionList(action.getLoopVarList(),action.getLoopParamMap());
        loopVarParamDefs.forEach(paramDefinition -> paramDefinition.setDirection(ParamDirection.INPUT));
        action.setParams(action.getInputParamGroup(),loopVarParamDefs);

        // 出参
        Map<String, VarMapper> mapOutParamMap = action.getOutParamMap() == null ? new HashMap<>(1)
                : action.getOutParamMap().stream().collect(Collectors.toMap(VarMapper::getInVarName, varMapper -> varMapper));

        // Missing out-param mappers or output vars are treated as empty; the map built above
        // throws IllegalStateException when two out mappers share an in-var name.
        List<Var> outputVarList = action.getOutputVars() == null ? new ArrayList<>(1)
                : action.getOutputVars();
        // Output vars without a mapper of the same name keep their type. Outputs mapped from a node other than
        // this loop are retyped to ARRAY_OBJECT, while those mapped from the loop itself keep
        // their type.
        outputVarList.forEach(var ->{
            VarMapper varMapper = mapOutParamMap.get(var.getName());
            if(varMapper != null && varMapper.getOutNodeId() != action.getId()){
                var.setType(VarFieldType.ARRAY_OBJECT.getType());
            }
        });

        // getOutputVars is read again instead of the local list, so the same, now retyped, Var
        // objects are converted; a null list becomes empty inside the helper.
        List<ParamDefinition> outputParamDefList = toParamDefinitionList(action.getOutputVars(), action.getOutParamMap());
        outputParamDefList.forEach(paramDefinition -> paramDefinition.setDirection(ParamDirection.OUTPUT));
        action.setParams(action.getOutputParamGroup(),outputParamDefList);

    }
}
