/*
 * Runs simple string operations selected by action name on a map of string parameters: "concat",
 * "format", "contains" and "join". Inputs are keys starting with "str", and the result comes back
 * in a new map. Unknown action names return an empty map.
 */
package kd.ai.gai.core.engine.sys.action.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.util.StringUtils;

public class StringAction implements IGPTAction {
  @Override
  public Map<String, String> invokeAction(String s, Map<String, String> map) {
    if ("concat".equals(s)) {
      return this.concat(map);
    }
    if ("format".equals(s)) {
      return this.format(map);
    }
    if ("contains".equals(s)) {
      return this.contains(map);
    }
    if ("join".equals(s)) {
      return this.join(map);
    }
    return Collections.emptyMap();
  }


  /**
   * A missing string is treated as empty, so a missing str2 always gives "1", because every string
   * contains "".
   */
  private Map<String, String> contains(Map<String, String> map) {
    String str1 = map.get("str1");
    String str2 = map.get("str2");
    if (str1 == null) {
      str1 = "";
    }
    if (str2 == null) {
      str2 = "";
    }
    return buildData((str1.contains(str2) ? "1" : "0"));
  }

  /**
   * <pre>
   * 字符串模版替换工具， 语法举例如下:
   * input:
   *    {
   *     "str1":"abc {{xxx}}",
   *     "str2":"test {{USER}}",
   *     "param.USER":"test_1",
   *     "param.xxx":"x"
   *     }
   * output:
   *    {
   *       "str1":"abc x",
   *       "str2":"test test_1"
   *     }
   * </pre>
   */
  private Map<String, String> format(Map<String, String> map) {
    Map<String, String> rtn = new HashMap<>(16);
    List<String> keys = new ArrayList<>(map.keySet());
    for (String key : keys) {
      // Any key that starts with "str", not only str1, str2 and so on, is copied as a template.
      if (!key.startsWith("str")) {
        continue;
      }
      rtn.put(key, map.get(key));
    }
    if (rtn.isEmpty()) {
      return rtn;
    }
    for (String key : keys) {
      if (!key.startsWith("param.")) {
        continue;
      }
      String v = map.get(key);
      if (v == null) {
        v = "";
      }
      // Strips the "param." prefix, so "param.USER" replaces "{{USER}}".
      String param = key.substring(6);
      for (Map.Entry<String, String> entry : rtn.entrySet()) {
        String sv = entry.getValue();
        if (sv == null) {
          continue;
        }
        // quoteReplacement makes the value literal, so "$" or "\" in it is not read as a group
        // reference.
        sv = sv.replaceAll("\\{\\{" + param + "}}", Matcher.quoteReplacement(v));
        entry.setValue(sv);
      }
    }
    return rtn;
  }

  /**
   * 所有非空的 str1,str2,str3... 拼接
   */
  private Map<String, String> concat(Map<String, String> map) {
    StringBuilder sb = new StringBuilder();
    List<String> keys = new ArrayList<>(map.keySet());
    // Sorting by length before alphabetical order keeps numeric order, so str2 comes before str10;
    // plain alphabetical order would put str10 first.
    keys.sort(Comparator.comparingInt(String::length).thenComparing(o -> o));
    for (String key : keys) {
      if (!key.startsWith("str")) {
        continue;
      }
      String v = map.get(key);
      if (v != null) {
        sb.append(v);
      }
    }
    return buildData(sb.toString());
  }

  /**
   * 所有非空的 str1,str2,str3... 用指定字符拼接
   */
  private Map<String, String> join(Map<String, String> map) {
    String sep = map.get("sep");
    // A null or empty "sep" falls back to a comma.
    if (StringUtils.isEmpty(sep)) {
      sep = ",";
    }
    StringBuilder sb = new StringBuilder();

    List<String> keys = new ArrayList<>(map.keySet());
    keys.sort(Comparator.comparingInt(String::length).thenComparing(o -> o));
    for (String key : keys) {
      if (!key.startsWith("str")) {
        continue;
      }
      String v = map.get(key);
      if (v != null) {
        // The separator is added only between values that were appended, so null values leave no
        // empty gaps: str1="a", str2 missing, str3="b" gives "a,b".
        if (sb.length() > 0) {
          sb.append(sep);
        }
        sb.append(v);
      }
    }
    return buildData(sb.toString());
  }

  private Map<String, String> buildData(String data) {
    Map<String, String> rtn = new HashMap<>(1);
    rtn.put("data", data);
    return rtn;
  }
}
