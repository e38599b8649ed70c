/*
 * Base class for process nodes, holding identity, display fields, position, the enclosing block
 * and the ids of incoming and outgoing transfers. The add and remove transfer methods keep both
 * sides in step: adding writes this node's id onto the transfer, removing sets that end to -1 and
 * drops the id from the list. getNodeType takes the type from the class for start and end nodes
 * and from the numeric type string otherwise, and the is...Node checks build on it.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.ProcessNodeType;

public class Node implements Serializable {

	protected int id;
	protected String name;
	protected String desc;

	protected String type;
	protected String width;
	protected String height;
	/**
	 * 流入连接id列表
	 */
	protected List<Integer> transferInList = new ArrayList<>();
	/**
	 * 流出连接id列表
	 */
	protected List<Integer> transferOutList = new ArrayList<>();

	protected Position position;

	/**
	 * 表示当前操作落在了哪个复杂分支节点中。-1表示未落在节点中。
	 * <p>
	 * 默认为-1
	 */
	protected int blockNodeId = -1;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the live list, so callers such as Flow.switchNodes clear and refill it in place.
	 */
	public List<Integer> getTransferInList() {
		return transferInList;
	}

	public void setTransferInList(List<Integer> transferInList) {
		this.transferInList = transferInList;
	}

	public List<Integer> getTransferOutList() {
		return transferOutList;
	}

	public void setTransferOutList(List<Integer> transferOutList) {
		this.transferOutList = transferOutList;
	}

	public Position getPostion() {
		return position;
	}

	public void setPostion(Position postion) {
		this.position = postion;
	}

	/**
	 * The node's id must already be set, since it is copied onto the transfer; only the transfer
	 * id is stored here.
	 */
	public void addInTransfer(Transfer transfer) {
		transfer.setToNodeId(getId());
		transferInList.add(transfer.getId());
	}

	public void addOutTransfer(Transfer transfer) {
		transfer.setFromNodeId(getId());
		transferOutList.add(transfer.getId());
	}

	/**
	 * 删除流入连接，包括连接对象中关联的节点也移除。
	 */
	public void removeInTransfer(Transfer transfer) {
		transfer.setToNodeId(-1);
		removeTransfer(transferInList, transfer);
	}

	public void removeOutTransfer(Transfer transfer) {
		transfer.setFromNodeId(-1);
		removeTransfer(transferOutList, transfer);

	}

	/**
	 * Removes just the first matching id; the Integer element is unboxed before comparing.
	 */
	private void removeTransfer(List<Integer> transferList, Transfer transfer) {
		for (int index = 0; index < transferList.size(); index++) {
			if (transferList.get(index) == transfer.getId()) {
				transferList.remove(index);
				break;
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ProcessNodeType getNodeType() {
		// 开始节点和结束节点type == null
		if (this instanceof Start) {
			return ProcessNodeType.Start;
		}
		if (this instanceof End) {
			return ProcessNodeType.End;
		}
		// Integer.parseInt throws NumberFormatException when type is null or not numeric.
		return ProcessNodeType.valueOf(Integer.parseInt(this.type));
	}

	public int getBlockNodeId() {
		return blockNodeId;
	}

	public void setBlockNodeId(int blockNodeId) {
		this.blockNodeId = blockNodeId;
	}

	/** 是否为分支内部节点 **/
	public boolean isBlockInnerNode() {
		// Both the default -1 and 0 count as outside any block.
		return blockNodeId > 0;
	}

	public boolean isLoopBlockNode() {
		return ProcessNodeType.Loop == this.getNodeType();
	}

	public boolean isParallelBlockNode() {
		return ProcessNodeType.Parallel == this.getNodeType();
	}

	public boolean isBreakLoopNode() {
		return ProcessNodeType.BreakLoop == this.getNodeType();
	}

	public boolean isCusOptionNode() {
		return ProcessNodeType.CusOption == this.getNodeType();
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}
}
