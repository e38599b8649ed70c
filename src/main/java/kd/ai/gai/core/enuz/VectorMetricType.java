/*
 * Pairs each vector distance metric with the lowercase label that toString returns and parse reads
 * back.
 */
package kd.ai.gai.core.enuz;

public enum VectorMetricType {
	L2("l2"), COSINE("cosine");

	private String des;

	VectorMetricType(String des) {
		this.des = des;
	}

	public String toString() {
		return des;
	}
	
	/**
	 * Case-sensitive: "l2" gives L2, but "L2" or null gives null.
	 */
	public static VectorMetricType parse(String des) {
		VectorMetricType[] v = VectorMetricType.values();
		for(VectorMetricType t:v) {
			if(t.des.equals(des)) {
				return t;
			}
		}
		return null;
	}
}
