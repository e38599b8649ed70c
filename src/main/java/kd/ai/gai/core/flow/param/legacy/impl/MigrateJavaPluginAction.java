/*
 * Migrates a Java plugin action by looking up its operation through OperationService with the
 * action id. When an operation is found, its service name, action, operation type, app id and
 * business app id are copied onto the action. The operation's own input and output var lists, not
 * the action's, then drive the parameters: inputs are matched with the action's in-param mappers,
 * outputs get no mappers. When no operation is found, the method changes nothing on the action.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.Operation;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.service.OperationService;

public class MigrateJavaPluginAction extends AbstractMigrateAction<JavaPluginAction> {

    public MigrateJavaPluginAction(JavaPluginAction action) {
        super(action);
    }

    @Override
    public void migrateParams() {

        Operation operation = OperationService.getOperationById(action.getActionId());

        if(operation!=null){
            // 补充内容信息
            action.setServiceName(operation.getServiceName());
            action.setAction(operation.getAction());
            // The operation type is stored as the string form of its numeric value.
            action.setOperationType(String.valueOf(operation.getOperationType().getValue()));
            action.setAppId(operation.getAppid());
            action.setApp(operation.getBizAppId());


            // 入参
            List<ParamDefinition> inputParamDefList = toParamDefinitionList(operation.getInputVarList(), action.getInParamMap());
            inputParamDefList.forEach(paramDef -> paramDef.setDirection(ParamDirection.INPUT));
            action.setParams(action.getInputParamGroup(), inputParamDefList);
            // 出参
            List<ParamDefinition> outputParamDefList = toParamDefinitionList(operation.getOutputVarList(), new ArrayList<>());
            outputParamDefList.forEach(paramDefinition -> paramDefinition.setDirection(ParamDirection.OUTPUT));
            action.setParams(action.getOutputParamGroup(), outputParamDefList);

        }
    }
}
