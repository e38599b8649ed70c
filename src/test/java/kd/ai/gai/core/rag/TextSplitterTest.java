/*
 * Tests that TextSplitter.splitText cuts a text into pieces that join back to exactly the input,
 * never cuts a [gaitag]n[/gaitag] placeholder or a surrogate pair, and gives an empty list for
 * empty or null text. The last test checks that SentenceSplitter.merge packs sentences into
 * numbered chunks. Each test builds its own input, so the tests share no state.
 */
package kd.ai.gai.core.rag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.rag.split.SentenceSplitter;
import kd.ai.gai.core.rag.split.TextSplitter;

/** A stored answer is replayed in pieces: nothing lost or doubled, tag placeholders never cut. */
class TextSplitterTest {

    /**
     * Matches one complete placeholder with digits between the tags, so whole placeholders can be
     * counted and removed and any tag text left over shows a cut.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\[gaitag](\\d+)\\[/gaitag]");

    @Test
    void piecesRejoinToTheTextAndKeepEachPlaceholderWhole() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // Each of the six rounds appends a Chinese sentence, placeholder number i and an
            // English line, so the text mixes scripts and holds placeholders 0 to 5.
            sb.append("第").append(i).append("段：知识库检索返回了相关的内容，请参考。");
            sb.append("[gaitag]").append(i).append("[/gaitag]");
            sb.append(" some english words follow here\n");
        }
        String text = sb.toString();
        List<String> pieces = TextSplitter.splitText(text);

        assertEquals(text, String.join("", pieces));
        int placeholders = 0;
        for (String piece : pieces) {
            Matcher m = PLACEHOLDER.matcher(piece);
            while (m.find()) {
                placeholders++;
            }
            // With the whole placeholders removed, a remaining tag, a partial "[gaitag" or a
            // trailing "[" means a placeholder was split across two pieces.
            String rest = PLACEHOLDER.matcher(piece).replaceAll("");
            assertFalse(rest.contains("[gaitag]") || rest.contains("[/gaitag]") || rest.contains("[gaitag") || rest.endsWith("["),
                    "a placeholder was cut: " + piece);
        }
        // All six placeholders must be matched inside single pieces; a split one would match in
        // neither half.
        assertEquals(6, placeholders);
        // Six rounds giving more than six pieces shows that the splitter also cuts inside a round.
        assertTrue(pieces.size() > 6, "the text is streamed in several pieces");
    }

    @Test
    void plainTextIsCutIntoShortPiecesWithoutSplittingASurrogatePair() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            // Each round is "ab" plus one emoji stored as a surrogate pair, so 4 chars per round
            // and 120 in all.
            sb.append("ab\uD83D\uDE00");
        }
        String text = sb.toString();
        List<String> pieces = TextSplitter.splitText(text);
        assertEquals(text, String.join("", pieces));
        for (String piece : pieces) {
            assertTrue(piece.length() <= 20, piece);
            // A piece starting with a low surrogate or ending with a high one would mean a cut
            // between the two halves of the emoji.
            assertFalse(Character.isLowSurrogate(piece.charAt(0)), "piece starts inside a surrogate pair");
            assertFalse(Character.isHighSurrogate(piece.charAt(piece.length() - 1)), "piece ends inside a surrogate pair");
        }
    }

    @Test
    void emptyTextGivesNoPieces() {
        assertTrue(TextSplitter.splitText("").isEmpty());
        assertTrue(TextSplitter.splitText(null).isEmpty());
        // Text made only of one placeholder stays as a single piece.
        assertEquals(1, TextSplitter.splitText("[gaitag]0[/gaitag]").size());
    }

    @Test
    void aSentenceLongerThanTheMaximumAfterAnExactFitGivesNoEmptyChunk() {
        List<Sentence> sentences = Arrays.asList(
                new Sentence(1, "abc。", true),
                new Sentence(1, "defgh。", true),
                new Sentence(1, "ijklmnopqrstu。", true));
        // The expected chunks trace a ten-character limit: "abc。" (4) plus "defgh。" (6) fill the
        // first chunk exactly, and the 14-character sentence is then cut into 10 and 4 with no
        // empty chunk after the exact fit.
        List<Chunk> chunks = new SentenceSplitter().merge(new MergeConfig(1L, 2L, 1, 10), sentences);

        assertEquals(Arrays.asList("abc。defgh。", "ijklmnopqr", "stu。"),
                Arrays.asList(chunks.stream().map(Chunk::getChunk).toArray()));
        // Chunk orders count from 1 without gaps, including the pieces of the cut sentence.
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(chunks.stream().map(Chunk::getOrder).toArray()));
    }
}
