// Stand-in of the product's vector database library kd.ai.vdb (outside this code): the primary key field "_id" (text) of a collection.
package kd.ai.vdb.objects;

public class IdFieldMeta extends FieldMeta {
    public static final String NAME = "_id";

    public IdFieldMeta() {
        super(NAME, DataType.VARCHAR);
    }
}
