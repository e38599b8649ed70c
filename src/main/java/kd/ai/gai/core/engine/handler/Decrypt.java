/*
 * Static check on prompt encryption, run before a prompt is used: it returns for plain prompts and
 * throws for encrypted ones.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Errors;
import kd.bos.exception.KDBizException;

/**
 * 提示词解密。未加密的提示词原样使用；加密保存的提示词在本环境无法解密，
 * 以 DECRYPT_PROMPT_ERR 拒绝，不会把密文当作提示词发给模型。
 */
public class Decrypt {

    /**
     * Private, so the class is used only through its static method.
     */
    private Decrypt() {
    }

    /**
     * Leaves a plain (or null) prompt unchanged. An encrypted prompt throws KDBizException with
     * Errors.DECRYPT_PROMPT_ERR, which ends LLMHandler.process before history and model call.
     */
    public static void decrypt(Prompt prompt) {
        if (prompt == null || !prompt.isEncrypt()) {
            return;
        }
        throw new KDBizException(Errors.DECRYPT_PROMPT_ERR);
    }
}
