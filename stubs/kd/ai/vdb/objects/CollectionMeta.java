// Stand-in of the product's vector database library kd.ai.vdb (outside this code): a collection's schema (name, ordered fields, shards, replicas).
package kd.ai.vdb.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CollectionMeta {
    private String name;
    private final List<FieldMeta> fields = new ArrayList<>();
    private int shards = 1;
    private int replicas = 1;
    /** set on search results only: the column holding each row's score */
    private FieldMeta scoreField;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addField(FieldMeta field) {
        if (contains(field.getName())) {
            throw new IllegalArgumentException("duplicate field: " + field.getName());
        }
        fields.add(field);
    }

    public List<FieldMeta> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public int getShards() {
        return shards;
    }

    public void setShards(int shards) {
        this.shards = shards;
    }

    public int getReplicas() {
        return replicas;
    }

    public void setReplicas(int replicas) {
        this.replicas = replicas;
    }

    /** The primary key field, or null when the schema has none. */
    public IdFieldMeta getIdField() {
        for (FieldMeta f : fields) {
            if (f instanceof IdFieldMeta) {
                return (IdFieldMeta) f;
            }
        }
        return null;
    }

    public FieldMeta getScoreField() {
        return scoreField;
    }

    public void setScoreField(FieldMeta scoreField) {
        if (scoreField != null && !contains(scoreField.getName())) {
            addField(scoreField);
        }
        this.scoreField = scoreField;
    }

    public boolean contains(String fieldName) {
        return indexOf(fieldName) >= 0;
    }

    /** Position of the field in a row, -1 when absent. */
    public int indexOf(String fieldName) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    public FieldMeta getField(String fieldName) {
        int i = indexOf(fieldName);
        return i < 0 ? null : fields.get(i);
    }

    @Override
    public String toString() {
        return "CollectionMeta{name=" + name + ", fields=" + fields + ", shards=" + shards + ", replicas=" + replicas + "}";
    }
}
