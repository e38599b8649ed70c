// Stand-in of the host platform API (kd.bos): a query condition (property, compare operator, value) with and/or nests.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Nests are applied left to right: a.and(b).or(c) means ((a and b) or c); a nest's filter counts as one unit.
 * and()/or() add the nest to this filter and return it. toString() gives an expression that QFilter.of parses
 * back; toSerializedString() gives JSON, and fromSerializedString reads both forms.
 */
public class QFilter implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final QFilterHint hint;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    public QFilter(String property, String cp, Object value, QFilterHint hint) {
        if (property == null || property.trim().isEmpty()) {
            throw new IllegalArgumentException("QFilter needs a property");
        }
        if (cp == null || !isKnownCp(cp)) {
            throw new IllegalArgumentException("QFilter: unknown compare operator \"" + cp + "\" for " + property);
        }
        this.property = property.trim();
        this.cp = cp.trim().replaceAll("\\s+", " ");
        this.value = value;
        this.hint = hint;
    }

    static boolean isKnownCp(String cp) {
        switch (cp.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT)) {
            case "=": case "!=": case "<>": case ">": case ">=": case "<": case "<=": case "in": case "not in":
            case "like": case "not like": case "is null": case "is not null": case "ftlike": case "match":
                return true;
            default:
                return false;
        }
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** property like %value% */
    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, value, new LikeHint(true, true, true));
    }

    /** property not like %value% */
    public static QFilter notLike(String property, String value) {
        return new QFilter(property, QCP.not_like, value, new NotLikeHint(true, true, true));
    }

    /** Parses an expression such as "name like '%a%' and (status = 'C' or id in (1, 2))"; each ? takes the next param. */
    public static QFilter of(String expression, Object... params) {
        return new QFilterParser(expression, params).parse();
    }

    public static QFilter fromSerializedString(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        return t.startsWith("{") ? fromJson(JSON.parseObject(t)) : of(t);
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public Object getOriginValue() {
        return value;
    }

    public QFilterHint getQFilterHint() {
        return hint;
    }

    /** The nests of this filter; with recursive = true also the nests of the nested filters, depth first. */
    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return Collections.unmodifiableList(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    /**
     * Always false in this stub, whereas the platform QFilter reports true when its value was
     * flagged as an expression instead of a literal.
     */
    public boolean isExpressValue() {
        return false;
    }

    public boolean isJoinFilter() {
        return false;
    }

    public Object __getSelfDefinedQParameter() {
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(condition());
        for (QFilterNest n : nests) {
            String sub = n.getFilter().toString();
            sb.insert(0, '(').append(' ').append(n.getOp().toUpperCase(Locale.ROOT)).append(' ')
                    .append(sub).append(')');
        }
        return sb.toString();
    }

    private String condition() {
        String lcp = cp.toLowerCase(Locale.ROOT);
        if ("is null".equals(lcp) || "is not null".equals(lcp)) {
            return property + " " + lcp;
        }
        Object v = value;
        if (hint != null && v instanceof String) {
            v = (hint.isAppendLeftPercent() ? "%" : "") + v + (hint.isAppendRightPercent() ? "%" : "");
        }
        if ("in".equals(lcp) || "not in".equals(lcp)) {
            StringBuilder sb = new StringBuilder();
            for (Object o : values(v)) {
                sb.append(sb.length() == 0 ? "" : ", ").append(literal(o));
            }
            return property + " " + lcp + " (" + sb + ")";
        }
        return property + " " + lcp + " " + literal(v);
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        } else if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        } else if (v instanceof Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return "'" + String.valueOf(v).replace("'", "''") + "'";
    }

    /** The values of an in/not in filter (arrays, collections, iterables and MultiBaseDataFilterValue are unpacked). */
    public static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof MultiBaseDataFilterValue) {
            v = ((MultiBaseDataFilterValue) v).getValue();
        }
        if (v == null) {
            return list;
        } else if (v.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
        } else if (v instanceof Iterable) {
            for (Object o : (Iterable<?>) v) {
                list.add(o);
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("property", property);
        o.put("cp", cp);
        o.put("value", jsonValue(value));
        if (hint != null) {
            JSONObject h = new JSONObject(true);
            h.put("type", hint.getClass().getSimpleName());
            h.put("left", hint.isAppendLeftPercent());
            h.put("right", hint.isAppendRightPercent());
            h.put("escape", hint.isEscape());
            o.put("hint", h);
        }
        if (!nests.isEmpty()) {
            JSONArray a = new JSONArray();
            for (QFilterNest n : nests) {
                JSONObject no = new JSONObject(true);
                no.put("op", n.getOp());
                no.put("filter", n.getFilter().toJson());
                a.add(no);
            }
            o.put("nests", a);
        }
        return o;
    }

    private static Object jsonValue(Object v) {
        if (v instanceof Date) {
            JSONObject d = new JSONObject();
            d.put("$date", ((Date) v).getTime());
            return d;
        } else if (v != null && (v.getClass().isArray() || v instanceof Collection || v instanceof MultiBaseDataFilterValue)) {
            JSONArray a = new JSONArray();
            for (Object o : values(v)) {
                a.add(jsonValue(o));
            }
            return a;
        } else if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    private static Object fromJsonValue(Object v) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("$date")) {
            return new Date(((JSONObject) v).getLongValue("$date"));
        } else if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                list.add(fromJsonValue(o));
            }
            return list;
        }
        return v;
    }

    private static QFilter fromJson(JSONObject o) {
        QFilterHint hint = null;
        JSONObject h = o.getJSONObject("hint");
        if (h != null) {
            boolean l = h.getBooleanValue("left");
            boolean r = h.getBooleanValue("right");
            boolean e = h.getBooleanValue("escape");
            String type = h.getString("type");
            hint = "NotLikeHint".equals(type) ? new NotLikeHint(l, r, e) : "FTLikeHint".equals(type) ? new FTLikeHint(l, r, e) : new LikeHint(l, r, e);
        }
        QFilter f = new QFilter(o.getString("property"), o.getString("cp"), fromJsonValue(o.get("value")), hint);
        JSONArray a = o.getJSONArray("nests");
        if (a != null) {
            for (int i = 0; i < a.size(); i++) {
                JSONObject n = a.getJSONObject(i);
                QFilter nf = fromJson(n.getJSONObject("filter"));
                if ("or".equalsIgnoreCase(n.getString("op"))) {
                    f.or(nf);
                } else {
                    f.and(nf);
                }
            }
        }
        return f;
    }

    /** One nest of a filter: the operator ("and"/"or") and the nested filter. */
    public static class QFilterNest implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return "and".equalsIgnoreCase(op);
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }
}
