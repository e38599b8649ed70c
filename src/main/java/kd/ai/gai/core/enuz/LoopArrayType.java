/*
 * Lists the element types a loop array can hold, each with a type code such as "Array<String>" and
 * a Chinese label.
 */
package kd.ai.gai.core.enuz;

public enum LoopArrayType {
	String("Array<String>","String数组"),
	Integer("Array<Integer>","Integer数组"),
	Object("Array<Object>","object数组")
	;
	private String nCode;
	private String text;
	LoopArrayType(String _nCode) {
		this.nCode = _nCode;
	}
	LoopArrayType(String _nCode,String text) {
		this.nCode = _nCode;
		this.text = text;
	}
	public String getValue() {
		return nCode;
	}
	public String getText() {
		return this.text;
	}

}
