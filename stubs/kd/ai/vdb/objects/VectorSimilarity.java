// Stand-in of the product's vector database library kd.ai.vdb (outside this code): how a vector search scores rows.
package kd.ai.vdb.objects;

public enum VectorSimilarity {
    /** squared Euclidean distance; smaller is closer, results ascend */
    L2,
    /** cosine of the angle, in [-1, 1]; larger is closer */
    COSINE,
    /** inner (dot) product; larger is closer */
    INNER_PRODUCT
}
