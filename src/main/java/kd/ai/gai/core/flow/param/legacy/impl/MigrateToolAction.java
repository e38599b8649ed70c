/*
 * Migrates a tool node's legacy variables into an input group, built from the input vars and input
 * map, and an output group, built from the output vars alone. Directions are set to INPUT and
 * OUTPUT before each group is stored.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.List;

import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

/**
 * <pre>
 *     entity名称: ToolAction
 * </pre>
 */
public class MigrateToolAction extends AbstractMigrateAction<ToolAction> {

    public MigrateToolAction(ToolAction action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        // Inputs merge the var list with the input-map entries; the direction is overwritten
        // afterwards.
        List<ParamDefinition> inputParams = toParamDefinitionList(action.getInputVarList(), action.getInParamMap());
        inputParams.forEach(paramDefinition -> paramDefinition.setDirection(ParamDirection.INPUT));
        action.setParams(
                action.getInputParamGroup(),
                inputParams
        );
        // The null map means output parameters take their shape only from the output var list.
        List<ParamDefinition> outputParams = toParamDefinitionList(action.getOutputVarList(), null);
        outputParams.forEach(paramDefinition -> paramDefinition.setDirection(ParamDirection.OUTPUT));
        action.setParams(
                action.getOutputParamGroup(),
                outputParams
        );
    }
}
