/*
 * A serializable holder built from a DynamicObject row by fromDynamicObject. The row's words_tag
 * text is split into a clean word array, and the two reply texts are copied as they are.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

import lombok.Getter;
import lombok.Setter;

/**
 * One enabled sensitive-word stock (gai_sensitivewords): its words and the replies shown when input
 * or output contains one of them.
 */
@Getter
@Setter
public class SensitiveWordStock implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Separators between the words of words_tag: line breaks, commas, semicolons, enumeration commas. */
    private static final String WORD_SEPARATORS = "[\\r\\n,，;；、]+";

    private String[] words;
    private String inputanswer;
    private String outputanswer;

    public static SensitiveWordStock fromDynamicObject(DynamicObject obj) {
        SensitiveWordStock stock = new SensitiveWordStock();
        String wordsText = obj.getString("words_tag");
        // A null text gives an empty array. For example, "foo，bar;\n baz、" splits into "foo",
        // "bar" and " baz", and trimming gives foo, bar, baz. Empty pieces from a leading
        // separator are filtered out, while duplicate words are kept.
        stock.setWords(wordsText == null ? new String[0]
                : Arrays.stream(wordsText.split(WORD_SEPARATORS)).map(String::trim).filter(w -> !w.isEmpty())
                .toArray(String[]::new));
        stock.setInputanswer(obj.getString("inputanswer"));
        stock.setOutputanswer(obj.getString("outputanswer"));
        return stock;
    }
}
