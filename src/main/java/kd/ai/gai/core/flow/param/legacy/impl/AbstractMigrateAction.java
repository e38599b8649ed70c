/*
 * Base for migrators that rebuild one flow action's legacy variable lists and variable mappers
 * into parameter definitions held on that action. A subclass wraps an action of one type and
 * implements migrateParams, which calls the two protected converters below and then stores the
 * results in the action's parameter groups. Both converters pair each var with the mapper whose
 * in-var name equals the var's name. toParamDefinitionList hands each pair to
 * LegacyMigrationHelper, while toMessageParamDefinitionList builds message parameters itself.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.legacy.IMigrateAction;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;

public abstract class AbstractMigrateAction<T extends Action> implements IMigrateAction {

    /**
     * The action being migrated; subclasses read its legacy lists from this object and write the
     * new parameter groups back onto it.
     */
    protected T action;

    public AbstractMigrateAction(T action) {
        this.action = action;
    }

    @Override
    public abstract void migrateParams();

    public T getAction() {
        return action;
    }

    public void setAction(T action) {
        this.action = action;
    }

    /**
     * Null lists count as empty, so an absent list yields an empty result instead of failing.
     * Mappers are indexed by in-var name, and on duplicate names the later mapper wins because put
     * overwrites. The result keeps the var list's order and length: three vars and one mapper
     * named after the second var give three definitions, and only the second is converted with a
     * mapper, the others with null.
     */
    protected List<ParamDefinition> toParamDefinitionList(List<Var> varList, List<VarMapper> varMapperList) {
        if (varList == null) {
            varList = new ArrayList<>();
        }
        if (varMapperList == null) {
            varMapperList = new ArrayList<>();
        }

        Map<String, VarMapper> mapVarMapper = new HashMap<>(varMapperList.size());
        varMapperList.forEach(varMapper -> mapVarMapper.put(varMapper.getInVarName(), varMapper));

        List<ParamDefinition> paramDefinitionList = new ArrayList<>(varList.size());
        for (Var var : varList) {
            paramDefinitionList.add(LegacyMigrationHelper.convert(var, mapVarMapper.get(var.getName())));
        }
        return paramDefinitionList;
    }

    /**
     * Vars marked as input become constants holding their own value. All others become references
     * to an upstream node's output, taken from the mapper with the same in-var name; a var with no
     * such mapper stays a plain definition with no reference.
     * Duplicate in-var names make toMap throw IllegalStateException.
     */
    protected List<ParamDefinition> toMessageParamDefinitionList(List<Var> varList, List<VarMapper> varMapperList) {
        // 空兜底
        varList = varList == null ? Collections.emptyList() : varList;
        // Empty lists instead of null let the stream and forEach below run without further checks.
        varMapperList = varMapperList == null ? Collections.emptyList() : varMapperList;

        // VarMapper 转 map
        Map<String, VarMapper> varMapperMap = varMapperList.stream().collect(Collectors.toMap(VarMapper::getInVarName, varMapper -> varMapper));
        List<ParamDefinition> paramDefList = new ArrayList<>(varList.size());
        // 变量列表获取常量/引用
        varList.forEach(var -> {
            // The message type is parsed from the var's legacy type string; a var that is not
            // input and has no mapper keeps whatever source this constructor leaves.
            ParamDefinition paramDefinition = new MessageParamDefinition(var.getName(),
                    MessageType.parse(var.getType()));
            if (var.isInput()) {
                paramDefinition.setSource(ParamSource.CONSTANT);
                paramDefinition.setConstantValue(var.getValue());
            } else {
                VarMapper varMapper = varMapperMap.get(var.getName());
                if (varMapper != null) {
                    paramDefinition.setSource(ParamSource.REFERENCE);
                    NodeParamPath path = new NodeParamPath();
                    // The reference stores the upstream node id as the string form of the mapper's
                    // out-node id.
                    path.setNodeId(String.valueOf(varMapper.getOutNodeId()));
                    path.setOutputParamName(varMapper.getOutVarName());
                    paramDefinition.setReferencePath(path);
                }
            }
            paramDefList.add(paramDefinition);
        });
        return paramDefList;
    }
}
