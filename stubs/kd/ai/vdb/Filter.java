// Stand-in of the product's vector database library kd.ai.vdb (outside this code): a row condition (field equals, field in, and).
package kd.ai.vdb;

import java.util.Arrays;

import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.FieldMeta;

public class Filter {
    private final String op;
    private final String field;
    private final Object[] values;
    private final Filter[] filters;

    private Filter(String op, String field, Object[] values, Filter[] filters) {
        this.op = op;
        this.field = field;
        this.values = values;
        this.filters = filters;
    }

    public static Filter equal(String field, Object value) {
        return new Filter("equal", field, new Object[]{value}, null);
    }

    public static Filter in(String field, Object... values) {
        return new Filter("in", field, values == null ? new Object[0] : values.clone(), null);
    }

    public static Filter and(Filter... filters) {
        return new Filter("and", null, null, filters == null ? new Filter[0] : filters.clone());
    }

    /** Whether a stored row of the collection meets the condition (values compared in the field's type). */
    boolean matches(CollectionMeta meta, Object[] row) {
        if ("and".equals(op)) {
            for (Filter f : filters) {
                if (f != null && !f.matches(meta, row)) {
                    return false;
                }
            }
            return true;
        }
        int col = meta.indexOf(field);
        if (col < 0) {
            throw new IllegalArgumentException("filter on unknown field " + field + " of " + meta.getName());
        }
        FieldMeta fm = meta.getFields().get(col);
        Object stored = row[col];
        for (Object v : values) {
            if (stored != null && stored.equals(VDBClient.coerce(fm, v))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        if ("and".equals(op)) {
            return "and" + Arrays.toString(filters);
        }
        return field + " " + op + " " + Arrays.toString(values);
    }
}
