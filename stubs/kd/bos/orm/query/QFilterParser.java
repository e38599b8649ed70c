// Stand-in helper (package-private) of QFilter.of: parses a filter expression into a QFilter with nests.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class QFilterParser {
    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private int pos;
    private int paramIndex;

    QFilterParser(String expression, Object[] params) {
        this.params = params == null ? new Object[0] : params;
        tokenize(expression == null ? "" : expression);
    }

    QFilter parse() {
        if (tokens.isEmpty()) {
            throw new IllegalArgumentException("empty filter expression");
        }
        QFilter f = orExpr();
        if (pos < tokens.size()) {
            throw error("unexpected \"" + tokens.get(pos) + "\"");
        }
        return f;
    }

    private QFilter orExpr() {
        QFilter f = andExpr();
        while (isKeyword("or")) {
            pos++;
            f.or(andExpr());
        }
        return f;
    }

    private QFilter andExpr() {
        QFilter f = factor();
        while (isKeyword("and")) {
            pos++;
            f.and(factor());
        }
        return f;
    }

    private QFilter factor() {
        if (isKeyword("not")) {
            pos++;
            QFilter f = factor();
            if (!f.getNests(false).isEmpty()) {
                throw error("NOT is supported on single conditions only");
            }
            return new QFilter(f.getProperty(), negate(f.getCP()), f.getValue(), f.getQFilterHint());
        }
        if ("(".equals(peek())) {
            pos++;
            QFilter f = orExpr();
            expect(")");
            return f;
        }
        return condition();
    }

    private QFilter condition() {
        String property = next();
        if (!isIdentifier(property)) {
            throw error("a property name was expected, not \"" + property + "\"");
        }
        String t = next().toLowerCase(Locale.ROOT);
        switch (t) {
            case "=": case "!=": case "<>": case ">": case ">=": case "<": case "<=": case "like": case "ftlike": case "match":
                return new QFilter(property, t, value());
            case "is":
                if (isKeyword("not")) {
                    pos++;
                    expectKeyword("null");
                    return new QFilter(property, QCP.is_notnull, null);
                }
                expectKeyword("null");
                return new QFilter(property, QCP.is_null, null);
            case "in":
                return new QFilter(property, QCP.in, list());
            case "between": {
                Object low = value();
                expectKeyword("and");
                Object high = value();
                return new QFilter(property, ">=", low).and(new QFilter(property, "<=", high));
            }
            case "not":
                if (isKeyword("like")) {
                    pos++;
                    return new QFilter(property, QCP.not_like, value());
                } else if (isKeyword("in")) {
                    pos++;
                    return new QFilter(property, QCP.not_in, list());
                }
                throw error("LIKE or IN expected after NOT");
            default:
                throw error("unknown compare operator \"" + t + "\" after " + property);
        }
    }

    private List<Object> list() {
        List<Object> values = new ArrayList<>();
        if ("?".equals(peek())) {
            values.addAll(QFilter.values(value()));
            return values;
        }
        expect("(");
        if (!")".equals(peek())) {
            values.add(value());
            while (",".equals(peek())) {
                pos++;
                values.add(value());
            }
        }
        expect(")");
        return values;
    }

    private Object value() {
        String t = next();
        if ("?".equals(t)) {
            if (paramIndex >= params.length) {
                throw error("missing parameter " + (paramIndex + 1));
            }
            return params[paramIndex++];
        } else if (t.startsWith("'") || t.startsWith("\"")) {
            char q = t.charAt(0);
            return t.substring(1, t.length() - 1).replace(String.valueOf(q) + q, String.valueOf(q));
        } else if (t.equalsIgnoreCase("null")) {
            return null;
        } else if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            return Boolean.valueOf(t);
        } else if (t.matches("-?\\d+")) {
            return t.length() < 19 ? (Object) Long.parseLong(t) : new BigDecimal(t);
        } else if (t.matches("-?\\d*\\.\\d+")) {
            return new BigDecimal(t);
        }
        throw error("a value was expected, not \"" + t + "\"");
    }

    private static String negate(String cp) {
        switch (cp.toLowerCase(Locale.ROOT)) {
            case "=": return "!=";
            case "!=": case "<>": return "=";
            case ">": return "<=";
            case ">=": return "<";
            case "<": return ">=";
            case "<=": return ">";
            case "in": return "not in";
            case "not in": return "in";
            case "like": return "not like";
            case "not like": return "like";
            case "is null": return "is not null";
            case "is not null": return "is null";
            default: throw new IllegalArgumentException("NOT cannot be applied to " + cp);
        }
    }

    // ---- tokens ----

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int j = i + 1;
                while (true) {
                    if (j >= s.length()) {
                        throw new IllegalArgumentException("unterminated string in filter: " + s);
                    }
                    if (s.charAt(j) == c) {
                        if (j + 1 < s.length() && s.charAt(j + 1) == c) {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                tokens.add(s.substring(i, j + 1));
                i = j + 1;
            } else if ("<>!=".indexOf(c) >= 0) {
                int j = i + 1;
                if (j < s.length() && (s.charAt(j) == '=' || (c == '<' && s.charAt(j) == '>'))) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if ("(),?".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_.$-".indexOf(s.charAt(j)) >= 0)) {
                    if (s.charAt(j) == '-' && j > i && !Character.isDigit(s.charAt(i)) && s.charAt(i) != '-') {
                        break;
                    }
                    j++;
                }
                if (j == i) {
                    throw new IllegalArgumentException("unexpected character '" + c + "' in filter: " + s);
                }
                tokens.add(s.substring(i, j));
                i = j;
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw error("unexpected end");
        }
        return tokens.get(pos++);
    }

    private boolean isKeyword(String k) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(k);
    }

    private void expect(String t) {
        if (!t.equals(peek())) {
            throw error("\"" + t + "\" expected");
        }
        pos++;
    }

    private void expectKeyword(String k) {
        if (!isKeyword(k)) {
            throw error(k.toUpperCase(Locale.ROOT) + " expected");
        }
        pos++;
    }

    private static boolean isIdentifier(String t) {
        return t != null && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' || t.charAt(0) == '$');
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("filter expression: " + message + " in: " + String.join(" ", tokens));
    }
}
