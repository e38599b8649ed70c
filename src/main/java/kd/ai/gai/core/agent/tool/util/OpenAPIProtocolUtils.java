/*
 * Turns a JSON schema made of type, properties, items and desc keys into two kinds of fastjson
 * output. One is a sample value filled with placeholder defaults. The other is a type-description
 * tree in which each node is tagged paramWay body. getSchemaJSON dispatches on the root type to
 * handlerProperties or parseItems, which recurse into each other for nested objects and arrays;
 * getSchemaJSONAndType does the same through the *AndType pair. handlerParameters flattens the top
 * level of a sample object into name/dataType entries. No state is held; each method works only on
 * its arguments.
 */
package kd.ai.gai.core.agent.tool.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class OpenAPIProtocolUtils {

  public static JSON getSchemaJSON(JSONObject schema) {
    return getSchemaJSON(null, schema);
  }
  /**
   * 解析schema，获取json示例数据
   * @param propName 属性名
   * @param schema 待解析的schema
   * @return json数据，可能是JSONObject，可能是JSONArray
   */
  private static JSON getSchemaJSON(String propName, JSONObject schema) {
    JSON data = null;
    String schemaType = schema.getString("type");
    // Types match ignoring case; a root type other than object or array, or a missing one, returns
    // null.
    if (StringUtils.equalsIgnoreCase(schemaType,"object")) {
      // 解析properties
      JSONObject props = schema.getJSONObject("properties");
      data = handlerProperties(props);
    } else if (StringUtils.equalsIgnoreCase(schemaType,"array")) {
      // 解析items
      data = handlerItems(propName, schema);
    }
    return data;
  }

  private static JSONObject handlerProperties(JSONObject props) {
    JSONObject data = new JSONObject();
    // Null or empty properties give {}, which is also what an object with no properties becomes.
    if (props == null || props.isEmpty()) {
      return data;
    }
    Set<String> propNames = props.keySet();
    // Each property gets a placeholder: string gives "", integer and number give 0, float gives
    // 0.0, boolean gives false, object gives its own sample, and array gives a one-element array.
    // A property with an unknown or missing type is left out entirely. For example,
    // {"id":{"type":"integer"},"tags":{"type":"array","items":{"type":"string"}}} gives
    // {"id":0,"tags":[""]}.
    for (String propName : propNames) {
      JSONObject prop = props.getJSONObject(propName);
      String desc = prop.getString("desc");
      String type = prop.getString("type");
      if ("string".equalsIgnoreCase(type)) {
        data.put(propName, "");
      } else if ("integer".equalsIgnoreCase(type)) {
        data.put(propName, 0);
      } else if ("float".equalsIgnoreCase(type)) {
        data.put(propName, Double.valueOf(0.0));
      } else if ("number".equalsIgnoreCase(type)) {
        data.put(propName, 0);
      } else if ("boolean".equalsIgnoreCase(type)) {
        data.put(propName, Boolean.FALSE);
      } else if ("object".equalsIgnoreCase(type)) {
        JSONObject subProps = prop.getJSONObject("properties");
        JSONObject subPropsData = handlerProperties(subProps);
        data.put(propName, subPropsData);
      } else if ("array".equalsIgnoreCase(type)) {
        JSONArray array = handlerItems(propName, prop);
        data.put(propName, array);
      }
    }
    return data;
  }

  private static JSONArray handlerItems(String propName, JSONObject schema) {
    // 当前Schema的数据类型是 数组array
    return parseItems(propName, schema);
  }

  /**
   * 解析数组的元素类型
   * @param propName 属性名
   * @param schema 数组类型的schema
   * @return 含一个示例元素的数组
   */
  private static JSONArray parseItems(String propName, JSONObject schema) {
    // The result holds exactly one example element built from items, or stays empty when the item
    // type is unrecognized. An array of integer arrays gives [[0]].
    JSONObject items = schema.getJSONObject("items");
    JSONArray data = new JSONArray();
    String itemType = items.getString("type");
    // 解析items的数据类型
    if (StringUtils.equalsIgnoreCase(itemType,"object")) {
      JSONObject itemProps = items.getJSONObject("properties");
      JSONObject item = handlerProperties(itemProps);
      data.add(item);
    } else if ("array".equalsIgnoreCase(itemType)) {
      JSONArray array = handlerItems(propName, items);
      data.add(array);
    } else if ("integer".equalsIgnoreCase(itemType)) {
      data.add(0);
    } else if ("float".equalsIgnoreCase(itemType)) {
      data.add(Double.valueOf(0.0));
    } else if ("number".equalsIgnoreCase(itemType)) {
      data.add(0);
    } else if ("boolean".equalsIgnoreCase(itemType)) {
      data.add(Boolean.FALSE);
    } else if ("string".equalsIgnoreCase(itemType)) {
      data.add("");
    }
    return data;
  }

  /**
   * 展开结构体的第一层字段，并组织成GAI的参数数组
   * @param params 参数数组
   * @param item 结构体
   */
  public static void handlerParameters(JSONArray params, JSONObject item) {
    // Each top-level key becomes {name, dataType}, where dataType is the simple class name of the
    // value. For getSchemaJSON output that is String, Integer, Double, Boolean, JSONObject or
    // JSONArray. A null value leaves dataType out.
    Set<String> propNames = item.keySet();
    for (String propName : propNames) {
      JSONObject data = new JSONObject();
      Object value = item.get(propName);
      data.put("name", propName);
      if (value!=null) {
        String typeName = value.getClass().getName();
        int length = typeName.lastIndexOf(".");
        String type = typeName.substring(length+1);
        data.put("dataType", type);
      }
      params.add(data);
    }
  }


  /**
   * 解析schema，获取带类型描述的json结构
   * @param schema 待解析的schema
   * @return 类型描述的JSONObject，类型不是object或array时为null
   */
  public static JSON getSchemaJSONAndType(JSONObject schema) {
    // Unlike getSchemaJSON, a root array returns a JSONObject that describes the array, not a
    // sample array.
    JSON data = null;
    String schemaType = schema.getString("type");
    if (StringUtils.equalsIgnoreCase(schemaType,"object")) {
      // 解析properties
      JSONObject props = schema.getJSONObject("properties");
      data = handlerPropertiesAndType(props);
    } else if (StringUtils.equalsIgnoreCase(schemaType,"array")) {
      // 解析items
      data = parseItemsAndType(schema);
    }
    return data;
  }

  private static JSONObject handlerPropertiesAndType(JSONObject props) {
    JSONObject result = new JSONObject();
    if (props != null && !props.isEmpty()) {
      Set<String> propNames = props.keySet();
      for (String propName : propNames) {
        JSONObject prop = props.getJSONObject(propName);

        JSONObject data;
        String type = prop.getString("type");
        // A scalar property becomes {type, desc, paramWay:body}, with type kept as written in the
        // schema. Objects and arrays are stored as their own descriptions, which already carry
        // paramWay, and use continue to skip the shared puts below. Unknown types are dropped.
        if ("string".equalsIgnoreCase(type)
          || "integer".equalsIgnoreCase(type)
          || "float".equalsIgnoreCase(type)
          || "number".equalsIgnoreCase(type)
          || "boolean".equalsIgnoreCase(type)) {
          data = new JSONObject();

          String desc = prop.getString("desc");
          data.put("type", type);
          data.put("desc", desc);
        } else if ("object".equalsIgnoreCase(type)) {
          JSONObject subProps = prop.getJSONObject("properties");
          JSONObject subPropsData = handlerPropertiesAndType(subProps);
          result.put(propName, subPropsData);
          continue;
        } else if ("array".equalsIgnoreCase(type)) {
          JSONObject array = parseItemsAndType(prop);
          result.put(propName, array);
          continue;
        } else {
          continue;
        }

        data.put("paramWay", "body");
        result.put(propName, data);
      }
    }

    // Even for null or empty props, a full object description is returned. For example,
    // {"n":{"type":"string","desc":"d"}} gives
    // {"type":"object","paramWay":"body","properties":{"n":{"type":"string","desc":"d","paramWay":"body"}}}.
    JSONObject data = new JSONObject();
    data.put("type", "object");
    data.put("paramWay", "body");
    data.put("properties", result);
    return data;
  }

  /**
   * 解析数组的元素类型
   * @param schema 数组类型的schema
   * @return 数组的类型描述
   */
  private static JSONObject parseItemsAndType(JSONObject schema) {
    JSONObject items = schema.getJSONObject("items");
    // items is always put on the result; for an unrecognized item type its value stays null.
    JSONObject data = null;
    String itemType = items.getString("type");
    // 解析items的数据类型
    if (StringUtils.equalsIgnoreCase(itemType,"object")) {
      JSONObject itemProps = items.getJSONObject("properties");
      data = handlerPropertiesAndType(itemProps);
    } else if ("array".equalsIgnoreCase(itemType)) {
      data = parseItemsAndType(items);
    } else if ("integer".equalsIgnoreCase(itemType)
      || "float".equalsIgnoreCase(itemType)
      || "number".equalsIgnoreCase(itemType)
      || "boolean".equalsIgnoreCase(itemType)
      || "string".equalsIgnoreCase(itemType)) {
      String itemDesc = items.getString("desc");
      data = new JSONObject();
      data.put("type", itemType);
      data.put("desc", itemDesc);
      data.put("paramWay", "body");
    }
    JSONObject result = new JSONObject();
    result.put("type", "array");
    result.put("paramWay", "body");
    result.put("items", data);
    return result;
  }

}
