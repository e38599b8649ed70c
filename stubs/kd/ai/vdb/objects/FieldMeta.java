// Stand-in of the product's vector database library kd.ai.vdb (outside this code): a scalar field of a collection (name and type).
package kd.ai.vdb.objects;

public class FieldMeta {
    private final String name;
    private final DataType dataType;

    public FieldMeta(String name, DataType dataType) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("field name is empty");
        }
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
