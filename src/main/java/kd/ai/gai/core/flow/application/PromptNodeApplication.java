/*
 * Runs one prompt node of a workflow. invoke first builds an LLMActionMessage from the node's
 * LLMAction and the execution's variables. It then turns that into an LLMMessage and hands it to
 * HandlerFactory: custom-prompt nodes pass a prompt id, user input and repository ids, and other
 * nodes get a Prompt built here from a filled template and a model resolved through AiccService. A
 * non-OK result ends or fails the flow through a FlowErrorMessage; otherwise a trace is saved and,
 * for synchronous calls, the returned data is copied into the callback message and injected by
 * PromptNodeCallback into the runtime's last execution. The context, flow and action fields set at
 * construction are shared by every method here.
 */
package kd.ai.gai.core.flow.application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.LLMActionMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.enuz.PromptTemplateType;
import kd.ai.gai.core.flow.callback.PromptNodeCallback;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 提示词节点
 *
 */
public class PromptNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {
	private static final Log log=LogFactory.getLog(PromptNodeApplication.class);

	/**
	 * 用户历史记录数量
	 */
	private static final int USER_HISTORY_COUNT = 200;

	private Context context;
	private Flow gaiFlow;
	private LLMAction action;

	/**
	 * Branch index passed to every variable lookup; it is -1 when built with the three-argument
	 * constructor.
	 */
	private int parallelIndex;

	public PromptNodeApplication(Context context, Flow gaiFlow, LLMAction action) {
		this.context = context;
		this.gaiFlow = gaiFlow;
		this.action = action;

		this.parallelIndex = -1;
	}

	/**
	 * Same as the other constructor, but records the given branch index for variable lookups.
	 */
	public PromptNodeApplication(Context context, Flow gaiFlow, LLMAction action, int parallelIndex) {
		this.context = context;
		this.gaiFlow = gaiFlow;
		this.action = action;

		this.parallelIndex = parallelIndex;
	}

	@Override
	public void onAttachBreakpoint() {

	}

	@Override
	public void onDetachBreakpoint() {

	}

	/**
	 * Nothing is prepared at compile time; all work happens in invoke.
	 */
	@Override
	public void compile(VariableScope scope) {

	}

	@Override
	public void invoke(Execution e) {
		// Taken before environment setup, so the saved trace spans message building and the LLM
		// call.
		long start = System.currentTimeMillis();

		// 初始化工作流执行环境
		initExecEnv(context, action, gaiFlow, e);

		// 组装LLMActionMessage
		LLMActionMessage message = buildLLMActionMessage(context, gaiFlow, action, e, parallelIndex);

		// 组装callbackMessage
		LLMActionCallbackMessage callbackMessage = new LLMActionCallbackMessage();
		// The callback starts with an OK code and parseOutput on, and carries the flow, node, page
		// and session ids that tie the LLM result to this node and chat.
		callbackMessage.setErrCode(Errors.OK.getCode());
		callbackMessage.setParseOutput(true);
		callbackMessage.setFlowId(message.getFlowId());
		callbackMessage.setNodeId(message.getNodeId());
		callbackMessage.setPageId(context.getAssistantPageId());
		callbackMessage.setChatSessionId(context.getChatSessionId());
		callbackMessage.setGlobalSessionId(context.getGlobalSessionId());
		callbackMessage.setMergeLastMessageCard(message.isMergeLastMessageCard());

		FlowRuntime runtime = e.getRuntime();
		// The runtime is stored in the callback as a map snapshot taken at this point.
		Map<String, Object> runtimeDoc = runtime.toJson();
		callbackMessage.setRuntimeDoc(runtimeDoc);

		LLMMessage llmMessage = new LLMMessage();
		llmMessage.setCallbackMessage(callbackMessage);
		int promptType = action.getPromptType();
		// Custom prompts go by stored prompt id, so the handler gets only raw user input, the id
		// and repository ids, with no Prompt object.
		if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
			llmMessage.setUserInput(message.getUserInput());
			llmMessage.setPromptId(message.getPromptId());
			llmMessage.setRepoIdList(message.getRepoIdList());
		} else {
			//调用aicc服务将serviceNumber转llmNumber
			Prompt prompt = new Prompt();
			// Template prompts are built on the fly under a fixed prompt id, with the node's llm
			// value kept as the service number.
			prompt.setId(2002989110637102080L);
			String serviceNumber = message.getLlm();
			prompt.setServiceNumber(message.getLlm());
			Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
			// A missing or empty service record stops the node with NO_AICC_SERVICE before any LLM
			// call.
			if (service == null || service.isEmpty()) {
				throw new KDBizException(Errors.NO_AICC_SERVICE);
			}
			String llmNumber = (String) service.get("llm");
			// With no llm entry in the service record, the service number itself is parsed as the
			// LLM number; if that parse fails too, NO_LLM_4_AICC_SERVICE is thrown.
			if (StringUtils.isEmpty(llmNumber)) {
				llmNumber = serviceNumber;
			}
			LLM llm = LLM.parse(llmNumber);
			if (llm == null) {
				throw new KDBizException(Errors.NO_LLM_4_AICC_SERVICE(llmNumber));
			}

			prompt.setLlm(llm);
			// These settings fix the history count at zero, use the precision style and turn
			// references off for template prompts.
			prompt.setRemembercount(0);
			prompt.setLlmStyle(LlmStyle.PRECISION);
			prompt.setReference(Boolean.FALSE);
			prompt.setChunkIdList(null);

			String userPrompt = message.getPromptTemplateContent().getUserPrompt();
			String sysPrompt = message.getPromptTemplateContent().getSysPrompt();
			Map<String, String> paramMap = message.getParams();
			// Both prompts are filled from the same parameter map; the filled system prompt
			// becomes the Prompt text and the filled user prompt the user input.
			String filledUserPrompt = fillVariable(userPrompt, paramMap);
			String filledSysPrompt = fillVariable(sysPrompt, paramMap);
			prompt.setPrompt(filledSysPrompt);
			llmMessage.setUserInput(filledUserPrompt);
			prompt.setPromptType(action.getPromptType());
			// Each output variable maps name to var, desc to display name, and keeps its type.
			List<Var> outputVarList = action.getPromptTemplateContent().getOutputVarList();
			List<PromptOutVar> promptOutVarList = new ArrayList<>(outputVarList.size());
			for (Var var : outputVarList) {
				PromptOutVar promptOutVar = new PromptOutVar();
				promptOutVar.setVar(var.getName());
				promptOutVar.setName(var.getDesc());
				promptOutVar.setType(var.getType());
				// Only the GPT_OUTPUT variable, matched ignoring case, is kept as raw text; every
				// other output is marked for JSON parsing, so outputs gpt_output and score give
				// false and true.
				if (var.getName().equalsIgnoreCase(OutPreVar.GPT_OUTPUT.getVar())) {
					promptOutVar.setJsonAnalysis(false);
				} else {
					promptOutVar.setJsonAnalysis(true);
				}
				promptOutVarList.add(promptOutVar);
			}
			prompt.setPromptOutVarList(promptOutVarList);
			llmMessage.setPrompt(prompt);
		}
		// Stream, parameters and sync flag are set the same way for both prompt kinds.
		llmMessage.setStream(message.isStream());
		llmMessage.setParamMap(message.getParams());
		llmMessage.setSync(message.isSync());
		Result result = HandlerFactory.runHandler(context, llmMessage);
		// Async calls are flagged as callbacks, since their answer arrives later instead of in
		// this result.
		result.setCallback(!message.isSync());

		// FAKE_OK ends the flow with that code's message, and any other non-OK code fails it;
		// either way no trace is saved and no callback is injected.
		if (!result.getErrorCode().equals(Errors.OK)) {
			log.info("flow error result {}", JsonUtil.toJson(result));
			if (result.getErrorCode().equals(Errors.FAKE_OK)) {
				flowEnd(context, gaiFlow.getId(), result.getErrorCode(), result.getErrorCode().getMessage());
			} else {
				flowError(context, gaiFlow.getId(), result.getErrorCode());
			}
			return;
		}
		long end = System.currentTimeMillis();
		Node node = gaiFlow.findNodeById(action.getId());
		TraceUtil.saveFlowNodeLog(result, context, gaiFlow, node, message, action, start, end, result.getData());
		// A synchronous call already holds the LLM output in result data, so the callback is
		// filled and injected into the last execution right here.
		if (message.isSync()) {
			syncCallback(result, callbackMessage);
			PromptNodeCallback promptNodeCallback = new PromptNodeCallback();
			promptNodeCallback.inject(runtime.getLastExecution(), callbackMessage);
		}
	}

	/**
	 * Copies the handler's string data into the callback, using llmValue for both the value and
	 * the full message. jsonValue, citationInfos and searchInfos are deserialized only when
	 * non-empty, so absent keys leave those fields untouched. It finally marks the message as
	 * non-streaming and final.
	 */
	public static void syncCallback(Result result, LLMParsedMessage callbackMessage) {
		Map<String, String> data = result.getData();
		callbackMessage.setLlmValue(data.get("llmValue"));
		callbackMessage.setAllMsg(data.get("llmValue"));
		callbackMessage.setTaskId(data.get("taskId"));
		if (StringUtils.isNotEmpty(data.get("jsonValue"))) {
			callbackMessage.setJsonValue(SerializationUtils.fromJsonString(data.get("jsonValue"), Map.class));
		}
		if (StringUtils.isNotEmpty(data.get("citationInfos"))) {
			List<KnowledgeCitationData> citationInfos = SerializationUtils.fromJsonStringToList(data.get("citationInfos"), KnowledgeCitationData.class);
			callbackMessage.setCitationInfos(citationInfos);
		}
		if (StringUtils.isNotEmpty(data.get("searchInfos"))) {
			List<LLMSearchInfo> searchInfos = SerializationUtils.fromJsonStringToList(data.get("searchInfos"), LLMSearchInfo.class);
			callbackMessage.setSearchInfos(searchInfos);
		}
		callbackMessage.setStream(false);
		callbackMessage.setEnd(true);
	}

	/**
	 * Sends a FlowErrorMessage that carries both the code and a message text and returns the
	 * handler's result, which invoke ignores.
	 */
	public static Result flowEnd(Context context, long flowId, ErrorCode errorCode, String msg) {
		FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
		flowErrorMessage.setFlowId(flowId);
		flowErrorMessage.setErrorCode(errorCode);
		flowErrorMessage.setMsg(msg);
		log.info("flow end {}", JsonUtil.toJson(flowErrorMessage));
		return HandlerFactory.runHandler(context, flowErrorMessage);
	}

	/**
	 * Like flowEnd but without message text, used for real failures.
	 */
	public static Result flowError(Context context, long flowId, ErrorCode errorCode) {
		FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
		flowErrorMessage.setFlowId(flowId);
		flowErrorMessage.setErrorCode(errorCode);
		log.info("flow error {}", JsonUtil.toJson(flowErrorMessage));
		return HandlerFactory.runHandler(context, flowErrorMessage);
	}

	/**
	 * Copies session, flow, node, stream and card-merge settings from the action, then fills the
	 * prompt-kind specific fields. Parameters come from FlowUtils.buildInputData for both kinds.
	 */
	public LLMActionMessage buildLLMActionMessage(Context context, Flow flow, LLMAction llmAction, Execution e, int parallelIndex) {
		LLMActionMessage message = new LLMActionMessage();
		message.setChatSessionId(context.getChatSessionId());
		message.setFlowId(flow.getId());
		message.setNodeId(llmAction.getId());
		message.setStream(llmAction.isStream());
		message.setMergeLastMessageCard(llmAction.isMergeLastMessageCard());

		int promptType = llmAction.getPromptType();
		if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
			message.setPromptId(llmAction.getLlmPromptId());
			// User input is resolved through the mapper or the system input variable; see
			// getUserInput.
			message.setUserInput(getUserInput(llmAction, e, parallelIndex));

			//获取知识库的ID
			VarMapper repoMapper = llmAction.getRepoMapper();
			if (repoMapper != null) {
				String propertyName = FlowUtils.getPropertyName(repoMapper.getOutNodeId(), repoMapper.getOutVarName());
				String repoIDStr = FlowUtils.getVarValue(context, propertyName, e, parallelIndex);
				if (StringUtils.isNotEmpty(repoIDStr)) {
					// The mapped value is a comma-separated id list; each piece is trimmed and
					// parsed, so "12, 34" yields [12, 34], while an empty or non-numeric piece
					// throws NumberFormatException.
					String[] idArray = repoIDStr.split(",");
					List<Long> repoIdList = new ArrayList<>(idArray.length);
					for (String idStr : idArray) {
						repoIdList.add(Long.parseLong(idStr.trim()));
					}
					message.setRepoIdList(repoIdList);
				}
			}
			message.setParams(FlowUtils.buildInputData(context, llmAction, e, parallelIndex));
		} else {
			// Template prompts carry the service number and template content, which invoke
			// resolves and fills.
			message.setLlm(llmAction.getLlm());
			message.setPromptTemplateContent(llmAction.getPromptTemplateContent());
			Map<String, String> varMap = FlowUtils.buildInputData(context, llmAction, e, parallelIndex);
			message.setParams(varMap);
		}

		// Only nodes inside a parallel block are forced synchronous; otherwise the message keeps
		// its default sync setting.
		if (llmAction.isBlockInnerNode() && gaiFlow.findNodeById(llmAction.getBlockNodeId()).isParallelBlockNode()) {
			//并行块中的节点同步执行
			message.setSync(true);
		}
		return message;
	}

	/**
	 * Without a user input mapper, reads the system.user_input property of node 0 from execution
	 * memory. With one, reads the mapped node variable for this branch. Null or empty results
	 * become "", so callers never see null.
	 */
	protected String getUserInput(LLMAction llmAction, Execution e, int parallelIndex) {
		Map<String, Object> inputMap = FlowUtils.getMemoryProperties(e);
		String userInput;

		if (llmAction.getUserInputMapper() == null) {
			Object obj = inputMap.get(FlowUtils.getPropertyName(0, "system.user_input"));
			userInput = obj != null ? obj.toString() : "";
		} else {
			VarMapper userInputMapper = llmAction.getUserInputMapper();
			String outVarName = FlowUtils.getPropertyName(userInputMapper.getOutNodeId(), userInputMapper.getOutVarName());
			userInput = FlowUtils.getVarValue(context, outVarName, e, parallelIndex);
		}
		if (StringUtils.isEmpty(userInput)) {
			userInput = "";
		}
		return userInput;
	}

	/**
	 * Replaces each {{key}} in the template with its value, one map entry at a time. For example,
	 * "Hi {{name}}" with name=Ann gives "Hi Ann". Placeholders without a key stay as written, and
	 * a null value leaves its placeholder unchanged under commons-lang3 replace. A blank template
	 * or an empty or null map returns the template as passed.
	 */
	public String fillVariable(String template, Map<String, String> variableMap) {
		if (org.apache.commons.lang3.StringUtils.isBlank(template) || variableMap == null || variableMap.isEmpty()) {
			return template;
		}

		for (Map.Entry<String, String> entry : variableMap.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			template = org.apache.commons.lang3.StringUtils.replace(template, "{{" + key + "}}", value);
		}

		return template;
	}

}
