/*
 * Runs one stored prompt for an agent and turns the model's reply into a BaseResult. syncCall
 * loads the prompt and decrypts it in place. It then reads the prompt's remembered history for the
 * chat session and calls the model synchronously. On success it appends the new question and
 * answer to that history, but only when the prompt remembers turns. A KDException comes back as a
 * result with status false instead of being thrown.
 */
package kd.ai.gai.core.service.agent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.agent.GptPrompt;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.handler.Decrypt;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs a stored prompt as an agent's tool.
 */
public class GPTPromptService {
    private static final Log logger = LogFactory.getLog(GPTPromptService.class);

    /**
     * Holds only static methods, so instances are never created.
     */
    private GPTPromptService() {
    }

    /**
     * Calls the model with the prompt of gptPrompt.promptId, its variables and input (the prompt's
     * history in this chat session as far as it remembers), synchronously. The answer is the data
     * of the result; a refusal or failure gives its code and message with status false.
     */
    public static BaseResult syncCall(GptPrompt gptPrompt, String chatSessionId) {
        // Null input and variables become empty values, so neither the model call nor the saved
        // history gets a null. The variables are copied, so whatever the call puts into the map
        // stays out of the caller's map.
        String input = gptPrompt.getInput() == null ? "" : gptPrompt.getInput();
        Map<String, String> variables = gptPrompt.getVarParams() == null ? new HashMap<>() : new HashMap<>(gptPrompt.getVarParams());
        try {
            // A missing promptId is looked up as 0.
            Prompt prompt = PromptService.getById(gptPrompt.getPromptId() == null ? 0L : gptPrompt.getPromptId());
            // Decrypt runs before the history lookup and the model call read the prompt, so both
            // see its decrypted fields.
            Decrypt.decrypt(prompt);
            List<UserHistoryMessage> history = ChatHistoryService.getPromptHistory(chatSessionId, prompt.getRemembercount(), prompt.getId());
            Result2User answer = LlmService.syncGpt(prompt, variables, history, input, 0);
            if (!Errors.OK.getCode().equals(answer.getCode())) {
                BaseResult failed = new BaseResult(answer.getCode(), answer.getErrMsg());
                failed.setStatus(false);
                return failed;
            }
            // History is written only when remembercount is above 0. The input is saved as item 0,
            // and the answer with its think text as item 1.
            if (prompt.getRemembercount() > 0) {
                ChatHistoryService.save(chatSessionId, prompt.getId(),
                        Arrays.asList(new ChatItem(0, input), new ChatItem(1, answer.getContent(), answer.getThink())));
            }
            return new BaseResult(answer.getContent());
        } catch (KDException e) {
            logger.error("提示词调用失败 promptId={}", gptPrompt.getPromptId(), e);
            // An exception without an error code is reported with BaseResult.FAILED. Exceptions
            // other than KDException are not caught here.
            BaseResult failed = new BaseResult(e.getErrorCode() == null ? BaseResult.FAILED : e.getErrorCode().getCode(), e.getMessage());
            failed.setStatus(false);
            return failed;
        }
    }
}
