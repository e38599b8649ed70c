/*
 * Migrates an ask-user action: its var list and in-param mappers become message-typed input
 * definitions, input vars as constants and the rest as references. Its output vars become output
 * definitions that reference no node. Inputs are stored in the input group, outputs in the output
 * group.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

public class MigrateAskUserAction extends AbstractMigrateAction<AskUserAction> {
    public MigrateAskUserAction(AskUserAction action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        // 入参
        List<ParamDefinition> paramDefList = toMessageParamDefinitionList(action.getVarList(), action.getInParamMap());
        paramDefList.forEach(paramDefinition -> paramDefinition.setDirection(ParamDirection.INPUT));
        action.setParams(action.getInputParamGroup(), paramDefList);

        // 出参
        List<ParamDefinition> outputParamDefList = toParamDefinitionList(action.getOutputVarList(), new ArrayList<>());
        outputParamDefList.forEach(paramDefinition -> paramDefinition.setDirection(ParamDirection.OUTPUT));
        action.setParams(action.getOutputParamGroup(), outputParamDefList);
    }

}
