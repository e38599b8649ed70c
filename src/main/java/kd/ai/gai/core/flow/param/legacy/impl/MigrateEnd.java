/*
 * Migrates an end node, which has outputs only: its output vars, matched by name with its
 * out-param mappers, become output definitions stored in the output group.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.List;

import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

public class MigrateEnd extends AbstractMigrateAction<End> {
    public MigrateEnd(End action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        // 出参
        List<ParamDefinition> outputParamDefs = toParamDefinitionList(action.getOutputVars(), action.getOutParamMap());
        outputParamDefs.forEach(paramDefinition -> paramDefinition.setDirection(ParamDirection.OUTPUT));
        action.setParams(action.getOutputParamGroup(), outputParamDefs);
    }
}
