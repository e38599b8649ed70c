/*
 * Migrates a legacy repository-reply node. It first changes the retrievalContent variable from an
 * object array to a string, in place on the node's Var objects. It then builds the input group
 * from the vars and the input map, and the output group from the output vars with no map.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.List;

import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <pre>
 *     entity名称: RepoReplyAction
 * </pre>
 */
public class MigrateRepoReplyAction extends AbstractMigrateAction<RepoReplyAction> {

    private static final String DEFAULT_OUTPUT_ANSWER = "answer";

    public MigrateRepoReplyAction(RepoReplyAction action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        List<Var> varList = action.getVarList();
        // 检索内容由对象数组改为字符串
        if (CollectionUtils.isNotEmpty(varList)) {
            for (Var var : varList) {
                // Only a var matching both the name and the ARRAY_OBJECT type is changed. It is
                // changed before conversion, so the converter sees the string type.
                if ("retrievalContent".equals(var.getName()) &&
                        VarFieldType.ARRAY_OBJECT.getType().equals(var.getType())) {
                    var.setType(VarFieldType.STRING.getType());
                }
            }
        }
        List<ParamDefinition> inputParamDefList = toParamDefinitionList(varList,
                action.getInParamMap());
        inputParamDefList.forEach(param -> param.setDirection(ParamDirection.INPUT));
        action.setParams(
                action.getInputParamGroup(),
                inputParamDefList
        );
        // Outputs are converted without a parameter map, so only the output vars shape them.
        List<ParamDefinition> outputParamDefList = toParamDefinitionList(action.getOutputVarList(),
                null);
        outputParamDefList.forEach(param -> param.setDirection(ParamDirection.OUTPUT));
        action.setParams(
                action.getOutputParamGroup(),
                outputParamDefList
        );
    }
}
