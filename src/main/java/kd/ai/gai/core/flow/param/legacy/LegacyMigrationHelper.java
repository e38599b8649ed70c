/*
 * Converts legacy Var and VarMapper variables into ParamDefinition objects, and drives the
 * migration of a whole node. convert builds a definition with convertVar and then attaches a
 * NodeParamPath reference from the upstream mapper. convertVar picks an object, array or basic
 * definition from the mapped legacy type, then sets direction, visibility and any constant parsed
 * from the stored string. migrateNode runs the Migrate* converter that matches the node type. For
 * nodes inside a block, it then renames reference outputs through migrateParamName. Type mapping
 * works in both directions, and unmatched types fall back to string.
 */
package kd.ai.gai.core.flow.param.legacy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateAskUserAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateCodeAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateEnd;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateJavaPluginAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateLLMAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateLoopAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateMessageAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateParallelAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateRepoAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateRepoReplyAction;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateStart;
import kd.ai.gai.core.flow.param.legacy.impl.MigrateToolAction;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers with no fields; each parse creates its own ObjectMapper.
 */
public class LegacyMigrationHelper {

    /**
     * 将旧的Var/VarMapper体系转换为新的ParamDefinition体系
     *
     * @param inputVar       输入变量（fromNode的outVar）
     * @param fromRef        来自上游的mapper（fromNode的inVar）
     * @return 转换后的ParamDefinition
     */
    public static ParamDefinition convert(Var inputVar, VarMapper fromRef) {

        ParamDefinition paramDef = convertVar(inputVar);
        // A null mapper means the variable is not wired to any upstream node, so the definition is
        // returned with no reference path.
        if(fromRef == null){
            return paramDef;
        }

        NodeParamPath referencePath = new NodeParamPath();
        // String.valueOf turns the upstream node id into the text form the path stores.
        referencePath.setNodeId(String.valueOf(fromRef.getOutNodeId()));
        referencePath.setOutputParamName(fromRef.getOutVarName());

        paramDef.setReferencePath(referencePath);

        // Only the receiving variable's legacy type is checked here: every STRING input that has a
        // reference gets the heterogeneous flag, and the upstream output's type is not inspected.
        if(VarFieldType.STRING.getType().equals(inputVar.getType())){
            paramDef.setHeterogeneousReference(true);
        }

        return paramDef;
    }

    /**
     * 将单个Var转换为ParamDefinition
     */
    public static ParamDefinition convertVar(Var var) {
        ParamDefinition paramDef;

        // 1. 根据类型创建对应的ParamDefinition
        VarFieldType oldType = var.getVarFieldType();
        // The mapped type decides which definition subclass is built; all three legacy array kinds
        // map to ARRAY, and anything unmatched maps to STRING.
        ParamType newType = convertType(oldType);

        if (newType == ParamType.OBJECT) {
            paramDef = new ObjectParamDefinition(var.getName());
        } else if (newType == ParamType.ARRAY) {
            //从旧类型解析出数组的子项类型
            ParamType itemType = convertType(var.getItemVarFieldType());
            // STRING and INTEGER items become a basic definition named item, while object items
            // get an empty object definition named item. For example, ARRAY_INTEGER with item type
            // INTEGER yields an array whose item is a basic INTEGER definition.
            if(itemType != ParamType.OBJECT){
                BasicParamDefinition itemDefinition = new BasicParamDefinition("item", itemType);
                paramDef = new ArrayParamDefinition(var.getName(), itemDefinition);
            } else{
                paramDef = new ArrayParamDefinition(var.getName(), new ObjectParamDefinition("item"));
            }
        } else {
            paramDef = new BasicParamDefinition(var.getName(), newType);
        }

        // The description is copied for every kind of definition.
        paramDef.setDescription(var.getDesc());

        // 5. 设置方向和可见性
        if(var.isInput()) {
            // 输入参数
            paramDef.setDirection(ParamDirection.INPUT);
        } else {
            // 输出参数
            paramDef.setDirection(ParamDirection.OUTPUT);
            // Only outputs are made PUBLIC; inputs keep the visibility the definition starts with.
            paramDef.setVisibility(ParamVisibility.PUBLIC);
        }

        // 7. 处理常量值（如果有）
        if(var.isInput() && var.getValue() != null && !var.getValue().isEmpty()) {
            // Constants are read only for inputs with a non-empty stored value. The original
            // legacy type is passed rather than the mapped one, so the three array kinds can still
            // be told apart.
            setConstantValue(paramDef, var.getValue(), oldType);
        }

        return paramDef;
    }

    /**
     * 将VarMapper转换为ParamDefinition
     *
     * @param varMapper 旧的变量映射
     * @param paramType 参数类型
     * @return 新的ParamDefinition
     */
    public static ParamDefinition convertVarMapper(VarMapper varMapper, ParamType paramType) {
        // The name comes from the receiving side of the mapper; a null, empty or whitespace-only
        // name becomes "none", so the definition always has a name.
        String paramName = varMapper.getInVarName();
        if(StringUtils.isBlank(paramName)){
            paramName = "none";
        }

        // The definition is built as a basic definition even when the caller passes ARRAY or
        // OBJECT. It carries no constant, only a reference to the upstream output.
        BasicParamDefinition paramDefinition = new BasicParamDefinition(paramName, paramType);
        paramDefinition.setDirection(ParamDirection.INPUT);

        NodeParamPath referencePath = new NodeParamPath();
        referencePath.setNodeId(String.valueOf(varMapper.getOutNodeId()));
        referencePath.setOutputParamName(varMapper.getOutVarName());

        paramDefinition.setReferencePath(referencePath);

        return paramDefinition;

    }

    /**
     * 类型转换：旧的VarFieldType -> 新的ParamType
     */
    public static ParamType convertType(VarFieldType oldType) {
        // OBJECT stays OBJECT, and the three array kinds collapse to ARRAY, dropping the item
        // type; convertVar recovers that type from the item field.
        switch (oldType) {
            case STRING:
                return ParamType.STRING;
            case INTEGER:
                return ParamType.INTEGER;
            case OBJECT:
                return ParamType.OBJECT;
            case ARRAY_STRING:
                return ParamType.ARRAY;
            case ARRAY_INTEGER:
                return ParamType.ARRAY;
            case ARRAY_OBJECT:
                return ParamType.ARRAY;
            default:
                return ParamType.STRING;
        }
    }

    /**
     * 从ParamDefinition获取旧的VarFieldType
     *
     * @param paramDefinition 新的参数定义
     * @return 旧的VarFieldType
     */
    public static VarFieldType getOldTypeFromParamDef(ParamDefinition paramDefinition) {
        // A null definition gives null, not a default type.
        if (paramDefinition == null) return null;
        // 反向转换：从新类型到旧类型
        ParamType newType = paramDefinition.getType();
        // This reverses convertType. Scalars map back one to one, and ARRAY is split again by item
        // type; for example, an array whose item is INTEGER gives ARRAY_INTEGER.
        switch (newType) {
            case STRING:
                return VarFieldType.STRING;
            case INTEGER:
                return VarFieldType.INTEGER;
            case OBJECT:
                return VarFieldType.OBJECT;
            case ARRAY:
                // 需要根据item类型区分数组类型
                ArrayParamDefinition arrayParamDefinition = (ArrayParamDefinition)paramDefinition;
                // The cast above requires every ARRAY definition to be an ArrayParamDefinition
                // with an item definition, as convertVar builds them.
                ParamDefinition itemDefinition = arrayParamDefinition.getItemDefinition();
                ParamType itemDefinitionType = itemDefinition.getType();

                switch (itemDefinitionType) {
                    case STRING:
                        return VarFieldType.ARRAY_STRING;
                    case INTEGER:
                        return VarFieldType.ARRAY_INTEGER;
                    case OBJECT:
                        return VarFieldType.ARRAY_OBJECT;
                    // Item types other than STRING, INTEGER and OBJECT, such as a nested ARRAY,
                    // fall back to ARRAY_STRING.
                    default:
                        return VarFieldType.ARRAY_STRING;
                }
            default:
                return VarFieldType.STRING;
        }

    }


    /**
     * 从旧数组类型中提取item类型
     */
    public static ParamType getNewItemTypeFromOldListType(VarFieldType oldListType) {
        // Only the three legacy array kinds are accepted; any other type throws
        // IllegalArgumentException with its type code.
        switch (oldListType) {
            case ARRAY_STRING:
                return ParamType.STRING;
            case ARRAY_INTEGER:
                return ParamType.INTEGER;
            case ARRAY_OBJECT:
                return ParamType.OBJECT;
            default:
                throw new IllegalArgumentException("无法解析列表类型: " + oldListType.getType());
        }
    }

    /**
     * 根据旧类型和字符串值设置ParamDefinition的常量值
     *
     * @param paramDef 要设置的ParamDefinition
     * @param valueStr 字符串形式的值
     * @param oldType  旧的类型
     */
    private static void setConstantValue(
            ParamDefinition paramDef,
            String valueStr,
            VarFieldType oldType) {

        // This repeats the caller's empty check, so a null or empty string never reaches the
        // parsers.
        if (valueStr == null || valueStr.isEmpty()) {
            return;
        }

        // Every failure inside the switch, including a cast or number-format error, is caught
        // below. A bad constant therefore leaves the definition without a value instead of
        // stopping the migration.
        try {
            switch (oldType) {
                case STRING:
                    ((BasicParamDefinition) paramDef).setStringValue(valueStr);
                    break;

                case INTEGER:
                    // Integer.parseInt accepts only whole decimal numbers within int range. For
                    // example, "12" gives 12, while "1.5" or "3000000000" throws and is reported
                    // below.
                    int intValue = Integer.parseInt(valueStr);
                    ((BasicParamDefinition) paramDef).setIntegerValue(intValue);
                    break;

                case ARRAY_STRING:
                    // With false, JSON items are kept as parsed, and the comma fallback keeps them
                    // as trimmed strings.
                    List<Object> strList = parseArray(valueStr, false);
                    paramDef.setConstantValue(strList);
                    break;

                case ARRAY_INTEGER:
                    List<Object> intList = parseArray(valueStr, true);
                    paramDef.setConstantValue(intList);
                    break;

                case ARRAY_OBJECT:
                    // Object arrays must be valid JSON; unlike the scalar arrays there is no comma
                    // fallback, and the exception thrown is caught below.
                    List<Object> objList = parseObjectArray(valueStr);
                    paramDef.setConstantValue(objList);
                    break;

                default:
                    // OBJECT and any other legacy type take no constant here.
                    break;
            }
        } catch (Exception e) {
            // The failure is only written to standard error, and no exception reaches the caller.
            System.err.println("警告: 无法解析参数[" + paramDef.getName() + "]的值: " + e.getMessage());
        }
    }

    /**
     * 解析JSON数组字符串，按照指定的类型
     */
    private static List<Object> parseArray(String arrayStr, boolean isInteger) {
        List<Object> result = new ArrayList<>();
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson reads a JSON array such as [1,"2"] into a list of its natural Java types:
            // numbers, strings, maps or lists.
            result = objectMapper.readValue(arrayStr, List.class);

            if(isInteger){
                for (int i = 0; i < result.size(); i++) {
                    Object obj = result.get(i);
                    // Numbers are kept as Jackson read them, which can be Long or Double rather
                    // than Integer; other items are converted in place, so [1,"2"] becomes [1, 2].
                    if (!(obj instanceof Number)) {
                        // A non-numeric item such as "a" throws here, and control moves to the
                        // comma-split handler.
                        result.set(i, Integer.parseInt(obj.toString()));
                    }
                }
            }
        } catch (Exception e) {
            // 如果不是JSON格式，尝试按逗号分割
            String[] items = arrayStr.split(",");
            // This is the fallback for text that is not JSON: "1, 2,3" splits into "1", "2" and
            // "3", and for integers becomes 1, 2 and 3. A non-numeric item throws out of this
            // method to setConstantValue.
            for (String item : items) {
                if (isInteger) {
                    result.add(Integer.parseInt(item.trim()));
                } else {
                    result.add(item.trim());
                }
            }
        }
        return result;
    }


    /**
     * 解析JSON对象数组字符串
     */
    private static List<Object> parseObjectArray(String arrayStr) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(arrayStr, List.class);
        } catch (Exception e) {
            // The parse error is wrapped with its message; setConstantValue catches it and only
            // reports it.
            throw new IllegalArgumentException("无法解析对象数组: " + e.getMessage(), e);
        }
    }

    /**
     * 迁移节点参数
     */
    public static void migrateNode(Action node) {
        // Dispatch follows the node's declared type, and each cast below must match it or a
        // ClassCastException is thrown.
        ProcessNodeType nodeType = node.getNodeType();
        switch (nodeType){
            case Start:
                new MigrateStart((Start)node).migrateParams();
                break;
            case End:
                new MigrateEnd((End)node).migrateParams();
                break;
            case Message:
                new MigrateMessageAction((MessageAction)node).migrateParams();
                break;
            case Repo:
                new MigrateRepoAction((RepoAction) node).migrateParams();
                break;
            case RepoReply:
                new MigrateRepoReplyAction((RepoReplyAction) node).migrateParams();
                break;
            case Loop:
                new MigrateLoopAction((LoopAction) node).migrateParams();
                break;
            case Parallel:
                new MigrateParallelAction((ParallelAction)node).migrateParams();
                break;
            case Llm:
                new MigrateLLMAction((LLMAction)node).migrateParams();
                break;
            // Both option node types are migrated as Java plugin actions.
            case CusOption:
            case PresetOption:
                new MigrateJavaPluginAction((JavaPluginAction)node).migrateParams();
                break;
            case AskUser:
                new MigrateAskUserAction((AskUserAction)node).migrateParams();
                break;
            case Code:
                new MigrateCodeAction((CodeAction)node).migrateParams();
                break;
            case Tool:
                new MigrateToolAction((ToolAction)node).migrateParams();
                break;
        }

        // Node types with no case above run no converter but still pass through the steps below,
        // including this read and write-back of the input and output groups.
        String inputParamGroup = node.getInputParamGroup();
        String outputParamGroup = node.getOutputParamGroup();
        node.setInputParamGroup(inputParamGroup);
        node.setOutputParamGroup(outputParamGroup);

        // Only nodes inside a block have their references renamed, covering input, output and
        // two-way parameters.
        if(node.isBlockInnerNode()) {
            List<ParamDefinition> paramDefinitionList =
                    node.getParamByDirection(ParamDirection.INPUT, ParamDirection.OUTPUT, ParamDirection.BOTH);
            paramDefinitionList.forEach(r -> {
                // Constant parameters have no reference path and are skipped.
                if(!r.isReference()){
                    return;
                }
                String outputParamName = r.getReferencePath().getOutputParamName();
                String replaceParam = migrateParamName(outputParamName);
                // The path is changed only when the mapped name differs from the current one.
                if(!replaceParam.equals(outputParamName)) {
                    r.getReferencePath().setOutputParamName(replaceParam);
                }

            });
        }
    }

    //循环节点内部参数迁移时候进行参数名的映射
    //若参数名结尾为.{{item}},则迁移为.xxx[index]
    //若参数名结尾为.{{index}},则改为数组下标参数名
    public static String migrateParamName(String paramName) {
        // Null or empty names are returned unchanged.
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(paramName)){
            return paramName;
        }

        // For example, "list.{{item}}" becomes "list[index]". A bare "{{item}}" with no preceding
        // dot comes back unchanged, because replace finds no ".{{item}}" in it.
        if(paramName.endsWith("{{item}}")){
            //.xxx.{{item}}
            return paramName.replace(String.format(".%s", "{{item}}"), "[index]");
        }
        else if(paramName.endsWith("{{index}}")){
            // Any name ending in {{index}} is replaced entirely by the shared array item index
            // name, and its prefix is dropped.
            return VariableBuilderFactory.getArrayItemIndexParamName();
        }

        return paramName;
    }

}
