/*
 * Registers each kind of workflow node with four things: a short numeric code, a localized display
 * name, the id of the form used to design the node, and the fully qualified name of an engine flow
 * class for that node. valueOf resolves a stored code back to its constant and fails with a
 * KDException rather than returning null. Codes are not contiguous or in declaration order: the
 * list runs 0 to 18, then 40, 34, 35, 36 and 33. Form ids and class names are not unique keys, so
 * a constant cannot be found by either.
 */
package kd.ai.gai.core.enuz;

import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.BillNLQueryAction;
import kd.ai.gai.core.engine.flow.BillOperateAction;
import kd.ai.gai.core.engine.flow.BillQueryAction;
import kd.ai.gai.core.engine.flow.BillSaveAction;
import kd.ai.gai.core.engine.flow.BreakLoopAction;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.StartLoopAction;
import kd.ai.gai.core.engine.flow.StartParallelAction;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.flow.VisionAction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.multilang.MultiLangEnumBridge;

public enum ProcessNodeType {
	/**
	 * Start, End and CusOption share the gai_process_operation form id, so a form id alone does
	 * not identify the node type.
	 */
	Start(0,new MultiLangEnumBridge("输入", "ProcessNodeType_0", "ai-gai-core"),	"gai_process_operation", Start.class.getName()),
	End(1,new MultiLangEnumBridge("输出", "ProcessNodeType_1", "ai-gai-core"),		"gai_process_operation", End.class.getName()),
	Llm(2,new MultiLangEnumBridge("大模型", "ProcessNodeType_2", "ai-gai-core"),"gai_process_prompt", LLMAction.class.getName()),
	/**
	 * PresetOption and CusOption both map to JavaPluginAction and differ only in code, label and
	 * designer form.
	 */
	PresetOption(3,new MultiLangEnumBridge("预置操作", "ProcessNodeType_3", "ai-gai-core"),"gai_process_sysoperation", JavaPluginAction.class.getName()),
	CusOption(4,new MultiLangEnumBridge("自定义操作", "ProcessNodeType_4", "ai-gai-core"),"gai_process_operation", JavaPluginAction.class.getName()),
	Message(5,new MultiLangEnumBridge("消息", "ProcessNodeType_5", "ai-gai-core"),"gai_process_message", MessageAction.class.getName()),
	Condition(6,new MultiLangEnumBridge("条件", "ProcessNodeType_6", "ai-gai-core"),"gai_process_transfer", Transfer.class.getName()),
	AskUser(7,new MultiLangEnumBridge("用户澄清", "ProcessNodeType_7", "ai-gai-core"),"gai_process_ask_user", AskUserAction.class.getName()),
	Repo(8,new MultiLangEnumBridge("知识库检索", "ProcessNodeType_8", "ai-gai-core"),"gai_process_repo", RepoAction.class.getName()),
	RepoReply(9,new MultiLangEnumBridge("回复", "ProcessNodeType_9", "ai-gai-core"),"gai_process_repo_reply", RepoReplyAction.class.getName()),
	Loop(10,new MultiLangEnumBridge("循环处理", "ProcessNodeType_10", "ai-gai-core"),"gai_process_loop", LoopAction.class.getName()),
	SetVariable(11,new MultiLangEnumBridge("设置变量", "ProcessNodeType_11", "ai-gai-core"),"gai_process_set_variable", SetVariableAction.class.getName()),
	BreakLoop(12,new MultiLangEnumBridge("终止循环", "ProcessNodeType_12", "ai-gai-core"),"gai_process_break_loop", BreakLoopAction.class.getName()),
	StartLoop( 13,new MultiLangEnumBridge("开始循环", "ProcessNodeType_13", "ai-gai-core"),"gai_process_start_loop",StartLoopAction.class.getName()),
	Code( 14,new MultiLangEnumBridge("代码", "ProcessNodeType_14", "ai-gai-core"),"gai_process_code",CodeAction.class.getName()),
	Parallel( 15,new MultiLangEnumBridge("并行", "ProcessNodeType_15", "ai-gai-core"),"gai_process_parallel",ParallelAction.class.getName()),
	StartParallel( 16,new MultiLangEnumBridge("开始并行", "ProcessNodeType_16", "ai-gai-core"),"gai_process_start_parallel",StartParallelAction.class.getName()),
	Tool( 17,new MultiLangEnumBridge("工具", "ProcessNodeType_17", "ai-gai-core"),"gai_process_tool",ToolAction.class.getName()),
	RecommendQuestion( 18,new MultiLangEnumBridge("问题推荐", "ProcessNodeType_18", "ai-gai-core"),"gai_process_recommend",RecommendAction.class.getName()),
	/**
	 * Vision takes code 40 while later constants use 33 to 36; the code is what identifies a node,
	 * not the ordinal.
	 */
	Vision( 40,new MultiLangEnumBridge("文件提取", "ProcessNodeType_19", "ai-gai-core"),"gai_process_vision", VisionAction.class.getName()),
	QueryEntity(34,new MultiLangEnumBridge("自然语言查单", "ProcessNodeType_19", "ai-gai-core"),"gai_process_query_entity",BillNLQueryAction.class.getName()),
	BILLSave(35,new MultiLangEnumBridge("对象保存", "ProcessNodeType_35", "ai-gai-core"),"gai_process_bill_save",BillSaveAction.class.getName()),
	BILLQUERY(36,new MultiLangEnumBridge("对象查询", "ProcessNodeType_36", "ai-gai-core"),"gai_process_bill_query",BillQueryAction.class.getName()),
	BillOperate(33,new MultiLangEnumBridge("对象操作", "ProcessNodeType_33", "ai-gai-core"),"gai_process_bill_operate",BillOperateAction.class.getName()),
	;
	
	private MultiLangEnumBridge name;
	/**
	 * Stored as a short; the constructor narrows each int code with a cast, which leaves every
	 * value listed here unchanged because all of them fit in a short.
	 */
	private short nCode;
	private String nodeDesignerFormId;
	private String actionClassName;
	
	ProcessNodeType(int _nCode,MultiLangEnumBridge name,String nodeDesignerFormId, String actionClassName) {
		this.nCode = (short)_nCode;
		this.name = name;
		this.nodeDesignerFormId = nodeDesignerFormId;
		this.actionClassName = actionClassName;
	}
	
	public String getNodeDesignerFormId() {
		return this.nodeDesignerFormId;
	}
	public String getName() {
		// Loads the label through the bridge on each call rather than caching a string.
		return this.name.loadKDString();
	}
	
	public short getValue() {
		return this.nCode;
	}
	
	/**
	 * Overloads the compiler-generated valueOf(String). This version scans values() comparing
	 * codes and throws a KDException with a formatted message when nothing matches, e.g.
	 * valueOf((short) 19) throws because no constant uses 19.
	 */
	public static ProcessNodeType valueOf(short value) {
		
		ProcessNodeType[] types = ProcessNodeType.values();
		
		for(ProcessNodeType item : types) {

			if(item.getValue() == value) {

				return item;
			}
		}

		throw new KDException(String.format(ResManager.loadKDString("无法把数值%d转换为ServiceNodeType枚举类型", "ProcessNodeType_7", "ai-gai-core",new Object[0]), value));
	}

	/**
	 * Narrows the int before lookup, so valueOf(34) yields QueryEntity, and input outside the
	 * short range wraps, e.g. 65576 becomes 40 and yields Vision.
	 */
	public static ProcessNodeType valueOf(int value) {

		return valueOf((short)value);
	}
	/**
	 * Returns a class name, not an instance; resolving it to a class is left to callers.
	 */
	public String getActionClassName() {
		return actionClassName;
	}
}
