/*
 * Pairs each vector store kind with its label; toString emits it and getValueOf maps it back.
 */
package kd.ai.gai.core.enuz;

public enum VectorType {
	MILVUS("milvus");
	
	private String des;
	VectorType(String des){
		this.des = des;
	}
	public String toString() {
		return des;
	}
	
	/**
	 * Unknown or null labels return null.
	 */
	public static VectorType getValueOf(String des) {
		VectorType[] v = VectorType.values();
		for(VectorType t:v) {
			if(t.des.equals(des)) {
				return t;
			}
		}
		return null;
	}
}
