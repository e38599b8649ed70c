package kd.ai.gai.core.enuz;

/**
 * Each constant's string form is exactly its lowercase name, so renaming a constant changes that
 * string everywhere it is printed or matched by name.
 */
public enum ResultActionType {
	initial,
	processList,think_chat,chat,//智能体运行状态
	openWorkFlow,//打开工作流
	multiMsg,//多队列消息
	error,
	fakeOk,//直接给返回,不需要有开始,后续流程了
	ok,//success
	streamStart,//开始流生成
	streamDone,//流生成结束
	stopStream, // 停止流生成
	confirmCard,//确认信息
	forward,//传递的消息不算到上下文中
	injectInfo,//注入上下文信息
	getChatInfo,//获取当前用户聊天信息
	waiting,//等待状态
	waitingDone,
	chatBottom,
	endOutput,
	changeConfig,
	selectProcess,
	userAgree,//用户已经同意此次操作
	saveFileResult,//保存文件
	newChat,//需要在前端展示新对话，新对话高亮
	getChatInfoList,//获取当前用户聊天列表信息
	getChatItemList,//获取流程中的几个节点的历史消息
	userChat,
	runStepChat,// 根据runstep检索对话
	initAgentPlayground,// 初始化智能体游乐场，获取智能体列表，是否为免登录智能体
	getAgentList,// 获取智能体列表
	renameChat,// 重命名会话
	deleteChat,// 删除会话
	saveMsgFeedback, // 保存消息反馈
	queryTraceLogs,// 查询会话的TraceLogs
	agentEdit, // Agent编辑时打开跟随聊天窗口
	identifySkill,// 识别智能体变量
	preSaveSkillList,// 智能体暂存技能
	recommendQuestion, // 消息推荐问题流
	historyInit, // 历史聊天初始化
	openAudio,// 音频使能
	vision,
}
