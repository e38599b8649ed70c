/*
 * Names vector index types; IVF_FLAT is the only one.
 */
package kd.ai.gai.core.enuz;

public enum VectorIndexType {
	IVF_FLAT
}
