/*
 * Projects a source JSON tree onto the shape of a template tree with Jackson, keeping only what
 * the template names. The string overloads parse both inputs with the shared ObjectMapper and
 * delegate to the recursive JsonNode method. One of them then serializes the result back to a
 * string. isValidJson is a standalone parse check.
 */
package kd.ai.gai.core.agent.tool.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class JsonExtractor {
  /**
   * One ObjectMapper serves all the static methods; Jackson allows this because it is never
   * reconfigured after creation.
   */
  private final static ObjectMapper mapper = new ObjectMapper();

  // JSON提取主方法
  public static JsonNode extractByStructure(String jsonSource, String template) throws JsonProcessingException {
    return extractByStructure(parserJsonNode(jsonSource), parserJsonNode(template));
  }

  public static String extract2StringByStructure(String jsonSource, String template)  throws JsonProcessingException {
    return toJsonString(extractByStructure(parserJsonNode(jsonSource), parserJsonNode(template)));
  }

  // JSON提取主方法
  public static JsonNode extractByStructure(JsonNode source, JsonNode template) {
    // For each template key that the source has, the method recurses into it; keys missing from
    // the source are dropped rather than set to null, and source keys not in the template never
    // appear. For example, source {"a":1,"b":2} with template {"a":0} gives {"a":1}. A non-object
    // source yields {}, because get(key) finds nothing.
    if (template.isObject()) {
      ObjectNode result = mapper.createObjectNode();
      template.fields().forEachRemaining(entry -> {
        String key = entry.getKey();
        JsonNode templateChild = entry.getValue();
        JsonNode sourceChild = source.get(key);

        if (sourceChild != null) {
          JsonNode extracted = extractByStructure(sourceChild, templateChild);
          result.set(key, extracted);
        }
      });
      return result;
    }

    if (template.isArray()) {
      ArrayNode result = mapper.createArrayNode();
      // Only the template's first element is the pattern for every source element. An empty
      // template array uses a null node, which falls through to the leaf case and copies each
      // element whole.
      JsonNode templateElement = template.isEmpty() ? mapper.nullNode() : template.get(0);

      // forEach visits array elements, or the field values of an object source; a scalar source
      // has none and gives [].
      source.forEach(element -> {
        JsonNode extracted = extractByStructure(element, templateElement);
        result.add(extracted);
      });
      return result;
    }

    // 基本类型直接返回
    return source.deepCopy();
  }


  /**
   * 解析JSON字符串为JsonNode对象
   * @param json 输入JSON字符串
   * @return 解析后的JsonNode树
   * @throws JsonProcessingException 当JSON解析失败时抛出
   */
  public static JsonNode parserJsonNode(String json) throws JsonProcessingException {
    return mapper.readTree(json);
  }

  /**
   * 将JsonNode对象转换为JSON字符串
   * @param node 输入的JsonNode对象
   * @return 序列化后的JSON字符串
   * @throws JsonProcessingException 当序列化失败时抛出
   */
  public static String toJsonString(JsonNode node) throws JsonProcessingException {
    return mapper.writeValueAsString(node);
  }


  /**
   * Any exception from readTree yields false, so this method never throws.
   */
  public static boolean isValidJson(String json) {
    try {
      ObjectMapper mapper = new ObjectMapper();
      mapper.readTree(json); // 尝试解析 JSON 字符串
      return true;           // 解析成功，返回 true
    } catch (Exception e) {
      return false;          // 解析失败，返回 false
    }
  }
}
