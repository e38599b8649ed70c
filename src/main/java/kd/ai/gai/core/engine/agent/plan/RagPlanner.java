/*
 * Plans a knowledge-base question-answer turn for an agent. The prompt is built from the agent's
 * instruction plus text retrieved from the agent's repositories, and the model's callbacks are
 * then handled. buildPrompt runs before the model and sets the remember count on the AgentMessage,
 * which later steps read. callback runs for each streamed chunk and once at the end. Chunks share
 * state through the per-task app cache, which holds the draft assistant message as JSON until the
 * end callback saves it, completes the run and pushes the closing messages to the client.
 */
package kd.ai.gai.core.engine.agent.plan;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.Repo;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.AgentCallBackMessage;
import kd.ai.gai.core.engine.agent.AgentMessage;
import kd.ai.gai.core.engine.agent.Planner;
import kd.ai.gai.core.engine.handler.LLMActionHandler;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.RunService;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.StringUtils;

public class RagPlanner extends AgentCommonService implements Planner {

    private static final Log log = LogFactory.getLog(RagPlanner.class);

    @Override
    public Map<String, String> getPromptParam(AgentMessage message) {
        // The single key matches the {{instruction}} placeholder that buildPrompt writes at the
        // start of the template, so the agent's role description fills it.
        HashMap<String, String> param = new HashMap<>(16);
        param.put("instruction", message.getAgent().getRoleDescTag());
        return param;
    }

    @Override
    public Prompt buildPrompt(Context context,AgentMessage agentMessage) {

        Agent agent = agentMessage.getAgent();
        StringBuilder promptBuilder = new StringBuilder();
        promptBuilder.append("{{instruction}}\n\n");

        Prompt prompt = new Prompt();
        List<Repo> list = agent.getRepoList();

        // With no repo list the prompt holds only the instruction and no retrieval is made; an
        // empty list still reaches the retrieval call, with no ids.
        if (list != null) {
            String userInput = agentMessage.getUserInput();
            List<Long> chunkIds = new ArrayList<>(list.size());
            for (Repo repo : list) {
                chunkIds.add(Long.valueOf(repo.getId()));
            }

            // Reference is set to false here, which selects the inline branch below, so the
            // retrieved texts go into the prompt text rather than the repo ids being set on the
            // prompt.
            prompt.setReference(false);

            if (prompt.getReference()){ // 微服务检索
                prompt.setRepoIds(chunkIds);
            } else {//兼容历史检索
                // Asks for the top five matches to the user's input and appends their texts after
                // the instruction, one per line; with no matches the join is empty and nothing is
                // added.
                promptBuilder.append(String.join("\n", retrive(chunkIds,userInput, 5)));
            }
        }
        // Six per configured unit plus six: an agent remember count of 2 gives 2*6+6 = 18. The
        // value is stored on the AgentMessage so later steps read the same number.
        agentMessage.setRememberCount(agent.getRememberCount() * 6 + 6);
        prompt.setRemembercount(agentMessage.getRememberCount());
        prompt.setId(2002989110637102080L);

        prompt.setPrecision(true);
        // The agent's model service must resolve to a non-empty scene, otherwise the turn fails
        // with a business error before any prompt is returned; the scene's llm entry is the model
        // number parsed into the LLM enum below.
        Map<String, Object> scene = AiccService.queryLlmAiccService(agent.getLlm());
        if (scene == null || scene.isEmpty()) {
            throw new KDBizException("提示对应的模型服务不存在，请在【Agent平台】-【配置中心】-【模型服务】确认。");
        }
        String llmNumber = (String) scene.get("llm");

        prompt.setServiceNumber(agent.getLlm());
        prompt.setLlmStyle(LlmStyle.PRECISION);
        prompt.setPrompt(promptBuilder.toString());
        prompt.setPrecision(true);
        LLM parse = LLM.parse(llmNumber);
        prompt.setLlm(parse);
        return prompt;
    }

    /**
     * Success needs a non-empty error code equal to the OK code; anything else falls to the error
     * path at the end. On success, a streamed chunk that is not the last updates the cached draft
     * and is pushed. The end callback finalises the message and the run. A success that is neither
     * streamed nor the end just returns OK.
     */
    @Override
    public Result callback(Context ctx, AgentCallBackMessage msg) {
        String chatSessionId = msg.getChatSessionId();
        String errCode = msg.getErrCode();
        AgentMessage agentMessage = msg.getAgentMessage();
        String runId = agentMessage.getRunId();
        long assistantMessageId = agentMessage.getAssistantMessageId();

        final String taskId = msg.getTaskId();
        final String taskLLMOutputCacheKey = "llmTaskLLMOutputCache_";

        //原消息缓存key
        String cacheMessageId = "llmTaskMessageCache_" + taskId;

        // Output already stored for this task under the output cache key is joined with the
        // current chunk, with nulls counting as empty: for a first chunk "Hel" with nothing
        // stored, cacheMessages is "Hel".
        String hisMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", taskLLMOutputCacheKey, taskId), String.class);
        String cacheMessages = String.format("%s%s", StringUtils.defaultString(hisMsg, ""), StringUtils.defaultString(msg.getLlmValue(), ""));

        log.info("cacheMessages: {}", cacheMessages);
        // 如果不是错误
        if (!StringUtils.isEmpty(errCode) && errCode.equals(Errors.OK.getCode())) {
            String llmValue = msg.getLlmValue();
            //如果是流式且不是结束
            if (msg.isStream() && !msg.isEnd()) {
                // Cancellation is looked up in the chat session's cache under the run's key. When
                // it equals the cancelled status, the chunk is dropped and a result carrying the
                // current code and a stop-output message is returned, so nothing is pushed for it.
                if (runId != null) {
                    String messageCanceledKey = "messageCanceledKey_" + runId;
                    String cancelflag = (String) EngineCache.getAppCache(chatSessionId).get(messageCanceledKey, String.class);
                    if (cancelflag != null) {
                        if (cancelflag.equals(RunStepStatusEnum.CANCELLED.getId())) {
                            log.info("user message cancelled : {}", taskId);
                            return new Result(new ErrorCode(errCode, "停止输出"));
                        }
                    }
                }
                // Thinking text goes to the separate think stream with flow id "0" and returns
                // early, so a chunk carrying thinking never updates the cached draft or the main
                // content stream.
                if (StringUtils.isNotEmpty(msg.getLlmThink())) {
                    PushMsgService.pushStreamThinkChat(ctx, agentMessage.getRunId(), "0", msg.getSeqNo(), msg.getLlmThink(), false, msg.getSearchInfos());
                    //保存流式数据至数据库
                    TraceUtil.saveIfStreamAsyncLLMLog(ctx, msg);
                    return new Result(Errors.OK);
                }

                // Empty earlier output marks the first content chunk, and only then is the draft
                // assistant message created and cached. The draft is then read back, given the
                // full text so far and written again, so the cache holds the latest content after
                // every chunk.
                if (StringUtils.isEmpty(hisMsg)) {
                    Message assistantMessage = createNewAssistantMessage(chatSessionId, agentMessage.getMessageId(), assistantMessageId, agentMessage.getRunId());
                    EngineCache.getAppCache(taskId).put(cacheMessageId, JSONObject.toJSONString(assistantMessage));
                }
                Message assistantMessage = JSONObject.parseObject(EngineCache.getAppCache(taskId).get(cacheMessageId, String.class), Message.class);
                assistantMessage.setContentTag(cacheMessages);
                EngineCache.getAppCache(taskId).put(cacheMessageId, JSONObject.toJSONString(assistantMessage));
                //默认推送数据
                PushMsgService.pushStreamChat(ctx, agentMessage.getRunId(), msg.getFlowId() + "", msg.getSeqNo(), llmValue, false, msg.getSearchInfos());
                //保存流式数据至数据库
                TraceUtil.saveIfStreamAsyncLLMLog(ctx, msg);
            }
            //流式结束时回调
            else if (msg.isEnd()) {
                // At the end, the cached draft and the run's last user message are loaded. When no
                // draft was cached, nothing is saved or completed, but the waiting-done push and
                // the trace log below still happen.
                Message assistantMessage = JSONObject.parseObject(EngineCache.getAppCache(taskId).get(cacheMessageId, String.class), Message.class);
                Message userMessage = MessageService.getLastUserMessage(chatSessionId, Long.parseLong(agentMessage.getRunId()));
                if (assistantMessage != null) {
                    assistantMessage.setContentTag(cacheMessages);
                    // The enabled state is copied from the user message. The draft gets the full
                    // text and all thinking before saving, and the saved copy is used afterwards
                    // because its message id is sent with the stream-done push.
                    assistantMessage.setEnable(userMessage.getEnable());
                    assistantMessage.setThought(msg.getAllThink());
                    //保存分主文Message
                    assistantMessage = MessageService.saveJavaMessage(ctx.getChatSessionId(), assistantMessage);
                    // An OK feedback event stamped with the current time is reported for this chat
                    // trace.
                    IUserFeedbackService.create().reportUserFeedback(new UserFeedbackEventParams(
                            ctx.getSlideenv(),
                            ctx.getChatTraceId(), ctx.getTraceId(), UserFeedbackTypeEnum.OK.getId(),
                            KDDateUtils.now().getTime()));

                    //获取run
                    Run run = RunService.getRunById(assistantMessage.getRunId());
                    //保存Run
                    run.setRunStatus(RunStepStatusEnum.COMPLETED.getId());
                    RunService.saveRun(run);

                    // Only streamed replies get the final chunk, the bottom message with the
                    // citation files and the stream-done push; the final chunk is skipped when it
                    // is empty.
                    if (msg.isStream()) {
                        if (StringUtils.isNotEmpty(llmValue)) {
                            // 默认推送数据
                            PushMsgService.pushStreamChat(ctx, agentMessage.getRunId(), msg.getFlowId() + "", msg.getSeqNo(), llmValue, false, msg.getSearchInfos());
                        }

                        //推送流式结束和参考文件数据
                        List<KnowledgeCitationData> citationInfos = msg.getCitationInfos();
                        LLMActionHandler.sendChatBottomMsg(ctx, null, ctx.getAssistantPageId(), ctx.getRootPageId(), ctx.getGlobalSessionId(), msg.getChatSessionId(), agentMessage.getRunId(), msg.getFlowId() + "", "参考文件", citationInfos);

                        //推送会话整体完成状态，携带回复主文messageId
                        PushMsgService.pushStreamDown(ctx, agentMessage.getRunId(), msg.getFlowId() + "", llmValue, assistantMessage.getMessageId() + "", runId);
                    }
                }
                PushMsgService.pushWaitingDone(ctx);
                //保存流式数据至数据库
                TraceUtil.saveIfStreamAsyncLLMLog(ctx, msg);
            }
            return new Result(Errors.OK);
        }

        // An empty error code is reported as the generic model error code, and the model's error
        // message is prefixed to form the result text.
        errCode = StringUtils.isEmpty(errCode) ? Errors.LLM_ERROR.getCode() : errCode;
        log.error("回调错误", msg);
        //保存流式数据至数据库
        TraceUtil.saveIfStreamAsyncLLMLog(ctx, msg);
        return new Result(new ErrorCode(errCode, "大语言模型出错：" + msg.getErrMsg()));
    }
}
