/*
 * Migrates an LLM action along one of two paths chosen by its prompt type. A template prompt takes
 * its input and output vars from the action's prompt template content and converts them as the
 * other migrators do. A custom prompt first builds DEFAULT_GROUP from the user-input and
 * repository mappers. Then, if the action names a stored prompt, it loads that prompt through
 * PromptService and adds one input definition per prompt input var and one output definition per
 * prompt output var.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptInVar;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.PromptTemplateType;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;
import kd.ai.gai.core.service.PromptService;

public class MigrateLLMAction extends AbstractMigrateAction<LLMAction> {

    public MigrateLLMAction(LLMAction action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        // Only the code of CUSTOM_PROMPT selects the custom path; any other prompt type value goes
        // to the template path.
        int promptType = action.getPromptType();
        if(promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()){
            migrateCustomPromptParams();
        }else{
            migrateTemplatePromptParams();
        }
    }

    /**
     * Inputs are matched to the action's in-param mappers by name; outputs receive an empty mapper
     * list and so hold no references.
     */
    private void migrateTemplatePromptParams() {
        // 计算 input 类型 var
        List<ParamDefinition> inputParamDefList = toParamDefinitionList(action.getPromptTemplateContent().getInputVarList(), action.getInParamMap());
        inputParamDefList.forEach(paramDefinition -> paramDefinition.setDirection(ParamDirection.INPUT));
        action.setParams(action.getInputParamGroup(), inputParamDefList);
        // 计算 output 类型 var
        List<ParamDefinition> outputParamDefList = toParamDefinitionList(action.getPromptTemplateContent().getOutputVarList(), new ArrayList<>());
        outputParamDefList.forEach(paramDefinition -> paramDefinition.setDirection(ParamDirection.OUTPUT));
        action.setParams(action.getOutputParamGroup(), outputParamDefList);
    }

    /**
     * DEFAULT_GROUP is set before any prompt lookup, so it is written even when the prompt is
     * missing, and it receives an empty list when neither mapper exists. The prompt-based
     * definitions are then added one at a time with addParam instead of setParams.
     */
    private void migrateCustomPromptParams() {

        //预置的默认参数处理
        List<ParamDefinition> defaulGroupParams = new ArrayList<>(2);
        VarMapper sysInputMapper= action.getUserInputMapper();
        if(sysInputMapper!=null){
            // The in-var name is overwritten in place with a fixed value before conversion as a
            // string parameter, so the mapper held by the action changes too; the repository
            // mapper below is handled the same way with its own fixed name.
            sysInputMapper.setInVarName("userInputMapper");
            ParamDefinition sysInputParamDefinition = LegacyMigrationHelper.convertVarMapper(sysInputMapper, ParamType.STRING);
            defaulGroupParams.add(sysInputParamDefinition);
        }

        VarMapper dynamicRepoMapper= action.getRepoMapper();
        if(dynamicRepoMapper!=null){
            dynamicRepoMapper.setInVarName("repoMapper");
            ParamDefinition dynamicRepoParamDefinition = LegacyMigrationHelper.convertVarMapper(dynamicRepoMapper, ParamType.STRING);
            defaulGroupParams.add(dynamicRepoParamDefinition);
        }
        action.setParams("DEFAULT_GROUP",defaulGroupParams);
        // 自定义提示词模板计算
        if (action.getLlmPromptId() > 0) {
            Prompt prompt = PromptService.getById(action.getLlmPromptId());
            if (prompt == null) {
                return;
            }

            List<VarMapper> inParamMapperList = action.getInParamMap() == null ? new ArrayList<>() : action.getInParamMap();
            // A missing in-param list is treated as empty. Duplicate in-var
            // names make toMap throw.
            Map<String, VarMapper> mapVarMapper = inParamMapperList.stream().collect(Collectors.toMap(VarMapper::getInVarName, v -> v));
            //处理输入参数
            List<PromptInVar> promptInVarList = prompt.getPromptInVarList();
            for (PromptInVar promptInVar : promptInVarList) {
                // Each prompt input var is wrapped in a Var built from its var, type and name
                // fields in that order. It is paired with the mapper whose in-var name equals its
                // var field, or with null when none matches.
                ParamDefinition paramDef = LegacyMigrationHelper.convert(new Var(promptInVar.getVar(), promptInVar.getType(), promptInVar.getName()), mapVarMapper.get(promptInVar.getVar()));
                paramDef.setDirection(ParamDirection.INPUT);
                action.addParam(action.getInputParamGroup(),paramDef);
            }
            //处理输出参数
            List<PromptOutVar> outVarList = prompt.getPromptOutVarList();
            outVarList.forEach(promptOutVar -> {
                String paramName = promptOutVar.getVar();
                String paramType = promptOutVar.getType();
                Var var = new Var(paramName, paramType,promptOutVar.getName());
                // Outputs are converted from the Var alone, with no mapper lookup.
                ParamDefinition paramDef = LegacyMigrationHelper.convertVar(var);
                paramDef.setDirection(ParamDirection.OUTPUT);
                action.addParam(action.getOutputParamGroup(),paramDef);
            });

        }

    }
}
