package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Errors;
import kd.bos.exception.KDBizException;

/** Prompts stored encrypted are refused with DECRYPT_PROMPT_ERR; plain prompts pass unchanged. */
class DecryptTest {

    @Test
    void plainPromptPassesUnchanged() {
        Prompt prompt = new Prompt(7L);
        prompt.setPrompt("You answer in {{lang}}.");
        Decrypt.decrypt(prompt);
        assertEquals("You answer in {{lang}}.", prompt.getPrompt());
    }

    @Test
    void encryptedPromptIsRefusedWithDecryptPromptErr() {
        Prompt prompt = new Prompt(8L);
        prompt.setPrompt("c2VjcmV0");
        prompt.setEncrypt(true);
        KDBizException e = assertThrows(KDBizException.class, () -> Decrypt.decrypt(prompt));
        assertEquals(Errors.DECRYPT_PROMPT_ERR.getCode(), e.getErrorCode().getCode());
        assertEquals("c2VjcmV0", prompt.getPrompt());
    }
}
