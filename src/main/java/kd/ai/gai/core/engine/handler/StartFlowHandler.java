/*
 * Starts a flow for a chat session. It checks the license when needed and creates the flow. It
 * gathers the start node's declared input variables together with the parsed user input and
 * attachments into the start node's data. It then pushes a waiting notice and starts tracing.
 * Control then passes to FlowNextHandler.next from the start node, and that result is returned
 * with the flow's trace id.
 */
package kd.ai.gai.core.engine.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.AnnotationService;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 启动流程处理
 */
public class StartFlowHandler implements IMessageHandler<StartFlowMessage> {
    private static final Log log = LogFactory.getLog(StartFlowHandler.class);

    @Override
    public Result process(Context context, StartFlowMessage message) {
        long flowId = 0l;
        // The license is checked only when the context says it is needed, and it is checked
        // against the process id before any flow is created.
        if (Context.needCheckLicense(context)) {
            GPTLicenseHelper.checkLic("gai_process", message.getProcessId());
        }

        Flow flow = FlowCacheData.createFlow(message.getChatSessionId(), message.getProcessId());
        Start start = flow.getStart();
        Map<String, String> initData = new HashMap<>();
        // 参数处理
        if (start.getInputVars() != null && !start.getInputVars().isEmpty() && message.getInParams() != null) {
            for (Var var : start.getInputVars()) {
                String val = message.getInParams().get(var.getName());
                if (val != null) {
                    initData.put(var.getName(), val);
                }
            }
        }

        // 解析用户输入
        String plainUserInput = AnnotationService.clearTags(message.getUserInput());
        List<String> fileIdList = AnnotationService.parseCosmicFile(message.getUserInput());
        List<Long> userAttachmentIdList = FileService.queryAttPkIdList(fileIdList);
        // Both id lists are stored as comma-joined strings; an empty list gives "".
        String userGaiAttachmentIds = StringUtils.join(fileIdList, ",");
        String userAttachmentIds = StringUtils.join(userAttachmentIdList, ",");
        // 保存用户附件，用户输入替换为去除标签后的文本
        initData.put("system.user_attachments", userAttachmentIds);
        initData.put("system.user_gai_attachments_id", userGaiAttachmentIds);
        message.setUserInput(plainUserInput);


        // 设置用户输入变量
        if (message.getUserInput() == null) {
            // A null input is stored as "", so system.user_input is always present.
            initData.put("system.user_input", "");
        } else {
            initData.put("system.user_input", message.getUserInput());
        }
        // The start node data must be stored before next() runs the nodes that follow the start
        // node.
        FlowCacheData.setFlowNodeData(context.getChatSessionId(), flow.getId(), start.getId(), initData);
        PushMsgService.pushWaiting(context, flow.getId(), null);

        // 链路跟踪
        TraceUtil.startFlow(context, flow, message.getProcessId());
        IAppCache appCache = EngineCache.getAppCache(context.getChatSessionId());
        // The trace id is read from the session cache under the key that TraceUtil.startFlow set
        // up, so this must come after startFlow.
        String traceId = (String) appCache.get(TraceUtil.flowTraceKey(flow.getId()), String.class);

        Result result = FlowNextHandler.next(context, flow.getId(), start.getId());
        result.setTraceId(traceId);
        return result;
    }

}
