/*
 * Turns a legacy knowledge-base retrieval node's variables into three parameter groups stored on
 * the node itself. The input group comes from the legacy var list and input map, plus a private
 * string "query" parameter when none exists. DEFAULT_GROUP holds the optional dynamic repo
 * mappers. The output group holds one array whose item schema is chosen by repo type. Groups are
 * written in the order input, default, output, so an unsupported repo type fails only after the
 * first two are already set.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.converter.ParamDefinitionConverterUtil;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;
import kd.ai.gai.core.repo.result.DocumentRepoResult;
import kd.ai.gai.core.repo.result.MetaRepoResult;
import kd.ai.gai.core.repo.result.StructuredRepoResult;
import kd.ai.gai.core.repo.result.UniversalRepoResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 知识库检索节点参数迁移
 * <pre>
 *     entity名称: RepoAction
 * </pre>
 */
public class MigrateRepoAction extends AbstractMigrateAction<RepoAction> {

    public MigrateRepoAction(RepoAction action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        // The inherited helper merges the var list with the input map; the add below needs the
        // returned list to accept additions.
        List<ParamDefinition> inputParamDefList = toParamDefinitionList(action.getVarList(),
                action.getInParamMap());

        // 补充检索关键词参数
        String desc = ResManager.loadKDString("检索关键词", "MigrateRepoAction_0  ", "ai-gai-core", new Object[0]);
        // Any language other than zh_CN gets the fixed English description, replacing the loaded
        // resource text; for example, en_US yields "Search Keywords".
        if (!RequestContext.get().getLang().name().equals("zh_CN")) {
            desc = "Search Keywords";
        }
        // The name match is exact and case-sensitive, so an existing "query" parameter keeps its
        // own definition and no duplicate is added.
        if (inputParamDefList.stream().noneMatch(param -> "query".equals(param.getName()))) {
            BasicParamDefinition queryParam = ParamDefinitionBuilder.string("query")
                    .description(desc).asInput().makePrivate().build();
            inputParamDefList.add(queryParam);
        }
        // Direction is forced to INPUT on every entry, including the added query parameter,
        // whatever the converter set.
        inputParamDefList.forEach(param -> param.setDirection(ParamDirection.INPUT));
        // 设置参数信息
        action.setParams(
                action.getInputParamGroup(),
                inputParamDefList
        );

        // 动态参数放入默认分组
        List<ParamDefinition> defaultParamDefList = new ArrayList<>(4);
        // A null mapper adds nothing; when both mappers are null, DEFAULT_GROUP is still written,
        // with an empty list.
        if (action.getRepoMapper() != null) {
            // The mapper is converted as a STRING parameter, then renamed and redescribed so the
            // group has fixed names.
            ParamDefinition repoParam = LegacyMigrationHelper.convertVarMapper(action.getRepoMapper(),
                    ParamType.STRING);
            repoParam.setName("repoMapper");
            repoParam.setDescription("动态知识库ID列表");
            defaultParamDefList.add(repoParam);
        }

        if (action.getUniversalRepoMapper() != null) {
            ParamDefinition universalRepoParam = LegacyMigrationHelper.convertVarMapper(
                    action.getUniversalRepoMapper(),
                    ParamType.STRING);
            universalRepoParam.setName("universalRepoMapper");
            universalRepoParam.setDescription("动态通用知识库信息");
            defaultParamDefList.add(universalRepoParam);
        }
        defaultParamDefList.forEach(param -> param.setDirection(ParamDirection.INPUT));
        action.setParams("DEFAULT_GROUP", defaultParamDefList);

        List<ParamDefinition> outputParamDefList = new ArrayList<>(1);
        String itemParamName = "item";
        ParamDefinition repoItemParamDef;
        // Repo types that share a result class share a schema: select and dynamic use
        // DocumentRepoResult, universal and dynamic_universal use UniversalRepoResult. The items
        // class of a fresh result instance becomes a parameter named "item".
        switch (action.getRepoType()) {
            case "select":
            case "dynamic":
                repoItemParamDef = ParamDefinitionConverterUtil.fromJavaBean(
                        new DocumentRepoResult().getItemsClass(),
                        itemParamName);
                break;
            case "structure":
                repoItemParamDef = ParamDefinitionConverterUtil.fromJavaBean(
                        new StructuredRepoResult().getItemsClass(),
                        itemParamName);
                break;
            case "meta":
                repoItemParamDef = ParamDefinitionConverterUtil.fromJavaBean(
                        new MetaRepoResult().getItemsClass(),
                        itemParamName);
                break;
            case "universal":
            case "dynamic_universal":
                repoItemParamDef = ParamDefinitionConverterUtil.fromJavaBean(
                        new UniversalRepoResult().getItemsClass(),
                        itemParamName);
                break;
            default:
                // By this point the input and default groups have already been written to the
                // action.
                throw new KDBizException(Errors.notSupportRepoType(action.getRepoType()), new Object[0]);
        }
        // The output is always a single array "outputList" whose elements follow the item schema
        // chosen above.
        outputParamDefList.add(
                ParamDefinitionBuilder.array("outputList",
                        repoItemParamDef).build()
        );
        outputParamDefList.forEach(param -> param.setDirection(ParamDirection.OUTPUT));
        // 设置参数信息
        action.setParams(
                action.getOutputParamGroup(),
                outputParamDefList
        );
    }
}
