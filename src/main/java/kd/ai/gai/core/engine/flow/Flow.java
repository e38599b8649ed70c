/*
 * Holds an AI process as a graph of nodes (a start, an end and a list of actions) joined by
 * transfers, and edits that graph in two styles. The linear helpers insert, append, move, delete
 * and list actions on a single chain from start to end, following the first in- or out-transfer of
 * each node. The designer helpers delete transfers and nodes anywhere in the graph and rebuild
 * nodes and transfers parsed from the designer's data. New nodes and new transfers both take ids
 * from one shared counter, maxNodeId. Lookups by id throw KDBizException when nothing matches.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.dto.ProcessNode;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.KDBizException;

/**
 * ai流程
 */
public class Flow implements Serializable {
	// ai流程引用的元数据id
	private long defId;
	// 流程编码
	private String number;
	// 流程名称
	private String name;
	private long id;
	/**
	 * start and end stay null until initNewFlow or the setters run, and most methods below read
	 * their ids without a null check.
	 */
	private Start start;
	/**
	 * Holds only the middle actions; start and end live in their own fields, so every search over
	 * all nodes checks those two first.
	 */
	private List<Action> actions = new ArrayList<>();
	private List<Transfer> transfers = new ArrayList<>();
	private End end;
	// 最大的节点id
	private int maxNodeId;
	//参数模式
	private String paramMode;

	public long getDefId() {
		return defId;
	}

	public void setDefId(long defId) {
		this.defId = defId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Start getStart() {
		return start;
	}

	public void setStart(Start start) {
		this.start = start;
	}

	public List<Action> getActions() {
		return actions;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	public List<Transfer> getTransfers() {
		return transfers;
	}

	public void setTransfers(List<Transfer> transfers) {
		this.transfers = transfers;
	}

	public End getEnd() {
		return end;
	}

	public void setEnd(End end) {
		this.end = end;
	}

	public int getMaxNodeId() {
		return maxNodeId;
	}

	public void setMaxNodeId(int maxNodeId) {
		this.maxNodeId = maxNodeId;
	}

	/**
	 * Linear scan that throws instead of returning null; isExistsTransfer turns that throw into
	 * false.
	 */
	public Transfer findTransferById(int id) {
		for (Transfer t : transfers) {
			if (t.getId() == id) {
				return t;
			}
		}

		throw new KDBizException(Errors.idNotExisted("连线",id));
	}
	
	/**
	 * Start and end are checked first because they are not in the actions list; the method never
	 * returns null.
	 */
	public Action findActionById(int id) {
		if (id == start.getId()) {
			return start;
		}
		if (id == end.getId()) {
			return end;
		}
		for (Action action : actions) {
			if (action.getId() == id) {
				return action;
			}
		}
		throw new KDBizException(Errors.idNotExisted("操作",id));
	}

	/**
	 * Trace on a fresh flow with maxNodeId 0: start gets 0, end gets 1, the joining transfer gets
	 * 2, and maxNodeId is left at 3. Ids are set before addOutTransfer and addInTransfer because
	 * those copy the node ids onto the transfer.
	 */
	public Flow initNewFlow() {
		start = new Start();
		start.setId(nextId());
		end = new End();
		end.setId(nextId());

		Transfer transfer = new Transfer();
		transfer.setId(nextId());
		transfers.add(transfer);

		start.addOutTransfer(transfer);
		end.addInTransfer(transfer);

		return this;
	}

	/**
	 * Post-increment returns the current value and then raises the counter, the same counter the
	 * maxNodeId++ calls elsewhere advance.
	 */
	public int nextId() {
		return maxNodeId++;
	}

	/**
	 * 找到节点的第一个流入连线
	 */
	public Transfer firstInTransfer(Node node) {
		// Returns null for a node with no in-transfers, but callers on the linear chain such as
		// upNode and deleteNode use the result directly, so they need a node that is on the chain.
		if (node.getTransferInList().isEmpty()) {
			return null;
		}
		int transferId = node.getTransferInList().get(0);
		return findTransferById(transferId);
	}

	/**
	 * 找到节点的第一个流出连线
	 */
	public Transfer firstOutTransfer(Node node) {
		if (node.getTransferOutList().isEmpty()) {
			return null;
		}
		int transferId = node.getTransferOutList().get(0);
		return findTransferById(transferId);
	}

	/**
	 * The transfer gets an id and joins the list but is linked to no node; the caller must call
	 * addOutTransfer and addInTransfer.
	 */
	public Transfer createTransfer() {
		Transfer t = new Transfer();
		t.setId(maxNodeId++);
		transfers.add(t);
		return t;
	}

	public MessageAction createMessageAction() {
		MessageAction action = new MessageAction();
		createAction(action);
		return action;
	}

	/**
	 * Gives the action a fresh id and registers it but connects no transfers; newBranchAction or
	 * the designer methods do the linking.
	 */
	public void createAction(Action action) {
		action.setId(maxNodeId++);
		actions.add(action);
	}

	/**
	 * 根据节点类型创建基类对操作，该方法可由具体节点方法内部调用
	 */
	private Action createAction(ProcessNodeType nodeType) {
		// The concrete class comes from the node type's class name and is built reflectively by
		// TypesContainer; the cast requires that class to be an Action.
		Action action = (Action) TypesContainer.createInstance(nodeType.getActionClassName());
		createAction(action);
		return action;
	}

	public JavaPluginAction appendJavaPluginAction() {
		JavaPluginAction action = new JavaPluginAction();
		// The id must be set before appendAction, since insertion copies it onto the transfers it
		// wires.
		action.setId(maxNodeId++);
		appendAction(action);
		return action;
	}

	public JavaPluginAction insertJavaPluginAction(Node beforeNode) {
		JavaPluginAction action = new JavaPluginAction();
		action.setId(maxNodeId++);
		insertNewAction(action, beforeNode);
		return action;
	}

	public LLMAction appendLLMAction() {
		LLMAction action = new LLMAction();
		action.setId(maxNodeId++);
		appendAction(action);
		return action;
	}

	public LLMAction insertLLMAction(Node beforeNode) {
		LLMAction action = new LLMAction();
		action.setId(maxNodeId++);
		insertNewAction(action, beforeNode);
		return action;
	}

	public MessageAction appendMessageAction() {
		MessageAction action = new MessageAction();
		action.setId(maxNodeId++);
		appendAction(action);
		return action;
	}

	public MessageAction insertMessageAction(Node beforeNode) {
		MessageAction action = new MessageAction();
		action.setId(maxNodeId++);
		insertNewAction(action, beforeNode);
		return action;
	}

	public void appendAction(Action action) {
		// The transfer currently feeding end is reused, so the new action lands directly before
		// end.
		if(end == null){
			throw new KDBizException(Errors.FLOW_NOT_INIT);
		}
		// 在最尾部追加一个节点
		Node beforeNode = end;
		Transfer transfer = firstInTransfer(beforeNode);
		insertNewAction(action, beforeNode, transfer);
	}

	public void insertNewAction(Action action, Node beforeNode) {
		if (beforeNode == null) {
			// A null beforeNode means "before end", the same as appending.
			beforeNode = end;
		}
		Transfer transfer = firstInTransfer(beforeNode);
		insertNewAction(action, beforeNode, transfer);
	}

	/**
	 * 在已有节点之前插入新节点
	 */
	public void insertNewAction(Action newNode, Node beforeNode, Transfer transfer) {

		// 将已有节点的虚拟1入连接线从beforNode身上剥离掉
		beforeNode.removeInTransfer(transfer);
		// 将虚拟入连接线挂到新节点上
		newNode.addInTransfer(transfer);
		// 创建一个新的虚拟从新节点流出的连接线上
		Transfer nextTransfer = new Transfer();
		// Trace: with A -(t5)-> end and insertion before end, t5 becomes A -> new node and this
		// new transfer, say t9, becomes new node -> end.
		nextTransfer.setId(nextId());
		transfers.add(nextTransfer);
		newNode.addOutTransfer(nextTransfer);

		// 将beforeNode的入连接线改为从新节点的流出连接线
		beforeNode.addInTransfer(nextTransfer);

		// Appended to the list tail, so the list order is not chain order; actionList rebuilds the
		// order from the transfers.
		actions.add(newNode);
	}

	/**
	 * 将参数所在节点前移动、
	 */
	public void upNode(int nodeId) {
		// Trace: start -t1-> A -t2-> B -t3-> end; upNode(B) finds t2 from A and swaps, giving
		// start -t1-> B -t2-> A -t3-> end.
		Node next = findActionById(nodeId);

		Transfer commonTransfer = firstInTransfer(next);
		// The node already sits directly after start, so there is nothing to swap with.
		if (commonTransfer.getFromNodeId() == start.getId()) {
			return;
		}

		Node first = findActionById(commonTransfer.getFromNodeId());
		switchNodes(first, next, commonTransfer);
	}

	public void downNode(int nodeId) {
		Node first = findActionById(nodeId);

		Transfer commonTransfer = firstOutTransfer(first);
		// The node already sits directly before end, so it stays put.
		if (commonTransfer.getToNodeId() == end.getId()) {
			return;
		}

		Node next = findActionById(commonTransfer.getToNodeId());
		switchNodes(first, next, commonTransfer);
	}

	/**
	 * first与next为上下级节点
	 */
	public void switchNodes(Node first, Node next, Transfer commonTransfer) {

		// Both outer transfers are read before any list is cleared, because clearing loses them.
		Transfer nextOutTransfer = firstOutTransfer(next);
		Transfer firstInTransfer = firstInTransfer(first);
		// 互换位置
		next.getTransferInList().clear();
		next.getTransferOutList().clear();
		next.addInTransfer(firstInTransfer);
		next.addOutTransfer(commonTransfer);

		first.getTransferInList().clear();
		first.getTransferOutList().clear();
		first.addInTransfer(commonTransfer);
		first.addOutTransfer(nextOutTransfer);

	}

	public boolean deleteNode(int nodeId) {
		// Start and end are never deleted; false also reports an empty actions list.
		if (nodeId == start.getId() || nodeId == end.getId()) {
			return false;
		}
		if (actions.isEmpty()) {
			return false;
		}

		Action action = findActionById(nodeId);
		if (action == null) {
			return false;
		}

		Transfer inTransfer = firstInTransfer(action);
		Transfer outTransfer = firstOutTransfer(action);

		// 被删除节点的next，可能是end
		Node next;

		if (outTransfer.getToNodeId() == end.getId()) {
			next = end;
		} else {
			next = findActionById(outTransfer.getToNodeId());
		}

		// 连接被删除节点的前后节点
		next.removeInTransfer(outTransfer);
		next.addInTransfer(inTransfer);

		// 操作列表中移除被删除对象
		for (int index = 0; index < actions.size(); index++) {
			if (actions.get(index).getId() == nodeId) {
				actions.remove(index);
				break;
			}
		}

		// 连接列表中移除被删除对象
		for (int index = 0; index < transfers.size(); index++) {
			if (transfers.get(index).getId() == outTransfer.getId()) {
				transfers.remove(index);
				break;
			}
		}

		return true;
	}

	/**
	 * Returns actions in chain order by walking first out-transfers from start until one points at
	 * end; e.g. start -> B -> A -> end gives [B, A].
	 */
	public List<Action> actionList() {
		if (actions.isEmpty()) {
			return Collections.emptyList();
		}
		// 节点排序
		List<Action> result = new ArrayList<>(actions.size());
		Action action;
		Transfer transfer = firstOutTransfer(start);
		while (end.getId() != transfer.getToNodeId()) {
			action = findActionById(transfer.getToNodeId());
			result.add(action);
			transfer = firstOutTransfer(action);
		}
		return result;
	}

	/**
	 * 根据流程的节点id查找流程的节点
	 *
	 */
	public Node findNodeById(int nodeId) {
		// Same lookup as findActionById, typed as Node; it throws for unknown ids rather than
		// returning null.
		if (nodeId == start.getId()) {
			return start;
		}
		if (nodeId == end.getId()) {
			return end;
		}
		return findActionById(nodeId);
	}

	public void newBranchAction(Action action, Node fromNode, Node endNode) {
		// Wires fromNode -> action -> endNode with two new transfers; the action must already
		// carry its id and is not added to actions here.
		Transfer fromTransfer = createTransfer();
		fromNode.addOutTransfer(fromTransfer);
		action.addInTransfer(fromTransfer);
		Transfer toTransfer = createTransfer();
		action.addOutTransfer(toTransfer);
		endNode.addInTransfer(toTransfer);
	}

	public List<Node> allUpNodes(int nodeId) {
		List<Node> nodes = new ArrayList<>();
		// Start has no predecessors, so the list stays empty.
		if (nodeId == start.getId()) {
			return nodes;
		}
		Node node = findNodeById(nodeId);
		allUpNodes(node, nodes);
		return nodes;
	}

	private void allUpNodes(Node node, List<Node> nodes) {
		// Depth-first over incoming transfers; the contains check skips a predecessor reached by
		// two paths, and recursion stops at start.
		for (int inTransferId : node.getTransferInList()) {
			Transfer transfer = findTransferById(inTransferId);
			int fromNodeId = transfer.getFromNodeId();
			Node upNode = findNodeById(fromNodeId);
			if (nodes.contains(upNode))
				continue;
			nodes.add(upNode);
			if (fromNodeId == start.getId()) {
				// 已经递归到开始节点，没必要再往上递归了
				continue;
			}
			allUpNodes(upNode, nodes);
		}
	}

	/**
	 * 遍历所有后继节点
	 */
	public List<Node> getAllChildNodes(int nodeId) {
		List<Node> nodes = new ArrayList<>();
		if (nodeId == end.getId()) {
			return nodes;
		}
		Node node = findNodeById(nodeId);
		allDownNodes(node, nodes);
		return nodes;
	}

	/**
	 * 遍历集合递归下级节点
	 */
	public void allDownNodes(Node node, List<Node> nodes) {
		// Depth-first over outgoing transfers; a node reached twice is added once and recursion
		// stops at the End node.
		List<Integer> transferOutList = node.getTransferOutList();
		for (int outTransferId : transferOutList) {
			Transfer transfer = findTransferById(outTransferId);
			Node downNode = findNodeById(transfer.getToNodeId());
			if (nodes.contains(downNode)) {
				continue;
			}

			nodes.add(downNode);

			if (downNode.getNodeType() == ProcessNodeType.End) {
				continue;
			}
			allDownNodes(downNode, nodes);
		}
	}

	/**
	 * 遍历所有子节点的连线
	 */
	public List<Transfer> getAllChildTransfers(int nodeId) {
		List<Transfer> transferList = new ArrayList<>();

		if (nodeId != end.getId()) {
			Node node = findNodeById(nodeId);
			allDownTransfers(node, transferList);
		}

		return transferList;
	}

	/**
	 * 遍历所有的子节点的连线
	 */
	private void allDownTransfers(Node node, List<Transfer> transfers) {
		List<Integer> transferOutList = node.getTransferOutList();
		for (int outTransferId : transferOutList) {
			Transfer transfer = findTransferById(outTransferId);

			// Skipping a transfer already collected keeps merging branches from being walked
			// again.
			if (transfers.contains(transfer)) {
				continue;
			}
			transfers.add(transfer);

			Node downNode = findNodeById(transfer.getToNodeId());
			if (downNode.getNodeType() == ProcessNodeType.End) {
				continue;
			}
			allDownTransfers(downNode, transfers);
		}
	}

	/**
	 * 设计器界面专用的删除连线方法
	 */
	public void deleteTransferInFlowDesignMode(int transferId) {
		// Unknown ids are ignored silently.
		if(!isExistsTransfer(transferId)){
			return;
		}
		Transfer transferToDelete = findTransferById(transferId);
		// From-node lookup comes first: removeOutTransfer resets only the from id, so the to id
		// read next is still intact.
		Node fromNode = findNodeById(transferToDelete.getFromNodeId());
		if (fromNode != null) {
			fromNode.removeOutTransfer(transferToDelete);
		}
		Node toNode = findNodeById(transferToDelete.getToNodeId());
		if (toNode != null) {
			toNode.removeInTransfer(transferToDelete);
		}
		// Also drops the transfer from the flow's own list, matched by id.
		transfers.removeIf(transfer -> transfer.getId() == transferToDelete.getId());
	}

	/**
	 * 设计器界面专用的批量删除连线方法
	 */
	public void deleteTransfersInFlowDesignMode(List<Integer> transferIds) {
		for(int transferId : transferIds){
			deleteTransferInFlowDesignMode(transferId);
		}
	}

	/**
	 * 设计器界面专用的删除节点方法，节点的流入、流出连线也要删除
	 */
	public void deleteNodeInFlowDesignMode(int nodeId) {
		if(!isExistsNode(nodeId)){
			return;
		}
		if (nodeId == start.getId() || nodeId == end.getId()) {
			return;
		}
		Node nodeToDelete = findNodeById(nodeId);
		// The id lists are copied because each deletion removes ids from the node's own lists
		// while the loop runs.
		List<Integer> listInTransferIds = new ArrayList<>(nodeToDelete.getTransferInList());
		for(int inTransferId : listInTransferIds){
			deleteTransferInFlowDesignMode(inTransferId);
		}

		List<Integer> listOutTransferIds = new ArrayList<>(nodeToDelete.getTransferOutList());
		for(int outTransferId : listOutTransferIds){
			deleteTransferInFlowDesignMode(outTransferId);
		}
		// Start and end were excluded above, so only the actions list is touched.
		actions.removeIf(action -> action.getId() == nodeToDelete.getId());
	}

	/**
	 * 设计器删除节点专用
	 */
	public void deleteNodesInFlowDesignMode(List<Integer> nodeIds) {
		for(int nodeId : nodeIds){
			deleteNodeInFlowDesignMode(nodeId);
		}
	}

	/**
	 * 设计器解析json增加的节点专用
	 */
	public void appendNewNodesInFlowDesignMode(List<Node> nodes) {
		for (int i = 0; i < nodes.size(); i++) {
			Node node = nodes.get(i);
			// createAction consumes a counter id and adds the action to the list, then the id is
			// overwritten with the parsed node's id.
			Action newAction = createAction(node.getNodeType());
			if (newAction != null) {
				newAction.setId(node.getId());
				// Sets maxNodeId to at least one past this node's id, e.g. node 7 gives at least 8.
				// The value never goes down.
				setMaxNodeId(Math.max(getMaxNodeId(), node.getId() + 1));
				newAction.setBlockNodeId(node.getBlockNodeId());
				newAction.setName(node.getName());
				newAction.setType(node.getType());
				newAction.setPostion(node.getPostion());
				// The lists are assigned, not copied, so the new action shares the list objects of
				// the parsed node.
				newAction.setTransferInList(node.getTransferInList());
				newAction.setTransferOutList(node.getTransferOutList());
			}
		}
	}

	/**
	 * 设计器解析json增加的连线专用
	 */
	public void appendNewTransfersInFlowDesignMode(List<Transfer> transfers) {
		for (int i = 0; i < transfers.size(); i++) {
			Transfer transfer = transfers.get(i);
			// As with nodes, a counter id is consumed and then replaced by the parsed id.
			Transfer newTransfer = createTransfer();
			newTransfer.setId(transfer.getId());
			setMaxNodeId(Math.max(getMaxNodeId(), transfer.getId() + 1));
			newTransfer.setFromNodeId(transfer.getFromNodeId());
			newTransfer.setToNodeId(transfer.getToNodeId());
			// Both end nodes must already exist, so nodes must be appended before transfers or
			// findNodeById throws.
			Node fromNode = findNodeById(newTransfer.getFromNodeId());
			fromNode.addOutTransfer(newTransfer);
			Node toNode = findNodeById(newTransfer.getToNodeId());
			toNode.addInTransfer(newTransfer);
		}
	}

	/** 寻找全部连接的前节点 **/
	public List<ProcessNode> allUpProcessNodes(int nodeId) {
		return allUpProcessNodes(nodeId, false);
	}

	/** 寻找全部连接的前节点 **/
	public List<ProcessNode> allUpProcessNodes(int nodeId, boolean includeSelfNode) {
		// Throws for an unknown id before any list is built.
		Node selfNode = this.findNodeById(nodeId);

		List<Node> nodeList = new ArrayList<>(8);

		if (includeSelfNode) {
			nodeList.add(selfNode);
		}
		nodeList.addAll(this.allUpNodes(nodeId));

		// count only sizes the result list; it does not limit the output.
		int count = (includeSelfNode) ? (nodeList.size() + 1) : nodeList.size();

		List<ProcessNode> processNodeList = new ArrayList<>(count);

		if (!includeSelfNode) {
			// 删除list中的当前节点
			nodeList.removeIf(item -> item.getId() == selfNode.getId());
		}

		for (Node node : nodeList) {
			ProcessNode pAction = ProcessNode.parse(node);
			processNodeList.add(pAction);
		}

		return processNodeList;
	}

	/** 寻找属于当前分支内部的节点 **/
	public List<ProcessNode> allBlockInnerProcessNodes(int blockNodeId) {
		// -1 is the "not inside any block" value Node uses by default.
		if (blockNodeId == -1) {
			return Collections.emptyList();
		}

		List<ProcessNode> processNodeList = new ArrayList<>(1);
		List<Action> actionList = this.getActions();
		// Only the actions list is scanned, so start and end never appear.
		actionList.forEach(action -> {
			if (action.getBlockNodeId() == blockNodeId) {
				processNodeList.add(ProcessNode.parse(action));
			}
		});

		return processNodeList;
	}

	public boolean isExistsNode(int nodeId) {
		boolean isExists = true;
		// Any exception from the lookup, including the not-found KDBizException, means false.
		try {
			Node node = findNodeById(nodeId);
			if (node == null) {
				isExists = false;
			}
		} catch (Exception ex) {
			isExists = false;
		}
		return isExists;
	}

	public boolean isExistsTransfer(int transferId) {
		boolean isExists = true;
		try {
			Transfer transfer = findTransferById(transferId);
			if (transfer == null) {
				isExists = false;
			}
		} catch (Exception ex) {
			isExists = false;
		}
		return isExists;
	}

	/**
	 * Returns -1 when no action has the id, which includes start and end since they are not in
	 * actions.
	 */
	public int getBlockNodeIdByActionId(int id) {
		for (Action action : this.actions) {
			if (action.getId() == id) {
				return action.getBlockNodeId();
			}
		}
		return -1;
	}

	public String getParamMode() {
		return paramMode;
	}

	public void setParamMode(String paramMode) {
		this.paramMode = paramMode;
	}

}
