/*
 * Migrates a message action: its var list becomes message-typed input definitions stored in the
 * input group, with input vars as constants and the others as references through the in-param
 * mappers.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.List;

import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

public class MigrateMessageAction extends AbstractMigrateAction<MessageAction> {
    public MigrateMessageAction(MessageAction action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        // 入参
        List<ParamDefinition> paramDefList = toMessageParamDefinitionList(action.getVarList(), action.getInParamMap());
        paramDefList.forEach(paramDefinition -> paramDefinition.setDirection(ParamDirection.INPUT));
        action.setParams(action.getInputParamGroup(), paramDefList);
    }
}
