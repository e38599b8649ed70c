/*
 * splitText walks the tag matches in order, cuts the plain text between them into fixed-length
 * pieces with addPlainPieces, and keeps each match as a piece of its own.
 */
package kd.ai.gai.core.rag.split;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cuts a stored message into the small pieces it is replayed in as a stream. The pieces joined
 * again give the message back unchanged. A tag placeholder such as [gaitag]0[/gaitag] is never
 * cut: it travels whole, in a piece of its own.
 */
public class TextSplitter {

    /**
     * Longest piece of plain text, in characters (a surrogate pair is never cut).
     */
    static final int PIECE_LENGTH = 20;

    /**
     * The reluctant .*? stops at the first closing tag, so two adjacent tags become two pieces;
     * DOTALL lets a tag body span lines.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("\\[gaitag](.*?)\\[/gaitag]", Pattern.DOTALL);

    private TextSplitter() {
    }

    public static List<String> splitText(String text) {
        if (text == null || text.isEmpty()) {
            // Null or empty input gives an immutable empty list.
            return Collections.emptyList();
        }
        List<String> pieces = new ArrayList<>();
        Matcher matcher = TAG_PATTERN.matcher(text);
        int start = 0;
        while (matcher.find()) {
            // An empty gap between two tags adds no piece, because addPlainPieces loops only while
            // text remains.
            addPlainPieces(pieces, text.substring(start, matcher.start()));
            pieces.add(matcher.group());
            start = matcher.end();
        }
        addPlainPieces(pieces, text.substring(start));
        return pieces;
    }

    private static void addPlainPieces(List<String> pieces, String text) {
        int begin = 0;
        while (begin < text.length()) {
            int end = Math.min(begin + PIECE_LENGTH, text.length());
            // If the last char of a piece would be a high surrogate, the piece ends one char
            // earlier. For example, 19 letters followed by an emoji give a 19-char piece, and the
            // emoji starts the next piece.
            if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
                end--;
            }
            pieces.add(text.substring(begin, end));
            begin = end;
        }
    }
}
