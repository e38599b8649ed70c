/*
 * Runs a message node. It builds message elements from the node's variables and stops early if the
 * chat stream was stopped for this flow. Otherwise it renders the elements into tagged text,
 * inserts that text as a PROCESS chat message, and disables the stored record when the node is set
 * not to save. It then pushes the elements to the client under the new message id and records a
 * trace entry.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.handler.StopStreamHandler;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MessageNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {
    private static final Log log = LogFactory.getLog(MessageNodeApplication.class);
    private Context context;
    private Flow gaiFlow;
    private MessageAction action;

    /**
     * Branch index inside a parallel block, passed to FlowUtils.toMessages.
     */
    private int parallelIndex;

    public MessageNodeApplication(Context context, Flow gaiFlow, MessageAction action, int parallelIndex) {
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

    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    public void invoke(Execution e) {
        long start = System.currentTimeMillis();

        initExecEnv(context, action, gaiFlow, e);

        MsgNodeMessage message = buildNodeMessage(context, gaiFlow, action, e, parallelIndex);

        // The stop check runs after the message is built because it needs the flow id. When the
        // stream is stopped, nothing is inserted, pushed or traced, but debug values are still
        // cached.
        if (StopStreamHandler.isStopped(context.getChatSessionId(), message.getFlowId())) {
            log.warn("flow {} is stopped.", message.getFlowId());
            cacheDebugVarValue(context, gaiFlow, action.getId(), e);
            return;
        }

        List<MsgNodeMessage.MessageElement> messageElementList = message.getElementList();
        String userContent = messageToHistory(messageElementList);
        context.getSlideenv();
        Map<String, Object> tagMap = new HashMap<>();
        // The tag is serialized as JSON: replaceLast follows the node setting and concatLast is
        // always false.
        tagMap.put("replaceLast", message.isReplaceLastMessage());
        tagMap.put("concatLast", false);
        // 使用tag（replaceLast）标记消息内容是否替换最后一条消息。
        Message chatMessage = MessageService.insertMessage(context.getChatSessionId(), userContent, "", JSON.toJSONString(tagMap), context.getCurrentSkill(),
                ChatMessageTypeEnum.PROCESS, context.messageIsEnable());
        //判断本消息节点是否要删除。messageIsEnable控制的是工作流整体
        judgeIfSaveMessage(action, chatMessage);

        // The stored message id is passed as a string, so the pushed content refers to the record
        // inserted above.
        PushMsgService.pushMultiMsg(context, message.isReplaceLastMessage(), messageElementList, StrUtils.longAsString(chatMessage.getMessageId()), action);

        // The title is applied before tracing so the trace shows the node's display name; a null
        // result is logged, since this node has no output data.
        this.action.setName(e.getDefine().getTitle());
        saveTraceLog(context, gaiFlow, action, message, start, null);
        cacheDebugVarValue(context, gaiFlow, action.getId(), e);
    }

    /**
     * The record is always inserted first. If the node is not set to save messages, it is reloaded
     * afterwards, its enable field is set to NO and it is saved again, so this runs as a second
     * save after the insert.
     */
    private void judgeIfSaveMessage(MessageAction action, Message chatMessage) {
        if (!action.isSaveMessage()) {
            //消息节点是在保存后生成的--》消息执行也会有保存！
            DynamicObject messageDo = BusinessDataServiceHelper.loadSingle(chatMessage.getMessageId(), GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
            messageDo.set("enable", EnableEnum.NO.getKeyStr());
            SaveServiceHelper.save(new DynamicObject[]{messageDo});
        }
    }

    /**
     * Example: a Text "hi" followed by a Picture "p.png" gives "hi
     * \r\n[gaiimgurl]p.png[/gaiimgurl]". Element types other than these four are dropped, and an
     * empty list gives "".
     */
    public static String messageToHistory(List<MsgNodeMessage.MessageElement> messageElementList) {
        StringBuilder inputBuilder = new StringBuilder();
        for (MsgNodeMessage.MessageElement item : messageElementList) {
            if (item.getType().equals(MessageType.Text.getValue())) {
                inputBuilder.append(item.getValue()).append(" \r\n");
            } else if (item.getType().equals(MessageType.HyperLink.getValue())) {
                // A hyperlink is wrapped in both [gaiurl] and <urlhref> markers, and unlike text
                // it gets no line break.
                inputBuilder.append("[gaiurl]").append("<urlhref>").append(item.getValue()).append("</urlhref>").append("[/gaiurl]");
            } else if (item.getType().equals(MessageType.Iframe.getValue())) {
                inputBuilder.append("[gaiiframe]").append(item.getValue()).append("[/gaiiframe]");
            } else if (item.getType().equals(MessageType.Picture.getValue())) {
                inputBuilder.append("[gaiimgurl]").append(item.getValue()).append("[/gaiimgurl]");
            }
        }
        return inputBuilder.toString();
    }

    /**
     * The elements come from FlowUtils.toMessages using the node's variables, its input mappings
     * and the parallel branch index. The replace-last flag is copied from the node.
     */
    public MsgNodeMessage buildNodeMessage(Context context, Flow flow, MessageAction messageAction, Execution e, int parallelIndex) {
        MsgNodeMessage message = new MsgNodeMessage();
        message.setFlowId(flow.getId());
        message.setElementList(FlowUtils.toMessages(context, messageAction.getVarList(), messageAction.getInParamMap(), messageAction, e, parallelIndex));
        message.setReplaceLastMessage(messageAction.isReplaceLastMessage());
        return message;
    }

}
