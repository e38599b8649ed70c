// Stand-in helper (package-private): the in-memory DataSet returned by ORM and QueryServiceHelper queries.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    ListDataSet(String[] names, List<Object[]> rows) {
        this.meta = new RowMeta(names);
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return new ListRow(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return ListDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return ListDataSet.this.next();
            }
        };
    }

    /**
     * Transforms work on a copy of the rows not yet read and leave the cursor where it is, so this
     * set can still be iterated afterwards; the platform DataSet can be consumed only once, which
     * is why it offers copy().
     */
    private List<Object[]> remaining() {
        return new ArrayList<>(rows.subList(cursor, rows.size()));
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> list = remaining();
        Comparator<Object[]> cmp = null;
        for (String f : fields) {
            if (f == null || f.trim().isEmpty()) {
                continue;
            }
            String[] parts = f.trim().split("\\s+");
            int idx = index(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> c = (a, b) -> compare(a[idx], b[idx]);
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            list.sort(cmp);
        }
        return new ListDataSet(meta.getFieldNames(), list);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> list = remaining();
        return new ListDataSet(meta.getFieldNames(), n < 0 || n >= list.size() ? list : new ArrayList<>(list.subList(0, n)));
    }

    @Override
    public DataSet limit(int start, int length) {
        List<Object[]> list = remaining();
        int from = Math.min(Math.max(start, 0), list.size());
        int to = length < 0 ? list.size() : Math.min(list.size(), from + length);
        return new ListDataSet(meta.getFieldNames(), new ArrayList<>(list.subList(from, to)));
    }

    @Override
    public int count(String field, boolean distinct) {
        List<Object[]> list = remaining();
        if (!distinct) {
            return list.size();
        }
        int idx = index(field);
        Set<Object> seen = new HashSet<>();
        for (Object[] r : list) {
            if (r[idx] != null) {
                seen.add(r[idx]);
            }
        }
        return seen.size();
    }

    /**
     * Only a comma-separated list of field names, each with an optional alias written with or
     * without as, is read here; the platform DataSet's executeSql also evaluates expressions,
     * which this stub does not.
     */
    @Override
    public DataSet executeSql(String sql) {
        String s = sql.trim();
        if (s.toLowerCase(Locale.ROOT).startsWith("select ")) {
            s = s.substring(7);
        }
        List<String> names = new ArrayList<>();
        List<Integer> idxs = new ArrayList<>();
        for (String item : s.split(",")) {
            String it = item.trim();
            if (it.isEmpty()) {
                continue;
            }
            String[] parts = it.split("(?i)\\s+as\\s+|\\s+");
            idxs.add(index(parts[0]));
            names.add(parts.length > 1 ? parts[parts.length - 1] : parts[0]);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            Object[] o = new Object[idxs.size()];
            for (int i = 0; i < o.length; i++) {
                o[i] = r[idxs.get(i)];
            }
            out.add(o);
        }
        return new ListDataSet(names.toArray(new String[0]), out);
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(meta.getFieldNames(), remaining());
    }

    private int index(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("DataSet has no field \"" + field + "\"; fields: " + meta);
        }
        return i;
    }

    /**
     * close only marks every row as read here, whereas the platform DataSet also frees the
     * resources behind it.
     */
    @Override
    public void close() {
        cursor = rows.size();
    }

    static class ListRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        ListRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            int i = meta.getFieldIndex(field);
            if (i < 0) {
                throw new IllegalArgumentException("Row has no field \"" + field + "\"; fields: " + meta);
            }
            return values[i];
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            if (v == null || v instanceof Long) {
                return (Long) v;
            }
            return v instanceof Number ? ((Number) v).longValue() : v.toString().trim().isEmpty() ? null : Long.valueOf(v.toString().trim());
        }

        @Override
        public Integer getInteger(String field) {
            Long l = getLong(field);
            return l == null ? null : l.intValue();
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            if (v == null || v instanceof Boolean) {
                return (Boolean) v;
            }
            return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
        }

        @Override
        public Date getDate(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof Date ? (Date) v : v instanceof Number ? new Date(((Number) v).longValue()) : null;
        }

        @Override
        public RowMeta getRowMeta() {
            return meta;
        }

        @Override
        public String toString() {
            return java.util.Arrays.toString(values);
        }
    }
}
