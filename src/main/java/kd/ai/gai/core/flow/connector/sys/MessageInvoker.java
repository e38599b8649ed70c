/*
 * Script function sendMessage pushes chat message elements to the session behind the running flow.
 * It parses the JSON array text in the first argument and finds the flow context by the
 * chatSessionId in the script's $input attribute. It then hands the parsed elements to
 * PushMsgService and returns them wrapped in a BaseResult.
 */
package kd.ai.gai.core.flow.connector.sys;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.flow.application.CodeNodeApplication;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessageInvoker implements NativeFunction {

    private static final Log log = LogFactory.getLog(CodeNodeApplication.class);

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        log.info("args:{}", JSONObject.toJSONString(args));
        String messageElements = (String) args[0];
        // $input must be a map holding chatSessionId; a missing $input makes the next line throw.
        Map<String, Object> ctxParams = (Map<String, Object>) ctx.getAttribute("$input");
        Context context = FlowCacheData.getContext((String) ctxParams.get("chatSessionId"));
        // With no cached context the session cannot be reached, so a failed result is returned
        // instead of throwing.
        if (context == null) {
            return BaseResult.fail("调用sendMessage失败：上下文为空");
        }
        MsgNodeMessage message = new MsgNodeMessage();
        List<MsgNodeMessage.MessageElement> messageElementList = JSONObject.parseArray(messageElements, MsgNodeMessage.MessageElement.class);
        message.setElementList(messageElementList);
        PushMsgService.pushMultiMsg(context, message.isReplaceLastMessage(), messageElementList, StrUtils.longAsString(0L));
        return new BaseResult(messageElementList);
    }

    @Override
    public String name() {
        return "sendMessage";
    }
}
