/*
 * Pairs each index field data type with the label that toString returns.
 */
package kd.ai.gai.core.enuz.es;

public enum ESDataType {
	STRING("string"),
	LONG("long");
	
	private String des;
	ESDataType(String des){
		this.des = des;
	}
	public String toString() {
		return des;
	}
	/**
	 * The match is case-sensitive; unmatched or null labels return null.
	 */
	public static ESDataType getValueOf(String des) {
		ESDataType[] v = ESDataType.values();
		for(ESDataType t:v) {
			if(t.des.equals(des)) {
				return t;
			}
		}
		return null;
	}
}
