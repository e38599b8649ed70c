/*
 * Runs the start node of a flow by reading the StartFlowMessage JSON stored under
 * "startFlowMessage" in the execution and using it to fill the start node's non-constant output
 * parameters. Each parameter is filled from a system source such as the session, history, client
 * type, files or current date, or from the caller's in-params. After that, a waiting message for
 * the flow is pushed.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.FlowFile;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.Attachment;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.engine.sys.action.ChatHistoryMessageAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.execution.IParamManager;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;

/**
 * 开始节点处理
 *
 *
 */
public class StartNodeApplicationImpl extends AbstractNodeApplication<Start> implements Application, DebuggerAction {


    private static final Log logger = LogFactory.getLog(StartNodeApplicationImpl.class);

    /**
     * Number of history records requested for the "system.chat_history" parameter.
     */
    private static final int USER_HISTORY_COUNT = 200;

    public StartNodeApplicationImpl(Context context, Flow flow, Start action) {
        super(context, flow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        StartFlowMessage startFlowMessage = JSON.parseObject((String) e.get("startFlowMessage"), StartFlowMessage.class);
        // 1-设置输出参数，里面包含用户输入信息、文件列表、执行日期等
        setOutputParams(e, startFlowMessage);
        // 2-推送等待消息
        PushMsgService.pushWaiting(context, gaiFlow.getId(), null);
    }


    private void setOutputParams(Execution e, StartFlowMessage startFlowMessage) {
        // Parameters with direction BOTH as well as OUTPUT are filled, since both are visible to
        // later nodes.
        List<ParamDefinition> outputParams = action.getParamByDirection(ParamDirection.BOTH, ParamDirection.OUTPUT);
        Map<String, String> mapInParams = startFlowMessage.getInParams();
        IParamManager paramManager = this.getParamManager();

        for (ParamDefinition paramDefinition : outputParams) {
            // Constant parameters are skipped so their defined value is not overwritten.
            if (paramDefinition.isConstant()) {
                continue;
            }
            switch (paramDefinition.getName()) {
                case "system.user_input":
                    // An explicit "system.user_input" in-param takes precedence over the message's
                    // user input.
                    paramManager.setParamValue(e, action, paramDefinition, mapInParams.getOrDefault("system.user_input", startFlowMessage.getUserInput()));
                    break;
                case "system.chat_sessionid":
                    paramManager.setParamValue(e, action, paramDefinition, context.getChatSessionId());
                    break;
                case "system.skill_id":
                    // The process id string is converted with Long.valueOf, so a non-numeric id
                    // throws NumberFormatException.
                    paramManager.setParamValue(e, action, paramDefinition, Long.valueOf(startFlowMessage.getProcessId()));
                    break;
                case "system.chat_history":
                    UserHistoryMessage[] userHistoryMessage = ChatHistoryService.getByChatSessionId(USER_HISTORY_COUNT, context.getChatSessionId());
                    paramManager.setParamValue(e, action, paramDefinition, JsonUtil.toJson(userHistoryMessage));
                    break;
                case "system.user_chat_history":
                    Map<String, String> params = new HashMap<>();
                    params.put("chatSessionId", context.getChatSessionId());
                    params.put("enableTop", "true");
                    // Asks for the last 10 rounds; if the result has no "history" entry, the
                    // parameter gets "[]".
                    params.put("top", "10");//最近几轮的上下文
                    Map<String, String> chatHistoryMessages = new ChatHistoryMessageAction().invokeAction("", params);
                    paramManager.setParamValue(e, action, paramDefinition, chatHistoryMessages.getOrDefault("history", "[]"));
                    break;
                case "system.chat_environment":
                    paramManager.setParamValue(e, action, paramDefinition, context.getClientType());
                    break;
                case "system.files":
                    // Attachment ids arrive as one comma-separated in-param, defaulting to "" when
                    // absent.
                    setFiles(e, paramDefinition, mapInParams.getOrDefault("system.user_gai_attachments_id", ""));
                    break;
                case "system.execute_date":
                    paramManager.setParamValue(e, action, paramDefinition, KDDateUtils.now());
                    break;
                default:
                    // Any other name is set only when the caller passed it; otherwise the
                    // parameter is left untouched.
                    if (mapInParams.containsKey(paramDefinition.getName())) {
                        paramManager.setParamValue(e, action, paramDefinition, mapInParams.get(paramDefinition.getName()));
                    }
                    break;
            }
        }
    }

    /**
     * Splitting "a,b" gives ["a","b"], while "" gives a one-element list holding "", which is
     * still passed to the attachment query; each returned attachment becomes a FlowFile with its
     * id, name and URL.
     */
    private void setFiles(Execution e, ParamDefinition filesParamDefinition, String fieldIds) {
        List<String> fieldIdList = Arrays.asList(fieldIds.split(","));
        List<Attachment> attachments = FileService.queryAttachmentList(fieldIdList);
        List<FlowFile> flowFiles = new ArrayList<>(attachments.size());
        for (Attachment attachment : attachments) {
            FlowFile flowFile = new FlowFile();
            flowFile.setId(attachment.getAttPk());
            flowFile.setName(attachment.getFileName());
            flowFile.setUrl(attachment.getFileUrl());
            flowFiles.add(flowFile);
        }
        getParamManager().setParamValue(e, action, filesParamDefinition, flowFiles);
    }

}
