/*
 * Runs a knowledge-base retrieval node synchronously. It builds JSON parameters from the message
 * (repo ids, query, topK, similarity) and calls the GaiRagService search through
 * DispatchServiceHelper. It keeps only the "data" part of the reply, stored as a JSON string under
 * "outputList" in the flow node data for this session, flow and node. The callback only logs.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.RepoCallbackMessage;
import kd.ai.gai.core.engine.message.RepoMessage;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 知识库检索节点处理
 */
public class RepoHandler implements IMessageHandler<RepoMessage>, IActionCallBack<RepoCallbackMessage> {
    private static final Log log = LogFactory.getLog(RepoHandler.class);

    @Override
    public Result process(Context context, RepoMessage message) {
        log.info("RepoHandler process");
        // 构造输入参数
        JSONObject paramsJson = new JSONObject();
        paramsJson.put("repoIds",message.getRepoIdList());
        paramsJson.put("input", message.getQuery());
        paramsJson.put("topK", message.getTopK());
        paramsJson.put("similarity", message.getSimilarity());
        // 调用知识库检索服务
        Map<String, Object> resultMap = (Map) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "search", new Object[]{paramsJson.toJSONString()});
        log.info("知识库节点检索,输入：{}，输出{}", paramsJson.toJSONString(), JSON.toJSONString(resultMap));
        Object data = resultMap.get("data");
        Map<String, String> dataMap = new HashMap<>();
        // 仅放入分段列表
        dataMap.put("outputList", JSON.toJSONString(data));
        FlowCacheData.setFlowNodeData(context.getChatSessionId(), message.getFlowId(), message.getNodeId(), dataMap);
        return new Result(Errors.OK);
    }

    /**
     * process already returns OK synchronously, so this callback does nothing beyond logging.
     */
    @Override
    public void callback(RepoCallbackMessage callbackMessage) {
        log.info("RepoHandler callback");
    }
}
