/*
 * Builds and runs scripts for a code action. The action's input parameter definitions become a map
 * from name to type. A fixed block of helper functions comes first, then a main function that
 * reads each input from $input, converts it by its declared type and runs the user code, indented
 * as its body. execScript runs any script text in a new ScriptExecutor whose context is filled
 * from the given map and bracketed by begin and end. Generated scripts read $input.get(...), so
 * the map passed with them needs an $input entry.
 */
package kd.ai.gai.core.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.bos.script.ScriptExecutor;

public class KScriptUtils {

    /**
     * Helpers are placed before main so main can call them; the result is only text and runs when
     * passed to execScript.
     */
    public static String generateScript(CodeAction action,String code){
        List<ParamDefinition> paramDefinitions = action.getParamByGroup(action.getInputParamGroup());
        Map<String, ParamType> paramNameToTypeMap = getParamNameToTypeMap(paramDefinitions);
        return generateHelperFunctions()+"\n"+generateMainFunction(paramNameToTypeMap, code);
    }

    public static Object execScript(String script, Map<String, Object> map){
        ScriptExecutor scriptExecutor = ScriptExecutor.create();
        // Each map entry becomes a context variable under its own key, and this happens before
        // begin is called.
        scriptExecutor.init(ctx->{
            map.forEach(ctx::set);
        });
        scriptExecutor.begin();
        try {
            return scriptExecutor.exec(script);
        } finally {
            scriptExecutor.end();
        }
    }


    /**
     * 生成模板化的辅助方法，处理类型转换
     */
    private static String generateHelperFunctions() {
        // Each helper turns null into a fixed result: toArray gives [], toObject {}, toDate null,
        // toNumber NaN and toBoolean false. A string holding JSON is parsed, and a string that is
        // not JSON becomes a one-element array or {value: input}; for example, toArray('5') parses
        // to 5 and returns [5]. toNumber keeps the parseInt result when it equals the parseFloat
        // result, so '3.0' gives 3, '3.5' gives 3.5 and 'abc' gives NaN.
        return "function toArray(input) {\n" +
                "  if (input == null) return [];\n" +
                "  if (Array.isArray(input)) return input;\n" +
                "  try {\n" +
                "    const parsed = JSON.parse(input);\n" +
                "    return Array.isArray(parsed) ? parsed : [parsed];\n" +
                "  } catch (e) {\n" +
                "    return [input];\n" +  // 单值转换为数组
                "  }\n" +
                "}\n" +
                "\n" +
                "function toDate(input) {\n" +
                "  if (input == null) return null;\n" +
                "  const date = new Date(input);\n" +
                "  return isNaN(date.getTime()) ? null : date;\n" +
                "}\n" +
                "\n" +
                "function toObject(input) {\n" +
                "  if (input == null) return {};\n" +
                "  if (typeof input === 'object' && !Array.isArray(input)) return input;\n" +
                "  try {\n" +
                "    const parsed = JSON.parse(input);\n" +
                "    return typeof parsed === 'object' && !Array.isArray(parsed) ? parsed : { value: parsed };\n" +
                "  } catch (e) {\n" +
                "    return { value: input };\n" +  // 单值包装为对象
                "  }\n" +
                "}\n" +
                "\n" +
                "function toBoolean(input) {\n" +
                "  if (input === 'false' || input === '0' || input === '' || input === null || input === undefined) {\n" +
                "    return false;\n" +
                "  }\n" +
                "  return Boolean(input);\n" +
                "}\n" +
                "\n" +
                "function toNumber(input) {\n" +
                "  if (input == null) return NaN;\n" +
                "  if (typeof input === 'number') return input;\n" +
                "  const num1 = parseInt(input);\n" +
                "  const num2 = parseFloat(input);\n" +
                "  if (isNaN(num1)) {\n" +
                "    return NaN;\n" +
                "  } else if (num1 == num2) {\n" +
                "    return num1;\n" +
                "  } else {\n" +
                "    return num2;\n" +
                "  }\n" +
                "}";
    }

    /**
     * 生成变量声明及类型转换代码
     */
    private static String generateVariableDeclarations(Map<String, ParamType> paramNameToTypeMap) {
        StringBuilder sb = new StringBuilder();
        // Each parameter name is written into the script both as a variable name and as a quoted
        // key, so a name must be a valid script identifier with no quotes in it.
        for (Map.Entry<String, ParamType> entry : paramNameToTypeMap.entrySet()) {
            String varName = entry.getKey();
            ParamType type = entry.getValue();

            // 生成变量声明
            sb.append("  var ").append(varName).append(" = $input.get('").append(varName).append("');\n");

            // 处理空值和类型转换
            if (type == ParamType.STRING) {
                // STRING inputs become '' when null and their toString form otherwise.
                sb.append("  ").append(varName).append(" = ").append(varName)
                        .append(" != null ? ").append(varName).append(".toString() : '';\n");
            } else if (type == ParamType.INTEGER || type == ParamType.FLOAT) {
                // INTEGER and FLOAT share toNumber, so an INTEGER input of '2.5' stays 2.5 and is
                // not truncated.
                sb.append("  ").append(varName).append(" = ").append("toNumber(").append(varName).append(");\n");
            } else if (type == ParamType.BOOLEAN) {
                sb.append("  ").append(varName).append(" = toBoolean(").append(varName).append(");\n");
            } else if (type == ParamType.DATE) {
                sb.append("  ").append(varName).append(" = toDate(").append(varName).append(");\n");
            } else if (type == ParamType.OBJECT) {
                sb.append("  ").append(varName).append(" = toObject(").append(varName).append(");\n");
            }else if (type == ParamType.ARRAY) {
                sb.append("  ").append(varName).append(" = toArray(").append(varName).append(");\n");
            }else {
                // Any other type leaves the raw $input value in the variable and emits only a
                // comment line.
                sb.append("  // Unsupported type\n");
            }
        }
        return sb.toString();
    }


    /**
     * 生成主函数所有代码
     */
    private static String generateMainFunction(Map<String, ParamType> paramNameToTypeMap, String userCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("function main() {\n");
        sb.append(generateVariableDeclarations(paramNameToTypeMap)).append("\n");
        // The user code comes after the declarations, so it sees the converted variables, and
        // because it sits inside main its var declarations stay local to main.
        sb.append(indentCode(userCode)).append("\n");
        sb.append("}\n");
        sb.append("main();");
        return sb.toString();
    }

    /**
     * 对用户代码进行缩进处理
     */
    private static String indentCode(String code) {
        // Null or blank code yields an empty body.
        if (code == null || code.trim().isEmpty()) {
            return "";
        }
        // The code is trimmed as a whole first, so the first line loses its leading indentation
        // while later lines keep theirs plus two spaces.
        String[] lines = code.trim().split("\\r?\\n");
        StringBuilder indented = new StringBuilder();
        for (String line : lines) {
            indented.append("  ").append(line).append("\n");
        }
        return indented.toString();
    }


    /**
     * 将 List<ParamDefinition> 转换为 Map<paramName, ParamType>
     *
     * @param paramDefinitions 参数定义列表
     * @return 参数名称到类型的映射
     */
    private static Map<String, ParamType> getParamNameToTypeMap(List<ParamDefinition> paramDefinitions) {
        // Collectors.toMap throws IllegalStateException if two definitions share a name, and
        // NullPointerException if a type is null.
        return paramDefinitions.stream()
                .collect(Collectors.toMap(ParamDefinition::getName, ParamDefinition::getType));
    }

}
