/*
 * Migrates a parallel batch action into batch parameter groups. Its var list, matched with its
 * in-param mappers, becomes BATCH_INPUT_GROUP. Each array input contributes its renamed item
 * definition, marked dynamic, to BATCH_INNER_GROUP, followed by one private integer index
 * parameter. Every output var is then retyped to array of object and converted with the out-param
 * mappers into BATCH_OUTPUT_GROUP.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.List;

import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;

public class MigrateParallelAction extends AbstractMigrateAction<ParallelAction> {

    public MigrateParallelAction(ParallelAction action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        // 入参
        List<ParamDefinition> inputParamDefList = toParamDefinitionList(action.getVarList(), action.getInParamMap());
        inputParamDefList.forEach(paramDefinition -> paramDefinition.setDirection(ParamDirection.INPUT));
        action.setParams("BATCH_INPUT_GROUP", inputParamDefList);
        // 数组item处理
        inputParamDefList.forEach(paramDef -> {
            if (paramDef instanceof ArrayParamDefinition) {
                ParamDefinition itemDefinition = ((ArrayParamDefinition) paramDef).getItemDefinition();
                // The item name is derived from its array definition, so each array input gets its
                // own item parameter in the inner group.
                itemDefinition.setName(VariableBuilderFactory.getArrayItemParamName((ArrayParamDefinition) paramDef));
                itemDefinition.setSource(ParamSource.DYNAMIC);
                action.addParam("BATCH_INNER_GROUP", itemDefinition);
            }
        });
        // index
        BasicParamDefinition indexDefinition = ParamDefinitionBuilder.integer(VariableBuilderFactory.getArrayItemIndexParamName())
                .asInput()
                .makePrivate()
                .build();
        // The index is added even when no input is an array.
        indexDefinition.setSource(ParamSource.DYNAMIC);
        action.addParam("BATCH_INNER_GROUP", indexDefinition);
        // 出参
        List<Var> outputVarList = action.getOutputVars();
        // With no output vars the output group is never set, and the method ends after filling the
        // inner group.
        if (outputVarList == null) {
            return;
        }
        // Every output var is retyped in place whatever its mapper, unlike the loop migrator,
        // which keeps the type of outputs mapped from the node itself.
        outputVarList.forEach(var -> var.setType(VarFieldType.ARRAY_OBJECT.getType()));
        List<ParamDefinition> outputParamDefList = toParamDefinitionList(outputVarList, action.getOutParamMap());
        outputParamDefList.forEach(paramDefinition -> paramDefinition.setDirection(ParamDirection.OUTPUT));
        action.setParams("BATCH_OUTPUT_GROUP", outputParamDefList);
    }
}
