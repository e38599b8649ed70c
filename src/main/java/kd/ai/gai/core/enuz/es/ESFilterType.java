/*
 * Names the query filter kinds with their lowercase labels; getValueOf maps a label back.
 */
package kd.ai.gai.core.enuz.es;

public enum ESFilterType {
	MATCH("match"), TERMS("terms");

	private String des;

	ESFilterType(String des) {
		this.des = des;
	}

	public String toString() {
		return des;
	}

	/**
	 * Returns null when nothing matches.
	 */
	public static ESFilterType getValueOf(String des) {
		ESFilterType[] v = ESFilterType.values();
		for (ESFilterType t : v) {
			if (t.des.equals(des)) {
				return t;
			}
		}
		return null;
	}
}
