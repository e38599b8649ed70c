/*
 * Runs an LLM prompt node of a flow. onApplicationInvoke builds an LLMActionMessage from the node
 * settings and the execution's input parameters. It wraps that in an LLMMessage with a callback
 * message and passes it to HandlerFactory. A custom prompt passes the stored prompt id, user input
 * and repository ids through as they are. Any other prompt type gets a Prompt built from the
 * template, with {{name}} placeholders filled and output variables taken from the output parameter
 * group. A non-OK result ends or fails the flow; an OK synchronous result is copied into the
 * callback and handed to PromptNodeCallbackImpl, so the flow continues in the same call.
 */
package kd.ai.gai.core.flow.biz.application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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
import kd.ai.gai.core.flow.biz.callback.PromptNodeCallbackImpl;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * The context, gaiFlow and action used below are not declared here; they are inherited through
 * AbstractNodeApplication.
 */
public class PromptNodeApplicationImpl extends AbstractNodeApplication<LLMAction> {

    private static final Log log = LogFactory.getLog(PromptNodeApplicationImpl.class);

    private static final int USER_HISTORY_COUNT = 200;

    public PromptNodeApplicationImpl(Context context, Flow gaiFlow, LLMAction node) {
        super(context, gaiFlow, node);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        // Taken before the message is built, so the duration passed to saveFlowNodeLog covers
        // message building and the handler call.
        long start = System.currentTimeMillis();
        // 调用大模型
        LLMActionMessage message = buildLLMActionMessage(e);
        getLog(e).logInput("message", message);
        // 用来接受返回的消息内容
        LLMActionCallbackMessage callbackMessage = new LLMActionCallbackMessage();
        // The callback starts as OK with output parsing on. The flow, node, page and session ids
        // let the reply be matched to this node and session.
        callbackMessage.setErrCode(Errors.OK.getCode());
        callbackMessage.setParseOutput(Boolean.TRUE);
        callbackMessage.setFlowId(message.getFlowId());
        callbackMessage.setNodeId(message.getNodeId());
        callbackMessage.setPageId(context.getAssistantPageId());
        callbackMessage.setChatSessionId(context.getChatSessionId());
        callbackMessage.setGlobalSessionId(context.getGlobalSessionId());
        callbackMessage.setMergeLastMessageCard(message.isMergeLastMessageCard());
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(callbackMessage);
        // A custom prompt sends only the stored prompt id, user input and repository ids. Every
        // other prompt type builds a Prompt object here from the template content.
        int promptType = action.getPromptType();
        // 自定义提示词
        if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
            llmMessage.setUserInput(message.getUserInput());
            llmMessage.setPromptId(message.getPromptId());
            llmMessage.setRepoIdList(message.getRepoIdList());
        } else {
            Prompt prompt = new Prompt();
            // 全局提示词ID
            prompt.setId(2002989110637102080L);
            // The node's llm value is looked up as a service number. A null or empty service map
            // aborts the node with a KDBizException (NO_AICC_SERVICE).
            String serviceNumber = message.getLlm();
            prompt.setServiceNumber(message.getLlm());
            Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
            if (service == null || service.isEmpty()) {
                throw new KDBizException(Errors.NO_AICC_SERVICE);
            }
            // The service's llm entry names the model. When that entry is empty, the service
            // number itself is parsed as the model number. A number that LLM.parse does not
            // recognise throws NO_LLM_4_AICC_SERVICE.
            String llmNumber = (String)service.get("llm");
            if (StringUtils.isEmpty(llmNumber)) {
                llmNumber = serviceNumber;
            }
            LLM llm = LLM.parse(llmNumber);
            if (llm == null) {
                throw new KDBizException(Errors.NO_LLM_4_AICC_SERVICE(llmNumber));
            }
            prompt.setLlm(llm);
            // Fixed settings: no remembered history turns, precision style, no references and no
            // chunk ids.
            prompt.setRemembercount(0);
            prompt.setLlmStyle(LlmStyle.PRECISION);
            prompt.setReference(false);
            prompt.setChunkIdList(null);
            // Both templates are filled from the same parameter map. A blank template, or a null
            // or empty map, leaves the text unchanged.
            String userPrompt = message.getPromptTemplateContent().getUserPrompt();
            String sysPrompt = message.getPromptTemplateContent().getSysPrompt();
            Map<String, String> paramMap = message.getParams();
            // 处理user 和sys中的变量
            String filledUserPrompt = fillVariable(userPrompt, paramMap);
            String filledSysPrompt = fillVariable(sysPrompt, paramMap);
            // The filled system template becomes the prompt text. The filled user template is sent
            // as the user input instead.
            prompt.setPrompt(filledSysPrompt);
            llmMessage.setUserInput(filledUserPrompt);

            // 设置提示词类型
            prompt.setPromptType(action.getPromptType());
            // 根据输出参数定义设置提示词输出变量
            List<ParamDefinition> outputParamDefList = action.getParamByGroup(action.getOutputParamGroup());
            // Each output parameter becomes one output variable: its name is the variable and its
            // description is the label.
            List<PromptOutVar> promptOutVarList = new ArrayList<>(outputParamDefList.size());
            for(ParamDefinition paramDef: outputParamDefList){
                PromptOutVar promptOutVar = new PromptOutVar();
                promptOutVar.setVar(paramDef.getName());
                promptOutVar.setName(paramDef.getDescription());
                // 字段为GPT_OUTPUT时,不需要把字段解析成JSON格式
                if(paramDef.getName().equalsIgnoreCase(OutPreVar.GPT_OUTPUT.getVar())){
                    promptOutVar.setJsonAnalysis(false);
                }else {
                    promptOutVar.setJsonAnalysis(true);
                }
                promptOutVarList.add(promptOutVar);
            }
            prompt.setPromptOutVarList(promptOutVarList);
            llmMessage.setPrompt(prompt);
        }
        // 处理模型参数
        llmMessage.setStream(message.isStream());
        // Both prompt types also attach the input parameter map, even though the template branch
        // has already substituted it.
        llmMessage.setParamMap(message.getParams());

        // buildLLMActionMessage sets sync to true only for nodes inside a parallel block;
        // otherwise the message keeps its default.
        llmMessage.setSync(message.isSync());
        Result result = HandlerFactory.runHandler(context, llmMessage);
        // The result is flagged as waiting for a callback exactly when the call was asynchronous.
        result.setCallback(!message.isSync());
        // Any non-OK code stops the node here. FAKE_OK ends the flow normally with the code's own
        // message, and every other code reports a flow error. On both paths no trace is saved and
        // no callback runs.
        if(result.getErrorCode().equals(Errors.OK) == false){
            log.info("flow error result {}", JsonUtil.toJson(result));
            // FAKE_OK 时正常结束流程
           if(result.getErrorCode().equals(Errors.FAKE_OK)){
                flowEnd(context, gaiFlow.getId(), result.getErrorCode(), result.getErrorCode().getMessage());
                return ;
            }
            flowError(context, gaiFlow.getId(), result.getErrorCode());
            return;
        }
        // The end time is taken only on success, so failed calls never reach saveFlowNodeLog.
        long end = System.currentTimeMillis();

        // The node is looked up by the action id so that the trace gets the flow's Node object.
        Node node = gaiFlow.findNodeById(action.getId());
        TraceUtil.saveFlowNodeLog(result, context, gaiFlow, node, message, action, start, end, result.getData());
        // 同步回调需要把对象进行转移
        if(message.isSync()){
            // In sync mode the taskId is read from the result's data map. The asynchronous branch
            // uses result.getTaskId() instead.
            getLog(e).logMetaData("taskId", result.getData().get("taskId"));
            syncCallback(result, callbackMessage);
            // 同步调用时直接执行回调，继续后续流程
            PromptNodeCallbackImpl promptNodeCallback = new PromptNodeCallbackImpl(context, gaiFlow, action);
            // inject receives the same Execution, so the callback continues the flow within this
            // invocation.
            promptNodeCallback.inject(e, callbackMessage);
        }else{
            getLog(e).logMetaData("taskId", result.getTaskId());
        }
    }

    /**
     * Copies a synchronous handler result into a callback message. llmValue fills both llmValue
     * and allMsg, and taskId is copied. jsonValue is parsed into a Map, and citationInfos and
     * searchInfos are parsed as JSON arrays. Each JSON key is parsed only when it is non-empty, so
     * absent keys leave those fields unset.
     */
    public static void syncCallback(Result result, LLMParsedMessage callbackMessage){
        Map<String, String> data = result.getData();
        callbackMessage.setLlmValue(data.get("llmValue"));
        callbackMessage.setAllMsg(data.get("llmValue"));
        callbackMessage.setTaskId(data.get("taskId"));
        if(StringUtils.isNotEmpty(data.get("jsonValue"))){
            callbackMessage.setJsonValue((Map)SerializationUtils.fromJsonString(data.get("jsonValue"), Map.class));
        }
        if(StringUtils.isNotEmpty(data.get("citationInfos"))){
            List<?> citationInfos = SerializationUtils.fromJsonStringToList(data.get("citationInfos"), KnowledgeCitationData.class);
            callbackMessage.setCitationInfos((List<KnowledgeCitationData>) citationInfos);
        }
        if(StringUtils.isNotEmpty(data.get("searchInfos"))){
            List<?> searchInfos = SerializationUtils.fromJsonStringToList(data.get("searchInfos"), LLMSearchInfo.class);
            callbackMessage.setSearchInfos((List<LLMSearchInfo>) searchInfos);
        }
        // These flags mark the reply as complete, non-streamed output.
        callbackMessage.setStream(false);
        callbackMessage.setEnd(true);

    }

    /**
     * Sends a FlowErrorMessage with the code and a message text through HandlerFactory and returns
     * its result. In this file it is used only for FAKE_OK.
     */
    public static Result flowEnd(Context context, long flowId, ErrorCode errorCode, String msg) {
        FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
        flowErrorMessage.setFlowId(flowId);
        flowErrorMessage.setErrorCode(errorCode);
        flowErrorMessage.setMsg(msg);
        log.info("flow end {}", JsonUtil.toJson( flowErrorMessage));
        return HandlerFactory.runHandler(context, flowErrorMessage);
    }

    /**
     * Works like flowEnd but sets no message text, so only the error code describes the failure.
     */
    public static Result flowError(Context context, long flowId, ErrorCode errorCode) {
        FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
        flowErrorMessage.setFlowId(flowId);
        flowErrorMessage.setErrorCode(errorCode);
        log.info("flow error {}", JsonUtil.toJson( flowErrorMessage));
        return HandlerFactory.runHandler(context, flowErrorMessage);
    }

    /**
     * Copies the chat session, flow and node ids plus the stream and card-merge flags. It then
     * adds either the stored prompt id, user input, repository ids and parameters, or the service
     * number, template content and parameters. In both branches toStringMap converts the input
     * parameters to strings.
     */
    public LLMActionMessage buildLLMActionMessage(Execution e){
        LLMActionMessage message = new LLMActionMessage();

        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(gaiFlow.getId());
        message.setNodeId(action.getId());
        message.setStream(action.isStream());
        message.setMergeLastMessageCard(action.isMergeLastMessageCard());
        // 获取提示词
        int promptType = action.getPromptType();
        if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
            message.setPromptId(action.getLlmPromptId());
            message.setUserInput(getUserInput(e));
            message.setRepoIdList(getRepoIdList(e));
            message.setParams(toStringMap(getInputParamMap(e)));
        }else{
            message.setLlm(action.getLlm());
            message.setPromptTemplateContent(action.getPromptTemplateContent());
            Map<String, String> variableMap = toStringMap(getInputParamMap(e));
            message.setParams(variableMap);
        }
        // 并行块内的节点同步执行
        if(action.isBlockInnerNode() && gaiFlow.findNodeById(action.getBlockNodeId()).isParallelBlockNode()) {
            message.setSync(true);
        }

        return message;
    }

    /**
     * Reads the repoMapper input parameter as a comma-separated id list and trims each part; for
     * example "12, 34" gives [12, 34]. A missing definition, a null value or an empty string gives
     * an immutable empty list. A part that is not a number throws NumberFormatException.
     */
    private List<Long> getRepoIdList(Execution e) {
        Optional<ParamDefinition> repoParamDef = action.getParamByName(action.getInputParamGroup(), "repoMapper");
        if(repoParamDef.isPresent()){
            Object repoIds = getParamManager().getParamValue(e, action, repoParamDef.get());
            if(repoIds!= null && StringUtils.isNotEmpty(repoIds.toString())){
                String[] idArray = repoIds.toString().split(",");
                List<Long> repoIdList = new ArrayList<>(idArray.length);
                for(String idStr: idArray){
                    repoIdList.add(Long.valueOf(Long.parseLong(idStr.trim())));
                }
                return repoIdList;
            }
        }
        return Collections.emptyList();

    }

    /**
     * The mapper is looked up in the group named DEFAULT_GROUP, not in the input group that
     * getRepoIdList uses. A null value from either source becomes "", so callers never receive
     * null.
     */
    @Override
    protected String getUserInput(Execution e) {
        Optional<ParamDefinition> userInputParam = action.getParamByName("DEFAULT_GROUP", "userInputMapper");
        // 如果有用户输入配置读取输入配置，否则调用父类获取用户输入
        Object userInputValue = "";
        if(userInputParam.isPresent()) {
            userInputValue = getParamManager().getParamValue(e, action, userInputParam.get());
        }else{
            userInputValue = super.getUserInput(e);
        }
        return userInputValue == null ? "" : userInputValue.toString();
    }

    /**
     * Replaces every occurrence of each {{key}} with its value, one map entry at a time. For
     * example "Hi {{name}}" with name=Bob gives "Hi Bob". Placeholders with no entry, or whose
     * value is null, stay as written. Entries run in map iteration order, so a value containing
     * another {{key}} may be replaced again by a later entry.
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
