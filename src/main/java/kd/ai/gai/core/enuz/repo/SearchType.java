/*
 * Search modes whose toString gives the lowercase code, which parse maps back; for example,
 * parse("hybrid") is HYBRID, and unknown codes give null.
 */
package kd.ai.gai.core.enuz.repo;

public enum SearchType {
	VECTOR("vector"), KEYWORD("keyword"), HYBRID("hybrid");

	private String des;

	SearchType(String des) {
		this.des = des;
	}

	public String toString() {
		return this.des;
	}

	public static SearchType parse(String des) {
		SearchType[] types = SearchType.values();
		for (SearchType type : types) {
			if (type.des.equals(des)) {
				return type;
			}
		}
		return null;
	}

}
