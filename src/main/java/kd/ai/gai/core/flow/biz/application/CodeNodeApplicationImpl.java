/*
 * Runs a code node. buildCodeMessage collects the chat session id and the node's input values.
 * onApplicationInvoke substitutes those values into the code text and then either builds and runs
 * a kscript or compiles and evaluates a GaiScript, in both cases with the engine's script context
 * plus "$input". The result is turned into a string, and setOutput stores it as "output" and, when
 * JSON parsing is enabled, also stores each top-level key of the parsed object. Every failure is
 * thrown with the action name attached.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.CodeMessage;
import kd.ai.gai.core.flow.script.GaiScript;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.KScriptUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.script.Script;
import kd.ai.gai.flow.script.Util;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 代码节点实现类
 */
public class CodeNodeApplicationImpl extends AbstractNodeApplication<CodeAction> {

	/**
	 * The language value that selects the KScriptUtils path. Any other language, including null,
	 * goes through GaiScript.
	 */
	private final static String K_SCRIPT = "kscript";
	private static final Log log = LogFactory.getLog(CodeNodeApplicationImpl.class);

	public CodeNodeApplicationImpl(Context context, Flow gaiFlow, CodeAction action) {
		super(context, gaiFlow, action);
	}

	@Override
	protected void onApplicationInvoke(Execution e) {
		// 构建 CodeMessage 对象
		CodeMessage message = buildCodeMessage(context, gaiFlow, action,e);
		getLog(e).logInput("message", message);
		Map<String, Object> scriptCtx = new HashMap<>(10);
		String code = message.getCode();
		Map<String, Object> inParams = message.getInParams();
		if (inParams != null) {
			for (Map.Entry<String, Object> entry : inParams.entrySet()) {
				String name = entry.getKey();
				// Null inputs are substituted as the empty string and all other values through
				// toString.
				String value = entry.getValue() == null ? "" : entry.getValue().toString();
				code = FlowUtils.fillCode(code, name, value);
			}
		}
		// The engine's shared context is copied first and "$input" is put after it, so the node's
		// inputs replace any engine entry with that key.
		scriptCtx.putAll(Constant.ENGINE.scriptCtx);
		scriptCtx.put("$input", message.getInParams());
		Object result = "";
		if (K_SCRIPT.equals(action.getLanguage())) {
			try {
				// This branch passes message.getCode(), the text before substitution, so here
				// inputs are reached through "$input".
				String script = KScriptUtils.generateScript(action, message.getCode());
				result = KScriptUtils.execScript(script, scriptCtx);
				log.info("code eval result: {}", result);
			} catch (Exception ex) {
				String msg = Util.formatException(ex);
				log.error("代码执行异常:{}" + msg, ex);
				throw new KDException(Errors.codeExecuteError(action.getName(), ex.getMessage()));
			}
		} else {
			Script compiledScript = null;
			try {
				// Compiling and evaluating are wrapped separately so that errors are reported as
				// either a compile error or an execute error.
				compiledScript = GaiScript.compile(code, scriptCtx);
			} catch (Exception ex) {
				log.error("代码编译错误:{}" + ex.getMessage(), ex);
				throw new KDBizException(Errors.codeCompileError(action.getName(), ex.getMessage()));
			}
			try {
				result = compiledScript.eval(scriptCtx);
				log.info("code eval result: {}", result);
			} catch (Exception ex) {
				String msg = Util.formatException(ex);
				log.error("代码执行异常:{}" + msg, ex);
				throw new KDBizException(Errors.codeExecuteError(action.getName(), ex.getMessage()));
			}
		}

		String resultStr = StrUtils.getEvalResult(result);
		setOutput(e, message, resultStr);
		// The name is replaced with the node title only after a successful run, so the errors
		// thrown above carry the earlier name.
		action.setName(e.getDefine().getTitle());
	}

	private void setOutput(Execution e, CodeMessage codeMessage, String resultStr) {
		Map<String, Object> outputDataMap = new HashMap<>(1);
		// "output" always holds the raw string. Parsed keys are added after it, so a JSON key
		// named "output" replaces it. For example, {"a":1} yields output="{\"a\":1}" and a=1.
		outputDataMap.put("output", resultStr);
		if (codeMessage.isEnableParseJson()) {
			// With parsing enabled, an empty result or text that is not a JSON object stops the
			// node with a parse error instead of setting outputs.
			if (StringUtils.isEmpty(resultStr)) {
				log.error("执行结果为空");
				throw new KDBizException(Errors.codeResultParseError(action.getName(), "代码执行结果为空。"));
			}
			JSONObject resultJo;
			try {
				resultJo = JSONObject.parseObject(resultStr);
			} catch (Exception ex) {
				log.error("执行结果转JSON异常:{}" + ex.getMessage(), ex);
				throw new KDBizException(Errors.codeResultParseError(action.getName(), String.format(
						"代码执行结果：%s。不是有效JSONObject。", resultStr)));
			}
			Set<String> keys = resultJo.keySet();
			// 设置到 output：outputParamGroup
			keys.forEach(key -> outputDataMap.put(key, resultJo.get(key)));
		}
		// 设置输出参数
		setOutputParams(e, outputDataMap);
	}

	/**
	 * 构建 code 消息
	 *
	 * @param context  上下文
	 * @param flow     流程实例
	 * @param codeAction 代码动作
	 * @return 代码消息
	 */
	public CodeMessage buildCodeMessage(Context context, Flow flow, CodeAction codeAction,Execution e) {
		AtomicReference<String> code = new AtomicReference<>(codeAction.getCode());
		// 设置消息的基本信息
		CodeMessage message = new CodeMessage();
		message.setChatSessionId(context.getChatSessionId());
		message.setFlowId(flow.getId());
		message.setNodeId(codeAction.getId());
		message.setEnableParseJson(codeAction.isEnableParseJson());
		message.setLanguage(codeAction.getLanguage());
		// A LinkedHashMap keeps chatSessionId first and the inputs after it in order. An input
		// named chatSessionId replaces its value but keeps the first position.
		Map<String, Object> inParams = new LinkedHashMap<>();
		inParams.put("chatSessionId", context.getChatSessionId());
		Map<String, Object> inputParamMap = getInputParamMap(e);
		if (inputParamMap != null && !inputParamMap.isEmpty()) {
			inParams.putAll(inputParamMap);
		}
		message.setInParams(inParams);
		message.setCode(code.get());
		return message;
	}
}
