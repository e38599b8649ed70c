/*
 * Pairs index kinds with labels beginning with an underscore, which toString emits verbatim.
 */
package kd.ai.gai.core.enuz.es;

public enum ESIndexType {
	DOC("_doc"), DATA("_data");

	private String des;

	ESIndexType(String des) {
		this.des = des;
	}

	public String toString() {
		return des;
	}

	/**
	 * The underscore is required: "_doc" gives DOC, but "doc" gives null.
	 */
	public static ESIndexType getValueOf(String des) {
		ESIndexType[] v = ESIndexType.values();
		for (ESIndexType t : v) {
			if (t.des.equals(des)) {
				return t;
			}
		}
		return null;
	}
}
