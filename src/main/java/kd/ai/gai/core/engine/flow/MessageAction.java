/*
 * Holds a message action's variables and two flags: replacing the last history message (off by
 * default) and saving to the database (on by default).
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

public class MessageAction extends Action {

	private List<Var> varList;
	/**
	 * 是否使用当前消息替换历史记录中的最后一个消息
	 */
	private boolean replaceLastMessage;
	/**
	 * 是否保存消息到数据库中
	 */
	private boolean saveMessage = true;

	public void setReplaceLastMessage(boolean replaceLastMessage) {
		this.replaceLastMessage = replaceLastMessage;
	}

	public boolean isReplaceLastMessage() {
		return replaceLastMessage;
	}

	public List<Var> getVarList() {
		return varList;
	}

	public void setVarList(List<Var> varList) {
		this.varList = varList;
	}

	/**
	 * 是否保存消息到数据库中。默认为保存。
	 */
	public boolean isSaveMessage() {
		return saveMessage;
	}

	public void setSaveMessage(boolean saveMessage) {
		this.saveMessage = saveMessage;
	}

}
