/*
 * Marks a DataType whose values are lists and exposes the type each element is narrowed with.
 */
package kd.ai.gai.flow.dt;

/** A list type; its elements have the element type. */
public interface CollectionDataType extends DataType {

    DataType getElementType();
}
