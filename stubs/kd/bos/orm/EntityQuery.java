// Stand-in helper (package-private): turns entity property paths, QFilters and OQL expressions into SQL over the entity tables.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.fulltext.QMatches;

/**
 * Paths: "field", "entry.field", "basedata.field", "basedata.id", "basedata_id", "mulbasedata.fbasedataid",
 * "mulbasedata.field" (a field of the referenced rows), "entry.subentry.field". Entries and multi-basedata
 * fields are LEFT JOINed (one result row per child row); basedata fields join the referenced table.
 */
class EntityQuery {
    final MainEntityType main;
    private final Map<String, String[]> joins = new LinkedHashMap<>(); // path -> {alias, sql, multiRow}
    private int aliasCount;
    Object[] oqlParams = new Object[0];
    private int oqlParamIndex;

    static final class Column {
        final String sql;
        final DynamicProperty prop;
        final boolean multiRow;

        Column(String sql, DynamicProperty prop, boolean multiRow) {
            this.sql = sql;
            this.prop = prop;
            this.multiRow = multiRow;
        }
    }

    EntityQuery(MainEntityType main) {
        this.main = main;
    }

    String from() {
        StringBuilder sb = new StringBuilder(main.getAlias()).append(" m");
        for (String[] j : joins.values()) {
            sb.append(j[1]);
        }
        return sb.toString();
    }

    boolean hasMultiRowJoin() {
        for (String[] j : joins.values()) {
            if ("1".equals(j[2])) {
                return true;
            }
        }
        return false;
    }

    Column resolve(String path) {
        String[] segs = path.trim().split("\\.");
        DynamicObjectType cur = main;
        String alias = "m";
        String joinPath = "";
        boolean multi = false;
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i].trim();
            boolean last = i == segs.length - 1;
            DynamicProperty p = cur.getProperty(seg);
            if (p == null && seg.toLowerCase(Locale.ROOT).endsWith("_id") && last) {
                DynamicProperty base = cur.getProperty(seg.substring(0, seg.length() - 3));
                if (base instanceof BasedataProp) {
                    return new Column(alias + "." + base.getAlias(), base, multi);
                }
            }
            if (p == null && cur.getProperty("fbasedataid") instanceof BasedataProp && cur.getParent() != null) {
                // a field of the rows referenced by a multi-basedata field: go through fbasedataid
                p = cur.getProperty("fbasedataid");
                i--;
                last = false;
                seg = "fbasedataid";
            }
            if (p == null && i == 0) {
                // a field of an entry named without its entry: field keys are unique in a form
                for (IDataEntityProperty e : main.getProperties()) {
                    if (e instanceof EntryProp && ((EntryProp) e).getItemType().getProperty(seg) != null) {
                        return resolve(e.getName() + "." + path.trim());
                    }
                }
            }
            if (p == null) {
                throw new KDBizException("Entity \"" + main.getName() + "\": no property \"" + seg + "\" in \"" + path + "\".");
            }
            joinPath = joinPath.isEmpty() ? seg.toLowerCase(Locale.ROOT) : joinPath + "." + seg.toLowerCase(Locale.ROOT);
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectType item = p instanceof EntryProp ? ((EntryProp) p).getItemType() : ((MulBasedataProp) p).getItemType();
                String parentKey = cur.getPrimaryKey().getAlias();
                alias = join(joinPath, item.getAlias(), parentKey, alias + "." + parentKey, true);
                cur = item;
                multi = true;
                if (last) {
                    DynamicProperty key = p instanceof EntryProp ? (DynamicProperty) item.getPrimaryKey() : item.getProperty("fbasedataid");
                    return new Column(alias + "." + key.getAlias(), key, true);
                }
            } else if (p instanceof BasedataProp) {
                if (last) {
                    return new Column(alias + "." + p.getAlias(), p, multi);
                }
                if (i + 1 == segs.length - 1 && "id".equalsIgnoreCase(segs[i + 1].trim())) {
                    return new Column(alias + "." + p.getAlias(), p, multi);
                }
                DynamicObjectType ref = ((BasedataProp) p).getDynamicComplexPropertyType();
                String refKey = ref.getPrimaryKey().getAlias();
                alias = join(joinPath, ref.getAlias(), refKey, alias + "." + p.getAlias(), false);
                cur = ref;
            } else {
                if (!last) {
                    throw new KDBizException("Entity \"" + main.getName() + "\": \"" + seg + "\" in \"" + path + "\" is not an entry or a reference.");
                }
                return new Column(alias + "." + p.getAlias(), p, multi);
            }
        }
        throw new KDBizException("Entity \"" + main.getName() + "\": cannot resolve \"" + path + "\".");
    }

    private String join(String path, String table, String keyColumn, String onColumn, boolean multiRow) {
        String[] j = joins.get(path);
        if (j == null) {
            String a = "j" + (++aliasCount);
            j = new String[]{a, " LEFT JOIN " + table + " " + a + " ON " + a + "." + keyColumn + " = " + onColumn, multiRow ? "1" : "0"};
            joins.put(path, j);
        }
        return j[0];
    }

    // ---- filters ----

    /** " WHERE ..." for the non-null filters (joined with AND), or "". */
    String where(QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(filter(f, params));
                }
            }
        }
        return sb.toString();
    }

    String filter(QFilter f, List<Object> params) {
        String sql = condition(f, params);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            sql = "(" + sql + (n.isAnd() ? " AND " : " OR ") + filter(n.getFilter(), params) + ")";
        }
        return sql;
    }

    private String condition(QFilter f, List<Object> params) {
        String cp = f.getCP().toLowerCase(Locale.ROOT);
        Object value = f.getValue();
        if (QMatches._isMatchSolt(f.getProperty())) {
            QMatches.Match m = QMatches.__decode(String.valueOf(value));
            List<String> ors = new ArrayList<>();
            for (String p : m.getProperties()) {
                for (String v : m.getValues()) {
                    List<String> ands = new ArrayList<>();
                    for (String w : QMatches.__isMultiValueMatchSolt(f.getProperty()) ? QMatches.splitMultiValue(v) : new String[]{v}) {
                        params.add("%" + escapeLike(w) + "%");
                        ands.add(resolve(p).sql + " LIKE ?");
                    }
                    ors.add("(" + String.join(" AND ", ands) + ")");
                }
            }
            return ors.isEmpty() ? "1=0" : "(" + String.join(" OR ", ors) + ")";
        }
        Column c = resolve(f.getProperty());
        if (value instanceof QEmptyValue) {
            value = null;
        }
        if (value instanceof MultiBaseDataFilterValue) {
            value = ((MultiBaseDataFilterValue) value).getValue();
        }
        switch (cp) {
            case "is null":
                return isNull(c, true);
            case "is not null":
                return isNull(c, false);
            case "in":
            case "not in": {
                List<Object> vs = QFilter.values(value);
                if (vs.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                StringBuilder sb = new StringBuilder(c.sql).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < vs.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(coerce(vs.get(i), c.prop));
                }
                return sb.append(')').toString();
            }
            case "like":
            case "not like":
            case "ftlike":
            case "match": {
                QFilterHint h = f.getQFilterHint();
                String v = value == null ? "" : String.valueOf(value);
                if (h != null) {
                    v = (h.isAppendLeftPercent() ? "%" : "") + (h.isEscape() ? escapeLike(v) : v) + (h.isAppendRightPercent() ? "%" : "");
                } else if (cp.equals("ftlike") || cp.equals("match")) {
                    v = "%" + escapeLike(v) + "%";
                }
                params.add(v);
                return c.sql + ("not like".equals(cp) ? " NOT LIKE ?" : " LIKE ?");
            }
            default:
                if (value == null) {
                    if ("=".equals(cp)) {
                        return isNull(c, true);
                    } else if ("!=".equals(cp) || "<>".equals(cp)) {
                        return isNull(c, false);
                    }
                }
                if (value != null && (value.getClass().isArray() || value instanceof java.util.Collection)) {
                    List<Object> vs = QFilter.values(value);
                    value = vs.isEmpty() ? null : vs.get(0);
                }
                params.add(coerce(value, c.prop));
                return c.sql + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
        }
    }

    private static String isNull(Column c, boolean isNull) {
        String empty = null;
        if (c.prop instanceof BasedataProp) {
            empty = textKey(c.prop) ? "''" : "0";
        } else if (c.prop instanceof LongProp || c.prop instanceof IntegerProp || c.prop instanceof BigIntProp) {
            empty = c.prop.getPropertyType() == String.class ? "''" : "0";
        } else if (c.prop instanceof VarcharProp || c.prop.getPropertyType() == String.class
                || c.prop.getPropertyType() == kd.bos.dataentity.entity.OrmLocaleValue.class) {
            empty = "''";
        }
        if (empty == null) {
            return c.sql + (isNull ? " IS NULL" : " IS NOT NULL");
        }
        return isNull ? "(" + c.sql + " IS NULL OR " + c.sql + " = " + empty + ")"
                : "(" + c.sql + " IS NOT NULL AND " + c.sql + " <> " + empty + ")";
    }

    static String escapeLike(String v) {
        return v.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    static boolean textKey(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).getDynamicComplexPropertyType().getPrimaryKey() instanceof VarcharProp;
        }
        return p.getPropertyType() == String.class;
    }

    /** A filter/parameter value in the form of the column of the property. */
    static Object coerce(Object v, DynamicProperty p) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        } else if (v instanceof Enum) {
            v = ((Enum<?>) v).name();
        } else if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        if (p instanceof BooleanProp) {
            String s = String.valueOf(v).trim();
            return ("1".equals(s) || "true".equalsIgnoreCase(s)) ? "1" : "0";
        } else if (p instanceof BasedataProp || p instanceof LongProp || p instanceof BigIntProp || p instanceof IntegerProp) {
            if (textKey(p)) {
                return String.valueOf(v);
            }
            if (v instanceof Boolean) {
                return (Boolean) v ? 1L : 0L;
            }
            if (v instanceof String && ((String) v).trim().matches("-?\\d+")) {
                return Long.parseLong(((String) v).trim());
            }
            if ((v instanceof Integer || v instanceof Short || v instanceof Byte) && !(p instanceof IntegerProp)) {
                return ((Number) v).longValue(); // a long key given as a small number (e.g. parsed JSON) is the same key
            }
            return v;
        } else if (p instanceof DecimalProp) {
            return v instanceof Number || v instanceof String ? new BigDecimal(v.toString().trim()) : v;
        } else if (p instanceof DateProp || p instanceof DateTimeProp) {
            return v instanceof Date ? new Timestamp(((Date) v).getTime()) : v;
        } else if (p.getPropertyType() == String.class || p.getPropertyType() == kd.bos.dataentity.entity.OrmLocaleValue.class) {
            if (v instanceof Date) {
                return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            } else if (v instanceof Boolean) {
                return (Boolean) v ? "1" : "0";
            }
            return String.valueOf(v);
        }
        return v;
    }

    /** Reads a column value in the Java type of the property. */
    static Object read(ResultSet rs, int index, DynamicProperty p) throws SQLException {
        if (p instanceof BasedataProp) {
            if (textKey(p)) {
                return rs.getString(index);
            }
            long l = rs.getLong(index);
            return rs.wasNull() ? 0L : l;
        } else if (p instanceof LongProp || p instanceof BigIntProp) {
            if (p.getPropertyType() == String.class) {
                return rs.getString(index);
            }
            return rs.getLong(index);
        } else if (p instanceof IntegerProp) {
            return rs.getInt(index);
        } else if (p instanceof DecimalProp) {
            BigDecimal d = rs.getBigDecimal(index);
            return d == null ? BigDecimal.ZERO : d;
        } else if (p instanceof BooleanProp) {
            String s = rs.getString(index);
            return s != null && ("1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim()));
        } else if (p instanceof DateProp || p instanceof DateTimeProp) {
            Timestamp t = rs.getTimestamp(index);
            return t == null ? null : new Date(t.getTime());
        }
        String s = rs.getString(index);
        return s == null ? "" : s;
    }

    // ---- OQL expressions ----

    private static final Set<String> KEYWORDS = new HashSet<>(java.util.Arrays.asList(
            "and", "or", "not", "like", "in", "is", "null", "between", "case", "when", "then", "else", "end", "as",
            "asc", "desc", "distinct", "true", "false", "exists", "escape", "all", "any", "some"));

    /**
     * Translates an OQL expression (select item, where, group by, having, order by): property paths become columns,
     * literals become parameters, ftlike/match become LIKE with %...%, everything else is kept. Names in aliases are
     * replaced by the given SQL (a select alias used in order by / having).
     */
    String expression(String expr, List<Object> params, Map<String, Object[]> aliases) {
        List<String> tokens = tokenize(expr);
        StringBuilder sb = new StringBuilder();
        boolean likeWrap = false;
        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            String lt = t.toLowerCase(Locale.ROOT);
            String next = i + 1 < tokens.size() ? tokens.get(i + 1) : "";
            String out;
            if (t.startsWith("'")) {
                String v = t.substring(1, t.length() - 1).replace("''", "'");
                params.add(likeWrap ? "%" + escapeLike(v) + "%" : v);
                likeWrap = false;
                out = "?";
            } else if (Character.isDigit(t.charAt(0)) || (t.charAt(0) == '.' && t.length() > 1)) {
                params.add(t.contains(".") ? (Object) new BigDecimal(t) : (t.length() < 19 ? (Object) Long.parseLong(t) : new BigDecimal(t)));
                out = "?";
            } else if ("?".equals(t)) {
                if (oqlParamIndex >= oqlParams.length) {
                    throw new KDBizException("OQL: no value for parameter " + (oqlParamIndex + 1));
                }
                params.add(oqlParams[oqlParamIndex++]);
                out = "?";
            } else if ("ftlike".equals(lt) || "match".equals(lt)) {
                out = "LIKE";
                likeWrap = true;
            } else if (isIdent(t) && !KEYWORDS.contains(lt) && !"(".equals(next)) {
                Object[] a = aliases == null ? null : aliases.get(lt);
                if (a != null) {
                    out = (String) a[0];
                    for (Object p : (List<?>) a[1]) {
                        params.add(p);
                    }
                } else {
                    out = resolve(t).sql;
                }
            } else if ("!=".equals(t)) {
                out = "<>";
            } else {
                out = t;
            }
            sb.append(sb.length() == 0 ? "" : " ").append(out);
        }
        return sb.toString();
    }

    static boolean isIdent(String t) {
        return !t.isEmpty() && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' || t.charAt(0) == '$');
    }

    static List<String> tokenize(String s) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int j = i + 1;
                StringBuilder v = new StringBuilder();
                while (j < s.length()) {
                    if (s.charAt(j) == c) {
                        if (j + 1 < s.length() && s.charAt(j + 1) == c) {
                            v.append(c);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    v.append(s.charAt(j++));
                }
                if (j >= s.length()) {
                    throw new KDBizException("Unterminated string in: " + s);
                }
                tokens.add("'" + v.toString().replace("'", "''") + "'");
                i = j + 1;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.' || s.charAt(j) == '$')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (i + 1 < s.length() && ("<=".equals(s.substring(i, i + 2)) || ">=".equals(s.substring(i, i + 2))
                    || "<>".equals(s.substring(i, i + 2)) || "!=".equals(s.substring(i, i + 2)) || "||".equals(s.substring(i, i + 2)))) {
                tokens.add(s.substring(i, i + 2));
                i += 2;
            } else if ("=<>()+-*/%,?".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                throw new KDBizException("Unexpected character '" + c + "' in: " + s);
            }
        }
        return tokens;
    }

    /** Splits at commas outside parentheses and quotes. */
    static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        if (s == null) {
            return parts;
        }
        int depth = 0;
        boolean quote = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                parts.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(s.substring(start).trim());
        parts.removeIf(String::isEmpty);
        return parts;
    }
}
