/*
 * Migrates a code action: its var list, matched by name with its in-param mappers, becomes input
 * definitions, and its output var list becomes output definitions. Each definition is marked with
 * its direction before being stored in the action's input or output group.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.List;

import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.legacy.IMigrateAction;

public class MigrateCodeAction extends AbstractMigrateAction<CodeAction> implements IMigrateAction {

    public MigrateCodeAction(CodeAction action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        // 入参
        List<ParamDefinition> inputParamDefs = toParamDefinitionList(action.getVarList(),action.getInParamMap());
        inputParamDefs.forEach(paramDefinition -> paramDefinition.setDirection(ParamDirection.INPUT));
        action.setParams(action.getInputParamGroup(),inputParamDefs);
        // 出参
        List<ParamDefinition> outputParamDefs = toParamDefinitionList(action.getOutputVarList(),null);
        outputParamDefs.forEach(paramDefinition -> paramDefinition.setDirection(ParamDirection.OUTPUT));
        action.setParams(action.getOutputParamGroup(),outputParamDefs);
    }

}
