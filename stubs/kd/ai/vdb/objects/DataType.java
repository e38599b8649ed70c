// Stand-in of the product's vector database library kd.ai.vdb (outside this code): the value types of a collection's fields.
package kd.ai.vdb.objects;

public enum DataType {
    /** whole numbers, kept as Long */
    INT64,
    /** floating point numbers, kept as Double; as a vector's element type, the vector is kept as float[] */
    DOUBLE,
    /** text, kept as String (the id field's type) */
    VARCHAR
}
