/*
 * Lists the environments a caller can name; parse matches the exact constant name and falls back
 * to MAIN, never null.
 */
package kd.ai.gai.core.enuz;

public enum SLIDEENV {
	PLAYGROUND(), MAIN(), BOS(), BOS_EMBEDDED(), CUSTOM(), HOMEPAGE(), AGENT(), 
	API_MSERVICE(), ASSISTANT() ,BOS_DESIGNER(), HTTP_API, OTHER(), H5(), SIMPLE_CHAT;

	public static SLIDEENV parse(String value) {
		for (SLIDEENV e : SLIDEENV.values()) {
			if (e.toString().equals(value)) {
				return e;
			}
		}
		// default
		return MAIN;
	}
}
