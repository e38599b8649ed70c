// Stand-in of the product's vector database library kd.ai.vdb (outside this code): a vector field (element type, dimension, similarity).
package kd.ai.vdb.objects;

public class VectorFieldMeta extends FieldMeta {
    private final int dimension;
    private final VectorSimilarity similarity;

    public VectorFieldMeta(String name, DataType elementType, int dimension, VectorSimilarity similarity) {
        super(name, elementType);
        if (dimension <= 0) {
            throw new IllegalArgumentException("vector dimension must be > 0: " + dimension);
        }
        this.dimension = dimension;
        this.similarity = similarity == null ? VectorSimilarity.L2 : similarity;
    }

    public int getDimension() {
        return dimension;
    }

    public VectorSimilarity getSimilarity() {
        return similarity;
    }

    @Override
    public String toString() {
        return getName() + ":vector<" + getDataType() + "," + dimension + "," + similarity + ">";
    }
}
