/*
 * Holds one shared token encoding for the whole application, created when the class loads, through
 * jtokkit's lazy registry, which builds an encoding only when asked for it.
 */
package kd.ai.gai.core.util;

import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingType;

/**
 * token 计数
 */
public class TokenUtil {

    private TokenUtil() {
    }

    /**
     * cl100k_base 编码（GPT-3.5/GPT-4 系列模型所用），countTokens(text) 得到文本的 token 数
     */
    public static final Encoding c100Tokenizer =
            Encodings.newLazyEncodingRegistry().getEncoding(EncodingType.CL100K_BASE);
}
