/*
 * Renders query results as a Markdown table whose columns come from field metadata. The metadata
 * JSON in "metaData" lists fields under "fieldInfoList"; extractFieldInfo turns it into parallel
 * lists of field ids and display names, and the first entry's "plainFieldList" supplies the
 * per-field type and enum map used to format each cell. invokeAction reads rows from the "content"
 * JSON array after flattenJson turns nested objects into dotted keys. invokeAction1 instead
 * deserializes the first content element into entity objects of the named entity type. Both return
 * the table under the key "result".
 */
package kd.ai.gai.core.engine.sys.action.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.nl2api.model.PlainField;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

public class ParseStringToMarkdown implements IGPTAction {

  /**
   * Here "content" is a JSON array whose first element is itself a JSON array string of serialized
   * rows; "entityNumber" from the first field group selects the entity type used to deserialize
   * them.
   */
  public Map<String, String> invokeAction1(String action, Map<String, String> params) {
    String content = params.get("content");
    String metaData = params.get("metaData");

    JSONObject jsonObject = JSONObject.parseObject(metaData);

    JSONArray fieldInfoList = jsonObject.getJSONArray("fieldInfoList");
    JSONObject fieldInfo = fieldInfoList.getJSONObject(0);
    JSONArray plainFieldList = fieldInfo.getJSONArray("plainFieldList");
    String entityNumber = fieldInfo.getString("entityNumber");
    List<PlainField> list = JSON.parseArray(plainFieldList.toJSONString(), PlainField.class);
    // 解析成数组
    JSONArray contentArray = JSONArray.parseArray(content);
    // Only element 0 is read, so any further elements of "content" are ignored.
    JSONArray jsonArray = JSONArray.parseArray(contentArray.getString(0));

    List<String> fieldDescList = new ArrayList<>();
    List<String> fieldNameList = extractFieldInfo(metaData, fieldDescList);
    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
    dataEntityType.getDisplayName().toString();


    Object[] dynamicObjects = DynamicObjectSerializeUtil.deserialize(jsonArray.toJSONString(), dataEntityType);
    StringBuilder markdown = new StringBuilder();
    // 添加表头
    markdown.append("###").append("\n");
    // The header skips a column whose display name is "id", while the row loop below skips by
    // field id.
    for (String s : fieldDescList) {
      if(s.equalsIgnoreCase("id")){
        continue;
      }
      markdown.append("|").append(s);
    }
    markdown.append("|\n");
    markdown.append("| ");
    for (int i = 0; i < fieldNameList.size(); i++) {
        markdown.append("-------------------------|");
    }
    markdown.append("\n");
    for (int i = 0; i < dynamicObjects.length; i++) {
      DynamicObject dynamicObject = (DynamicObject) dynamicObjects[i];
      markdown.append("|  ");
      // A cell is appended once for each PlainField whose id matches s, ignoring case, so a field
      // with no metadata match adds no cell.
      for (String s : fieldNameList) {
        if(s.equalsIgnoreCase("id")){
          continue;
        }
        list.stream()
            .filter(item -> item.getFieldId().equalsIgnoreCase(s))
            .forEach(item -> {
              // A null value becomes the text "null" through String.valueOf.
              String string = String.valueOf((Object) dynamicObject.get(s));
              if (item.getEnumKv() != null && item.getEnumKv().size() > 0) {
                string = String.valueOf(item.getEnumKv().get(string));
              }

              // Checks run in order enum, date, Decimal, and a later match overwrites the text set
              // by an earlier one.
              if (item.getFieldType().equals("dateTime") || item.getFieldType().equals("date")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); // 创建SimpleDateFormat对象，指定日期格式
                Date date = dynamicObject.getDate(s);
                string = dateFormat.format(date); // 将日期转换为字符串

              }
              if(item.getFieldType().equals("Decimal")){
                if(dynamicObject.getBigDecimal(s)!=null){
                  BigDecimal bigDecimal = dynamicObject.getBigDecimal(s).setScale(2,BigDecimal.ROUND_HALF_UP);
                  string = bigDecimal.toPlainString();
                }

              }
              markdown.append(string).append(" |");
            });
      }
      markdown.append("\n");
    }
    Map<String, String> rtnMap = new HashMap<>();
    rtnMap.put("result", markdown.toString());
    return rtnMap;
  }

  @Override
  public Map<String, String> invokeAction(String action, Map<String, String> params) {
    String content = params.get("content");
    String metaData = params.get("metaData");

    JSONObject jsonObject = JSONObject.parseObject(metaData);

    JSONArray fieldInfoList = jsonObject.getJSONArray("fieldInfoList");
    // PlainField types and enum maps come only from the first field group, while column names come
    // from all groups through extractFieldInfo.
    JSONObject fieldInfo = fieldInfoList.getJSONObject(0);
    JSONArray plainFieldList = fieldInfo.getJSONArray("plainFieldList");
    List<PlainField> list = JSON.parseArray(plainFieldList.toJSONString(), PlainField.class);
    // 解析成数组，并将嵌套对象展开为 "a.b" 形式的键
    JSONArray contentArray = JSONArray.parseArray(content);
    Object flattenedJson = flattenJson(contentArray);
    JSONArray jsonArray = JSONArray.parseArray(flattenedJson.toString());

    List<String> fieldDescList = new ArrayList<>();
    List<String> fieldNameList = extractFieldInfo(metaData, fieldDescList);
    StringBuilder markdown = new StringBuilder();
    // 添加表头
    markdown.append("###").append("\n");
    // fieldDescList and fieldNameList are filled in step by extractFieldInfo, so index i names the
    // same field in both lists, and "id" columns are dropped by field id.
    for (int i = 0; i < fieldDescList.size(); i++) {
      if (fieldNameList.get(i).equalsIgnoreCase("id")) {
        continue;
      }
      markdown.append("|").append(fieldDescList.get(i));
    }
    markdown.append("|\n");
    markdown.append("| ");
    // One separator cell is written per non-id field, matching the header cell count.
    for (int i = 0; i < fieldNameList.size(); i++) {
      if (fieldNameList.get(i).equalsIgnoreCase("id")) {
        continue;
      }
        markdown.append("-------------------------|");
    }
    markdown.append("\n");
    for (int i = 0; i < jsonArray.size(); i++) {
      JSONObject rowObject = jsonArray.getJSONObject(i);
      markdown.append("|  ");
      for (String s : fieldNameList) {
        if(s.equalsIgnoreCase("id")){
          continue;
        }
        list.stream()
            .filter(item -> item.getFieldId().equalsIgnoreCase(s))
            .forEach(item -> {
              // The raw value is turned into text first, so a missing key yields "null" before any
              // formatting.
              String string = String.valueOf(rowObject.get(s));
              if (item.getEnumKv() != null && item.getEnumKv().size() > 0) {
                // The enum map is looked up by the value's text, so a value of 1 looks up "1"; a
                // key that is not in the map gives "null".
                string = String.valueOf(item.getEnumKv().get(string));
              }

              if (item.getFieldType().equals("dateTime") || item.getFieldType().equals("date")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); // 创建SimpleDateFormat对象，指定日期格式
                Date date = rowObject.getDate(s);
                // A null date leaves the earlier text in place instead of formatting.
                if (date != null) {
                  string = dateFormat.format(date); // 将日期转换为字符串
                }

              }
              if(item.getFieldType().equals("Decimal")){
                if(rowObject.getBigDecimal(s)!=null){
                  // Rounds half up to two places: 3.14159 becomes "3.14" and 12.5 becomes "12.50";
                  // toPlainString avoids exponent notation.
                  BigDecimal bigDecimal = rowObject.getBigDecimal(s).setScale(2,BigDecimal.ROUND_HALF_UP);
                  string = bigDecimal.toPlainString();
                }

              }
              markdown.append(string).append(" |");
            });
      }
      markdown.append("\n");
    }
    Map<String, String> rtnMap = new HashMap<>();
    rtnMap.put("result", markdown.toString());
    return rtnMap;
  }

  /**
   * Walks every field group and returns the field ids in order, while appending each matching
   * "fieldName" to fieldDescList so both lists stay the same length. An entry with a null fieldId
   * is skipped in both lists, and a null fieldName still takes its slot.
   */
  public static List<String> extractFieldInfo(String fileInfo, List<String> fieldDescList) {
    JSONObject root = JSONObject.parseObject(fileInfo);
    JSONArray fieldInfoList = root.getJSONArray("fieldInfoList");
    List<String> fieldIdList = new ArrayList<>();
    for (int i = 0; i < fieldInfoList.size(); i++) {
      JSONObject field = fieldInfoList.getJSONObject(i);
      JSONArray plainFieldList = field.getJSONArray("plainFieldList");
      for (int j = 0; j < plainFieldList.size(); j++) {
        JSONObject plainField = plainFieldList.getJSONObject(j);
        String fieldId = plainField.getString("fieldId");
        if (fieldId != null) { // 只收集 fieldId 不为 null 的元素
          fieldIdList.add(fieldId);
          fieldDescList.add(plainField.getString("fieldName"));
        }
      }
    }
    return fieldIdList;
  }

  /**
   * Recursively rebuilds the value: nested objects are merged into their parent with
   * "parent.child" keys, so {"a":{"b":{"c":1}}} becomes {"a.b.c":1}. Arrays keep their key, but
   * their elements are flattened, and scalars pass through unchanged. A nested empty object adds
   * no keys, so its key vanishes.
   */
  public static Object flattenJson(Object json) {
    if (json instanceof JSONObject) {
      JSONObject jsonObj = (JSONObject) json;
      JSONObject flattenedObj = new JSONObject();
      for (String key : jsonObj.keySet()) {
        Object value = jsonObj.get(key);
        if (value instanceof JSONObject) {
          JSONObject nestedFlattened = (JSONObject) flattenJson(value);
          for (String nestedKey : nestedFlattened.keySet()) {
            flattenedObj.put(key + "." + nestedKey, nestedFlattened.get(nestedKey));
          }
        } else if (value instanceof JSONArray) {
          flattenedObj.put(key, flattenJson(value));
        } else {
          flattenedObj.put(key, value);
        }
      }
      return flattenedObj;
    } else if (json instanceof JSONArray) {
      JSONArray jsonArr = (JSONArray) json;
      JSONArray flattenedArr = new JSONArray();
      for (int i = 0; i < jsonArr.size(); i++) {
        flattenedArr.add(flattenJson(jsonArr.get(i)));
      }
      return flattenedArr;
    } else {
      return json;
    }
  }
}
