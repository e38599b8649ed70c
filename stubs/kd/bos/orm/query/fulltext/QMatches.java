// Stand-in of the host platform API (kd.bos): full-text match filters. A match slot is a QFilter whose property is
// "$match" (or "$matchmulti": several words per value, all required) and whose value is the JSON
// {"properties": [...], "values": [...]}; the stand-in runs them as like filters.
package kd.bos.orm.query.fulltext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class QMatches {
    public static final String MATCH_SLOT = "$match";
    public static final String MULTI_VALUE_MATCH_SLOT = "$matchmulti";

    private QMatches() {
    }

    public static boolean _isMatchSolt(String property) {
        return property != null && property.startsWith(MATCH_SLOT);
    }

    public static boolean __isMultiValueMatchSolt(String property) {
        return MULTI_VALUE_MATCH_SLOT.equals(property);
    }

    public static Match __decode(String value) {
        JSONObject o = JSON.parseObject(value);
        return new Match(o.getJSONArray("values").toArray(new String[0]), o.getJSONArray("properties").toArray(new String[0]));
    }

    /** The words of a multi-value match (separated by blanks). */
    public static String[] splitMultiValue(String value) {
        return value == null ? new String[0] : value.trim().split("\\s+");
    }

    public static class Match implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private final String[] values;
        private final String[] properties;

        public Match(String[] values, String[] properties) {
            this.values = values;
            this.properties = properties;
        }

        public String[] getValues() {
            return values;
        }

        public String[] getProperties() {
            return properties;
        }
    }
}
