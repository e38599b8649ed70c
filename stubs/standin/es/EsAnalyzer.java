// Stand-in of an Elasticsearch 7.10 server (outside this code): the analyzers of text fields (standard, simple, whitespace,
// keyword, and ik_max_word / ik_smart played by the jieba segmenter's index / search modes).
package standin.es;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.huaban.analysis.jieba.JiebaSegmenter;
import com.huaban.analysis.jieba.SegToken;

final class EsAnalyzer {
    static final Set<String> KNOWN = new HashSet<>(Arrays.asList(
            "standard", "simple", "whitespace", "keyword", "ik_max_word", "ik_smart"));

    private static volatile JiebaSegmenter jieba;

    private EsAnalyzer() {
    }

    /** The terms of a text under the named analyzer (null = standard). */
    static List<String> analyze(String analyzer, String text) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return out;
        }
        String a = analyzer == null ? "standard" : analyzer;
        if ("keyword".equals(a)) {
            out.add(text);
            return out;
        }
        if ("whitespace".equals(a)) {
            for (String s : text.trim().split("\\s+")) {
                if (!s.isEmpty()) {
                    out.add(s);
                }
            }
            return out;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        boolean ik = a.startsWith("ik_");
        StringBuilder word = new StringBuilder();
        StringBuilder han = new StringBuilder();
        int i = 0;
        while (i < lower.length()) {
            int cp = lower.codePointAt(i);
            i += Character.charCount(cp);
            boolean isHan = Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN;
            // Katakana and Hangul give one term per character here, unlike Elasticsearch's
            // standard tokenizer, which keeps a run of them as one token; under "simple", Han runs
            // also split per character, where Elasticsearch keeps them whole.
            boolean isCjk = isHan || isOtherCjk(cp);
            if (isCjk) {
                flushWord(word, out);
                if (ik && isHan) {
                    han.appendCodePoint(cp);
                } else {
                    flushHan(han, a, out);
                    out.add(new String(Character.toChars(cp)));
                }
            } else if (Character.isLetterOrDigit(cp) && !("simple".equals(a) && Character.isDigit(cp))) {
                flushHan(han, a, out);
                word.appendCodePoint(cp);
            } else {
                flushWord(word, out);
                flushHan(han, a, out);
            }
        }
        flushWord(word, out);
        flushHan(han, a, out);
        return out;
    }

    private static boolean isOtherCjk(int cp) {
        Character.UnicodeScript s = Character.UnicodeScript.of(cp);
        return s == Character.UnicodeScript.HIRAGANA || s == Character.UnicodeScript.KATAKANA
                || s == Character.UnicodeScript.HANGUL;
    }

    private static void flushWord(StringBuilder word, List<String> out) {
        if (word.length() > 0) {
            out.add(word.toString());
            word.setLength(0);
        }
    }

    /** A run of Chinese characters: jieba words (index mode: also the shorter words inside longer ones, like ik_max_word). */
    private static void flushHan(StringBuilder han, String analyzer, List<String> out) {
        if (han.length() == 0) {
            return;
        }
        String run = han.toString();
        han.setLength(0);
        JiebaSegmenter.SegMode mode = "ik_smart".equals(analyzer) ? JiebaSegmenter.SegMode.SEARCH : JiebaSegmenter.SegMode.INDEX;
        List<SegToken> tokens;
        synchronized (EsAnalyzer.class) {
            if (jieba == null) {
                jieba = new JiebaSegmenter();
            }
            tokens = jieba.process(run, mode);
        }
        for (SegToken t : tokens) {
            if (t.word != null && !t.word.trim().isEmpty()) {
                out.add(t.word.trim());
            }
        }
    }
}
