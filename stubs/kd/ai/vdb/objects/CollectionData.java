// Stand-in of the product's vector database library kd.ai.vdb (outside this code): rows of a collection, each an Object[] in the order of its meta's fields.
package kd.ai.vdb.objects;

import java.util.ArrayList;
import java.util.List;

public class CollectionData {
    private final CollectionMeta meta;
    private final List<Object[]> rows;

    public CollectionData(CollectionMeta meta, int capacity) {
        if (meta == null) {
            throw new IllegalArgumentException("meta is null");
        }
        this.meta = meta;
        this.rows = new ArrayList<>(Math.max(capacity, 0));
    }

    public CollectionMeta getMeta() {
        return meta;
    }

    /** Adds a row whose values follow the order of the meta's fields. */
    public void append(Object[] row) {
        if (row == null || row.length != meta.getFields().size()) {
            throw new IllegalArgumentException("row must have " + meta.getFields().size() + " values, has "
                    + (row == null ? "none" : String.valueOf(row.length)));
        }
        rows.add(row);
    }

    public int size() {
        return rows.size();
    }

    public Object getId(int row) {
        IdFieldMeta id = meta.getIdField();
        if (id == null) {
            throw new IllegalStateException("collection " + meta.getName() + " has no id field");
        }
        return getValue(row, id.getName());
    }

    public Object getValue(int row, String fieldName) {
        int col = meta.indexOf(fieldName);
        if (col < 0) {
            throw new IllegalArgumentException("no field " + fieldName + " in " + meta.getName());
        }
        return rows.get(row)[col];
    }

    public Object[][] getData() {
        return rows.toArray(new Object[0][]);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CollectionData{").append(meta.getName()).append(", ").append(rows.size()).append(" rows");
        for (int i = 0; i < Math.min(rows.size(), 10); i++) {
            sb.append(i == 0 ? ": " : ", ").append('[');
            Object[] r = rows.get(i);
            for (int j = 0; j < r.length; j++) {
                Object v = r[j];
                sb.append(j == 0 ? "" : " ");
                sb.append(v instanceof float[] ? "float[" + ((float[]) v).length + "]" : String.valueOf(v));
            }
            sb.append(']');
        }
        return sb.append(rows.size() > 10 ? ", ...}" : "}").toString();
    }
}
