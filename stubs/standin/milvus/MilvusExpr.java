// Stand-in of the Milvus server (outside this code): the boolean filter expressions of delete, search and query
// (field == / != / < / <= / > / >= literal, field [not] in [literals], and / && , or / || , not / !, parentheses).
package standin.milvus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import io.milvus.grpc.DataType;

/**
 * Compiles a filter text into a row predicate by recursive descent over its tokens. It accepts a
 * smaller grammar than the Milvus server, which also handles arithmetic and like.
 */
final class MilvusExpr {
    private final String text;
    private final Map<String, DataType> fieldTypes;
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private MilvusExpr(String text, Map<String, DataType> fieldTypes) {
        this.text = text;
        this.fieldTypes = fieldTypes;
    }

    /** Parses the expression against the collection's scalar fields (name to type); a blank text matches every row. */
    static Predicate<Map<String, Object>> parse(String text, Map<String, DataType> fieldTypes) {
        if (text == null || text.trim().isEmpty()) {
            return row -> true;
        }
        MilvusExpr p = new MilvusExpr(text, fieldTypes);
        p.tokenize();
        Predicate<Map<String, Object>> e = p.or();
        if (p.pos < p.tokens.size()) {
            throw p.error("unexpected '" + p.tokens.get(p.pos) + "'");
        }
        return e;
    }

    private Predicate<Map<String, Object>> or() {
        Predicate<Map<String, Object>> left = and();
        while (accept("or") || accept("||")) {
            left = left.or(and());
        }
        return left;
    }

    private Predicate<Map<String, Object>> and() {
        Predicate<Map<String, Object>> left = unary();
        while (accept("and") || accept("&&")) {
            left = left.and(unary());
        }
        return left;
    }

    private Predicate<Map<String, Object>> unary() {
        if (accept("not") || accept("!")) {
            return unary().negate();
        }
        if (accept("(")) {
            Predicate<Map<String, Object>> e = or();
            expect(")");
            return e;
        }
        return comparison();
    }

    private Predicate<Map<String, Object>> comparison() {
        // The field must stand on the left, so a form such as 10 < id is refused here, though the
        // Milvus server accepts it.
        String field = next();
        DataType type = fieldTypes.get(field);
        if (type == null) {
            throw error("field " + field + " not exist");
        }
        boolean negate = accept("not");
        if (accept("in")) {
            expect("[");
            List<Object> values = new ArrayList<>();
            if (!accept("]")) {
                do {
                    values.add(literal(type));
                } while (accept(","));
                expect("]");
            }
            Predicate<Map<String, Object>> in = row -> {
                Object v = row.get(field);
                for (Object x : values) {
                    if (compare(v, x) == 0) {
                        return true;
                    }
                }
                return false;
            };
            return negate ? in.negate() : in;
        }
        if (negate) {
            throw error("'in' expected after 'not'");
        }
        String op = next();
        Object value = literal(type);
        switch (op) {
            case "==": return row -> compare(row.get(field), value) == 0;
            case "!=": return row -> compare(row.get(field), value) != 0;
            case "<": return row -> compare(row.get(field), value) < 0;
            case "<=": return row -> compare(row.get(field), value) <= 0;
            case ">": return row -> compare(row.get(field), value) > 0;
            case ">=": return row -> compare(row.get(field), value) >= 0;
            default: throw error("unsupported operator '" + op + "'");
        }
    }

    /** A literal of the field's kind: a number for numeric fields, a quoted text for VarChar, true/false for Bool. */
    private Object literal(DataType type) {
        String t = next();
        if (t.startsWith("\"") || t.startsWith("'")) {
            if (type != DataType.VarChar) {
                throw error("a text literal cannot be compared with the " + type + " field");
            }
            return t.substring(1, t.length() - 1);
        }
        if (type == DataType.VarChar) {
            throw error("the VarChar field needs a quoted text literal, got " + t);
        }
        if (type == DataType.Bool) {
            if (!"true".equalsIgnoreCase(t) && !"false".equalsIgnoreCase(t)) {
                throw error("true or false expected, got " + t);
            }
            return Boolean.valueOf(t);
        }
        try {
            if (t.contains(".") || t.contains("e") || t.contains("E")) {
                return Double.valueOf(t);
            }
            return Long.valueOf(t);
        } catch (NumberFormatException e) {
            throw error("a number expected, got " + t);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : -1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Long && b instanceof Long) {
                return Long.compare((Long) a, (Long) b);
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    private void tokenize() {
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '\'') {
                // A quoted text ends at the next matching quote and takes no backslash escapes,
                // unlike the Milvus server, which reads escaped quotes inside text literals.
                int end = text.indexOf(c, i + 1);
                if (end < 0) {
                    throw error("unclosed text literal");
                }
                tokens.add(text.substring(i, end + 1));
                i = end + 1;
            } else if ("=!<>&|".indexOf(c) >= 0) {
                String two = i + 1 < n ? text.substring(i, i + 2) : "";
                if (two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("&&") || two.equals("||")) {
                    tokens.add(two);
                    i += 2;
                } else if (c == '<' || c == '>' || c == '!') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else {
                    throw error("unexpected '" + c + "'");
                }
            } else if ("()[],".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '+' || c == '.' || c == '$') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || "_-+.$".indexOf(text.charAt(i)) >= 0)) {
                    i++;
                }
                String word = text.substring(start, i);
                String lower = word.toLowerCase();
                tokens.add(lower.equals("and") || lower.equals("or") || lower.equals("not") || lower.equals("in") ? lower : word);
            } else {
                throw error("unexpected '" + c + "'");
            }
        }
    }

    private boolean accept(String t) {
        if (pos < tokens.size() && tokens.get(pos).equals(t)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (!accept(t)) {
            throw error("'" + t + "' expected");
        }
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw error("unexpected end");
        }
        return tokens.get(pos++);
    }

    private MilvusError error(String what) {
        return MilvusError.invalid("cannot parse expression: " + text + ", error: " + what);
    }
}
