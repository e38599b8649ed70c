/*
 * Names text tokenizers with exact labels, which differ from the constant names for both ik
 * variants.
 */
package kd.ai.gai.core.enuz.es;

public enum ESTokenizerType {
	STANDARD("standard"), IKMAXWORD("ik_max_word"), IKSMART("ik_smart"), KEYWORD("keyword");

	private String des;

	ESTokenizerType(String des) {
		this.des = des;
	}

	public String toString() {
		return des;
	}

	/**
	 * Matches on the label: "ik_smart" gives IKSMART, but "IKSMART" gives null.
	 */
	public static ESTokenizerType getValueOf(String des) {
		ESTokenizerType[] v = ESTokenizerType.values();
		for (ESTokenizerType t : v) {
			if (t.des.equals(des)) {
				return t;
			}
		}
		return null;
	}
}
