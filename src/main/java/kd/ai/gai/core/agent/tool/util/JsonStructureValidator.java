/*
 * Checks that a data JSON has the shape of a template JSON, and separately finds the paths of
 * objects that carry a given field. validate parses both strings. validateStructure then walks the
 * template recursively and appends a ValidationError to one shared list for each mismatch. Its
 * boolean result lets an array check stop early, while the list is what callers receive. The
 * constructor's two labels name the template side and the data side inside the Chinese messages.
 * findPathsByFlag is static and does not use those labels.
 */
package kd.ai.gai.core.agent.tool.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class JsonStructureValidator {

  private final static ObjectMapper mapper = new ObjectMapper();

  /**
   * outputDesc labels the template side and dataDesc the data side in every message; the
   * constructor replaces both defaults.
   */
  private String outputDesc = "";
  private String dataDesc = "";

  public JsonStructureValidator(String outputDesc, String dataDesc) {
    this.outputDesc = outputDesc;
    this.dataDesc = dataDesc;
  }

  /**
   * 验证两个JSON字符串的结构是否一致
   * @param data 数据JSON
   * @param template 数据模板JSON
   * @return 验证失败的字段集合（空列表表示一致）
   * @throws Exception 解析异常
   */
  public List<ValidationError> validate(String data, String template) throws Exception {
    JsonNode nodeData = mapper.readTree(data);
    JsonNode nodeTemplate = mapper.readTree(template);

    List<ValidationError> errors = new ArrayList<>();
    // The root path is empty, so top-level keys appear bare (name) and nested ones dotted
    // (user.name); a type mismatch at the root has an empty path.
    validateStructure(nodeData, nodeTemplate, "", errors);
    return errors;
  }

  /**
   * 递归比较结构
   * @param currentPath 当前路径
   * @param errors 错误集合
   * @return 当前节点是否一致
   */
  private boolean validateStructure(JsonNode nodeData, JsonNode nodeTemplate, String currentPath,
                                    List<ValidationError> errors) {
    // An object template with non-object data records a single error for the whole node and does
    // not look at its children.
    if (nodeTemplate.isObject()) {
      // 数据节点必须是对象类型
      if (!nodeData.isObject()) {
        errors.add(new ValidationError(
          currentPath,
          "OBJECT",
          nodeData.getNodeType().toString(),
          String.format("类型不匹配：%s中此处定义为对象类型，与%s中实际类型%s不一致", outputDesc, dataDesc, nodeData.getNodeType().toString())
        ));
        return false;
      }

      // 获取模板中所有字段
      Iterator<Entry<String, JsonNode>> fields = nodeTemplate.fields();
      boolean isValid = true;

      while (fields.hasNext()) {
        Entry<String, JsonNode> entry = fields.next();
        String key = entry.getKey();
        String newPath = currentPath.isEmpty() ? key : currentPath + "." + key;

        // Data fields that are absent from the template are never reported. A missing template key
        // is recorded with the FIELD_* markers, and checking moves on to the next key, so one
        // object can produce several errors.
        if (!nodeData.has(key)) {
          errors.add(new ValidationError(
            newPath,
            "FIELD_EXISTS_IN_A",
            "FIELD_MISSING_IN_A",
            String.format("%s中定义了%s中不存在的字段\"%s\"", outputDesc, dataDesc, key)
          ));
          isValid = false;
          continue;
        }

        JsonNode dataChild = nodeData.get(key);
        JsonNode templateChild = entry.getValue();

        if (!validateStructure(dataChild, templateChild, newPath, errors)) {
          isValid = false;
        }
      }

      return isValid;
    } else if (nodeTemplate.isArray()) {
      // 数据节点必须是数组类型
      if (!nodeData.isArray()) {
        errors.add(new ValidationError(
          currentPath,
          "ARRAY",
          nodeData.getNodeType().toString(),
          String.format("类型不匹配：%s中此处定义为数组类型，与%s中实际类型%s不一致", outputDesc, dataDesc, nodeData.getNodeType().toString())
        ));
        return false;
      }
      // 比较数组元素结构（取第一个元素作为模板）
      if (!nodeTemplate.isEmpty()) {
        JsonNode template = nodeTemplate.get(0);
        int index = 0;
        for (JsonNode dataElement : nodeData) {
          String elementPath = currentPath + "[" + index + "]";
          if (!validateStructure(dataElement, template, elementPath, errors)) {
            return false;
          }
          index++;
        }
      }
      return true;
    } else {
      // 基本类型：只需检查类型一致性
      if (nodeData.getNodeType() != nodeTemplate.getNodeType()) {
        errors.add(new ValidationError(
          currentPath,
          nodeTemplate.getNodeType().toString(),
          nodeData.getNodeType().toString(),
          String.format("类型不匹配：%s中定义的类型与%s中实际类型%s不一致", outputDesc, dataDesc, nodeData.getNodeType().toString())
        ));
        return false;
      }
      return true;
    }
  }

  // 校验错误内部类
  public static class ValidationError {
    /**
     * path is the dotted and bracketed location. expected and actual hold node type names such as
     * OBJECT, ARRAY or STRING, or the FIELD_EXISTS_IN_A and FIELD_MISSING_IN_A markers when a key
     * is missing.
     */
    private String path;
    private String expected;
    private String actual;
    private String message;

    public ValidationError(String path, String expected, String actual, String message) {
      this.path = path;
      this.expected = expected;
      this.actual = actual;
      this.message = message;
    }

    public String getPath() {
      return path;
    }

    public void setPath(String path) {
      this.path = path;
    }

    public String getExpected() {
      return expected;
    }

    public void setExpected(String expected) {
      this.expected = expected;
    }

    public String getActual() {
      return actual;
    }

    public void setActual(String actual) {
      this.actual = actual;
    }

    public String getMessage() {
      return message;
    }

    public void setMessage(String message) {
      this.message = message;
    }

  }

  /**
   * Paths start at $ and use .key and [i]. For example, {"a":{"x":{"flag":1}}} with flag "flag"
   * gives [$.a.x.flag]. The root itself is never tested, because each test is made on a child
   * value.
   */
  public static List<String> findPathsByFlag(String json, String flag) throws Exception{
    JsonNode rootNode = mapper.readTree(json);
    return traverse(rootNode, "$", flag);
  }

  // 递归遍历节点并收集路径
  private static List<String> traverse(JsonNode node, String currentPath, String flag) {
    // Each level builds its own list and the parent appends it, so results come depth-first in
    // field order. An array element is descended into but not tested, so {"a":[{"flag":1}]} gives
    // no path.
    List<String> resultPaths = new ArrayList<>(0);

    if (node.isObject()) {
      Iterator<Entry<String, JsonNode>> fields = node.fields();
      while (fields.hasNext()) {
        Entry<String, JsonNode> entry = fields.next();
        String key = entry.getKey();
        JsonNode value = entry.getValue();
        String newPath = currentPath + "." + key;

        // 检查当前子项是否包含flag字段
        if (value.isObject() && value.has(flag)) {
          resultPaths.add(newPath + "." + flag);
        }

        // 递归遍历子项
        List<String> paths = traverse(value, newPath, flag);
        resultPaths.addAll(paths);
      }
    } else if (node.isArray()) {
      int index = 0;
      for (JsonNode element : node) {
        String arrayPath = currentPath + "[" + index + "]";
        List<String> paths = traverse(element, arrayPath, flag);
        resultPaths.addAll(paths);
        index++;
      }
    }

    return resultPaths;
  }

}
