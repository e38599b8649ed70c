/*
 * Finds personal data by running one regular expression per requested type over the text and
 * scoring each match in score. analyze returns every match that reaches the threshold, possibly
 * overlapping across types, and removeConflicts then keeps one winner per span. idCardCheckChar
 * and luhnCheckDigit are public so that MaskingEngine can build replacements that pass the same
 * checks. No state exists beyond the static patterns, so instances can be created freely.
 */
package kd.ai.gai.core.trust.analyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.RecognizerResult;

/**
 * Finds personal data in a text with one pattern recognizer per entity type. Numbers with a check
 * character (identity cards, bank cards) are scored by whether the check holds.
 */
public class RecognizerEngine {

    /**
     * Lookarounds on both ends stop a match from starting or ending inside a longer run of digits,
     * so 11 digits taken from a 20-digit number are not read as a phone number.
     */
    private static final String NOT_DIGIT_BEFORE = "(?<![0-9])";
    private static final String NOT_DIGIT_AFTER = "(?![0-9])";

    /**
     * Matches 11 digits with an optional space or hyphen after the third and the seventh digit,
     * e.g. 138 1234 5678.
     */
    private static final Pattern PHONE = Pattern.compile(
            NOT_DIGIT_BEFORE + "1[3-9][0-9](?:[ -]?[0-9]{4}){2}" + NOT_DIGIT_AFTER);
    private static final Pattern ID_CARD = Pattern.compile(
            "(?<![0-9A-Za-z])[1-9][0-9]{5}(?:18|19|20)[0-9]{2}(?:0[1-9]|1[0-2])(?:0[1-9]|[12][0-9]|3[01])[0-9]{3}[0-9Xx](?![0-9A-Za-z])");
    private static final Pattern EMAIL = Pattern.compile(
            "(?<![A-Za-z0-9._%+-])[A-Za-z0-9][A-Za-z0-9._%+-]*@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}(?![A-Za-z0-9-])");
    /**
     * Matches either 16 to 19 bare digits, or four groups of four digits split by spaces or
     * hyphens plus an optional tail of one to three digits. An all-digit 18-character identity
     * card number also matches the bare form.
     */
    private static final Pattern BANK_CARD = Pattern.compile(
            NOT_DIGIT_BEFORE + "(?:[1-9][0-9]{15,18}|[1-9][0-9]{3}(?:[ -][0-9]{4}){3}(?:[ -]?[0-9]{1,3})?)" + NOT_DIGIT_AFTER);

    private static final Map<EntityType, Pattern> PATTERNS = new EnumMap<>(EntityType.class);

    static {
        PATTERNS.put(EntityType.PHONE_NUMBER, PHONE);
        PATTERNS.put(EntityType.ID_CARD, ID_CARD);
        PATTERNS.put(EntityType.EMAIL, EMAIL);
        PATTERNS.put(EntityType.BANK_CARD, BANK_CARD);
    }

    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] ID_CHECK = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * All pieces of the given types found in text whose score reaches scoreThreshold, ordered by
     * position. Pieces of different types may overlap; see removeConflicts.
     */
    public List<RecognizerResult> analyze(String text, float scoreThreshold, List<EntityType> entityTypes) {
        List<RecognizerResult> results = new ArrayList<>();
        if (text == null || text.isEmpty() || entityTypes == null) {
            return results;
        }
        for (EntityType type : entityTypes) {
            Pattern pattern = type == null ? null : PATTERNS.get(type);
            if (pattern == null) {
                continue;
            }
            Matcher m = pattern.matcher(text);
            while (m.find()) {
                float score = score(type, m.group());
                // The above-zero test drops zero scores, such as a bank card number that fails
                // Luhn, even when scoreThreshold is 0.
                if (score > 0f && score >= scoreThreshold) {
                    results.add(new RecognizerResult(type, m.start(), m.end(), score));
                }
            }
        }
        results.sort(Comparator.comparingInt(RecognizerResult::getStart).thenComparingInt(RecognizerResult::getEnd));
        return results;
    }

    /**
     * Keeps one result per span of text: among overlapping results the higher score wins, then the
     * longer one, then the earlier one. The kept results are ordered by position.
     */
    public List<RecognizerResult> removeConflicts(List<RecognizerResult> results) {
        List<RecognizerResult> candidates = new ArrayList<>(results);
        // This is a greedy pick: candidates are sorted by score descending, then length
        // descending, then start, and each is kept only if it overlaps nothing kept so far. An
        // 18-digit identity card number with a valid check (0.95) beats the same digits read as a
        // bank card (0.8). With a wrong check (0.5), the bank card reading wins if Luhn holds.
        candidates.sort(Comparator.comparing(RecognizerResult::getScore, Collections.reverseOrder())
                .thenComparing(RecognizerResult::length, Collections.reverseOrder())
                .thenComparingInt(RecognizerResult::getStart));
        List<RecognizerResult> kept = new ArrayList<>(candidates.size());
        for (RecognizerResult candidate : candidates) {
            boolean overlaps = false;
            for (RecognizerResult k : kept) {
                if (k.overlaps(candidate)) {
                    overlaps = true;
                    break;
                }
            }
            if (!overlaps) {
                kept.add(candidate);
            }
        }
        kept.sort(Comparator.comparingInt(RecognizerResult::getStart));
        return kept;
    }

    private static float score(EntityType type, String value) {
        switch (type) {
            case PHONE_NUMBER:
                return 0.7f;
            case ID_CARD:
                // The pattern guarantees 18 characters, and a lower-case x is upper-cased before
                // the compare. A wrong check character still scores 0.5, so that match is kept
                // only when the threshold is at most 0.5.
                return idCardCheckChar(value.substring(0, 17)) == Character.toUpperCase(value.charAt(17)) ? 0.95f : 0.5f;
            case EMAIL:
                return 0.9f;
            case BANK_CARD:
                String digits = value.replaceAll("[^0-9]", "");
                return digits.length() >= 16 && digits.length() <= 19 && luhnValid(digits) ? 0.8f : 0f;
            default:
                return 0f;
        }
    }

    /** Check character of an identity card number from its first 17 digits. */
    public static char idCardCheckChar(CharSequence first17) {
        // Needs at least 17 characters, all digits. Each digit is multiplied by its weight in
        // ID_WEIGHTS, and the sum modulo 11 indexes ID_CHECK.
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (first17.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return ID_CHECK[sum % 11];
    }

    /** Luhn check digit to append to the given digits. */
    public static int luhnCheckDigit(CharSequence digitsWithoutCheck) {
        int sum = 0;
        // Doubling starts at the rightmost given digit because the check digit will sit to its
        // right. For "12": 2 doubled is 4, plus 1 gives 5, so the check digit is 5 and 125 passes.
        boolean dbl = true;
        for (int i = digitsWithoutCheck.length() - 1; i >= 0; i--) {
            int d = digitsWithoutCheck.charAt(i) - '0';
            if (dbl) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            dbl = !dbl;
        }
        // The outer % 10 turns a sum already ending in 0 into check digit 0 instead of 10.
        return (10 - sum % 10) % 10;
    }

    private static boolean luhnValid(String digits) {
        // Recomputes the check digit from all but the last digit and compares it with the last
        // one; callers pass at least 16 digits and nothing else.
        return luhnCheckDigit(digits.substring(0, digits.length() - 1)) == digits.charAt(digits.length() - 1) - '0';
    }
}
