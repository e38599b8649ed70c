// Stand-in of the host platform API (kd.bos): the parts of an OQL query "select [top n] f1, f2 from entity
// [where ...] [group by ...] [having ...] [order by ...] [limit n]".
package kd.bos.orm.query.oql.q.expr;

import java.util.Locale;

public class QInfo {
    private String selectFields = "";
    private String entityName = "";
    private String filters = "";
    private String groupBys = "";
    private String having = "";
    private String orderBys = "";
    private int top;

    private static final String[] CLAUSES = {"select", "from", "where", "group by", "having", "order by", "limit"};

    /** Parses an OQL text; the second argument is accepted and ignored. */
    public static QInfo parse(String oql, boolean ignored) {
        QInfo q = new QInfo();
        String s = oql == null ? "" : oql.trim();
        if (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        String lower = s.toLowerCase(Locale.ROOT);
        int[] starts = new int[CLAUSES.length];
        for (int c = 0; c < CLAUSES.length; c++) {
            starts[c] = find(s, lower, CLAUSES[c]);
        }
        if (starts[0] < 0 && starts[1] < 0 && starts[2] < 0 && !s.isEmpty()) {
            q.filters = s; // a bare condition
            return q;
        }
        for (int c = 0; c < CLAUSES.length; c++) {
            if (starts[c] < 0) {
                continue;
            }
            int end = s.length();
            for (int d = 0; d < CLAUSES.length; d++) {
                if (starts[d] > starts[c] && starts[d] < end) {
                    end = starts[d];
                }
            }
            String part = s.substring(starts[c] + CLAUSES[c].length(), end).trim();
            switch (c) {
                case 0: {
                    String lp = part.toLowerCase(Locale.ROOT);
                    if (lp.startsWith("top ")) {
                        String[] x = part.substring(4).trim().split("\\s+", 2);
                        q.top = Integer.parseInt(x[0]);
                        part = x.length > 1 ? x[1] : "";
                    }
                    q.selectFields = part;
                    break;
                }
                case 1: q.entityName = part; break;
                case 2: q.filters = part; break;
                case 3: q.groupBys = part; break;
                case 4: q.having = part; break;
                case 5: q.orderBys = part; break;
                default: q.top = Integer.parseInt(part.split("\\s+")[0]); break;
            }
        }
        return q;
    }

    /** Index of a clause keyword outside quotes and parentheses, as a whole word, or -1. */
    private static int find(String s, String lower, String keyword) {
        int depth = 0;
        boolean quote = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && lower.startsWith(keyword.split(" ")[0], i)
                    && (i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)) && s.charAt(i - 1) != '_' && s.charAt(i - 1) != '.')) {
                String rest = lower.substring(i);
                String pattern = "^" + keyword.replace(" ", "\\s+") + "(\\s|$).*";
                if (rest.matches("(?s)" + pattern)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields == null ? "" : selectFields;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName == null ? "" : entityName;
    }

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters == null ? "" : filters;
    }

    public String getGroupBys() {
        return groupBys;
    }

    public void setGroupBys(String groupBys) {
        this.groupBys = groupBys == null ? "" : groupBys;
    }

    public String getHaving() {
        return having;
    }

    public void setHaving(String having) {
        this.having = having == null ? "" : having;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys == null ? "" : orderBys;
    }

    /** 0 = not given, negative = no limit. */
    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("select ");
        if (top > 0) {
            sb.append("top ").append(top).append(' ');
        }
        sb.append(selectFields).append(" from ").append(entityName);
        if (!filters.trim().isEmpty()) {
            sb.append(" where ").append(filters);
        }
        if (!groupBys.trim().isEmpty()) {
            sb.append(" group by ").append(groupBys);
        }
        if (!having.trim().isEmpty()) {
            sb.append(" having ").append(having);
        }
        if (!orderBys.trim().isEmpty()) {
            sb.append(" order by ").append(orderBys);
        }
        return sb.toString();
    }
}
