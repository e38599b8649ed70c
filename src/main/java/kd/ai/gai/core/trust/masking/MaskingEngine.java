/*
 * Works in two passes over recognizer results. masking swaps each found piece for a generated
 * replacement of the same type and records the pair in the caller's set. deMasking later scans the
 * model's answer, looks each found piece up by its replacement text and puts the original back.
 * The mutable Set<MaskingInfo> is the only link between the two calls, so the same set must be
 * passed to both. Every replacement is checked to be recognized again as one whole piece, which is
 * what lets deMasking find it in the answer.
 */
package kd.ai.gai.core.trust.masking;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import kd.ai.gai.core.trust.analyzer.RecognizerEngine;
import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.MaskingInfo;
import kd.ai.gai.core.trust.model.MaskingResult;
import kd.ai.gai.core.trust.model.RecognizerResult;

/**
 * Replaces personal data with stand-ins of the same kind and shape (a phone number by another phone
 * number, an identity card number by another valid one, ...), so the model still reads a sensible
 * text, and puts the originals back into the model's answer. The same original always gets the same
 * stand-in within one masking record set, and a stand-in is itself found again by the recognizers,
 * which is how deMasking locates it in the answer.
 */
public class MaskingEngine {

    private static final Random RANDOM = new SecureRandom();
    /**
     * After this many rejected candidates, standInOf gives up with an IllegalStateException.
     */
    private static final int MAX_TRIES = 50;
    /**
     * The first 26 characters are letters, so an e-mail local part can be made to start with a
     * letter.
     */
    private static final String LOCAL_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Masks the recognized pieces of text (non-overlapping, as removeConflicts leaves them). New
     * maskings are added to maskingInfos.
     */
    public MaskingResult masking(String text, List<RecognizerResult> results, Set<MaskingInfo> maskingInfos) {
        StringBuilder out = new StringBuilder(text.length());
        // pos is the end of the last replaced piece. Results must be sorted by start, and one
        // starting before pos overlaps a replaced piece and is skipped. For example, "call
        // 13812345678 now" with [5,16) gives "call " plus the replacement plus " now".
        int pos = 0;
        for (RecognizerResult r : results) {
            if (r.getStart() < pos) {
                continue;
            }
            String original = text.substring(r.getStart(), r.getEnd());
            out.append(text, pos, r.getStart()).append(standInOf(r.getEntityType(), original, maskingInfos));
            pos = r.getEnd();
        }
        out.append(text.substring(pos));
        return new MaskingResult(out.toString());
    }

    /**
     * Puts back the original of every recognized piece of text that is a stand-in recorded in
     * maskingInfos; other pieces stay as they are.
     */
    public String deMasking(String text, List<RecognizerResult> results, Set<MaskingInfo> maskingInfos) {
        StringBuilder out = new StringBuilder(text.length());
        int pos = 0;
        for (RecognizerResult r : results) {
            if (r.getStart() < pos) {
                continue;
            }
            String piece = text.substring(r.getStart(), r.getEnd());
            // The lookup is by exact replacement text, so a piece the model changed, even by one
            // separator, is left as it is.
            MaskingInfo info = findByMasking(piece, maskingInfos);
            out.append(text, pos, r.getStart()).append(info == null ? piece : info.getOriginalText());
            pos = r.getEnd();
        }
        out.append(text.substring(pos));
        return out.toString();
    }

    private static String standInOf(EntityType type, String original, Set<MaskingInfo> maskingInfos) {
        // An original already recorded for the same type reuses its replacement, so repeats in one
        // text, or across calls sharing the set, map to one value.
        for (MaskingInfo info : maskingInfos) {
            if (info.getEntityType() == type && original.equals(info.getOriginalText())) {
                return info.getMaskingText();
            }
        }
        RecognizerEngine recognizer = new RecognizerEngine();
        for (int i = 0; i < MAX_TRIES; i++) {
            String candidate = generate(type, original);
            // A candidate is rejected if it equals the original, is not recognized as a single
            // whole piece, or is already some record's replacement or original. The last test
            // keeps the deMasking lookup unambiguous.
            if (!candidate.equals(original) && isWhole(recognizer, candidate, type) && !isTaken(candidate, maskingInfos)) {
                maskingInfos.add(new MaskingInfo(type, original, candidate));
                return candidate;
            }
        }
        throw new IllegalStateException("No stand-in found for a piece of type " + type);
    }

    private static boolean isWhole(RecognizerEngine recognizer, String candidate, EntityType type) {
        // The 0.6 threshold passes phones (0.7), bank cards (0.8) and e-mails (0.9). It passes
        // only those identity card numbers whose check character holds (0.95 versus 0.5).
        List<RecognizerResult> found = recognizer.analyze(candidate, 0.6f, Collections.singletonList(type));
        return found.size() == 1 && found.get(0).getStart() == 0 && found.get(0).getEnd() == candidate.length();
    }

    private static boolean isTaken(String candidate, Set<MaskingInfo> maskingInfos) {
        for (MaskingInfo info : maskingInfos) {
            if (candidate.equals(info.getMaskingText()) || candidate.equals(info.getOriginalText())) {
                return true;
            }
        }
        return false;
    }

    private static MaskingInfo findByMasking(String piece, Set<MaskingInfo> maskingInfos) {
        for (MaskingInfo info : maskingInfos) {
            if (piece.equals(info.getMaskingText())) {
                return info;
            }
        }
        return null;
    }

    private static String generate(EntityType type, String original) {
        switch (type) {
            case PHONE_NUMBER:
                // keeps the first three digits (the network prefix) and any separators
                return randomDigitsAfter(original, 3);
            case BANK_CARD: {
                // keeps the issuer prefix (first six digits) and separators, new account digits, valid check digit
                String s = randomDigitsAfter(original, 6);
                int last = lastDigitIndex(s);
                // The digits before the last one, with separators removed, feed the Luhn
                // computation, and the last digit is then replaced by the resulting check digit.
                String digits = s.substring(0, last).replaceAll("[^0-9]", "");
                return s.substring(0, last) + RecognizerEngine.luhnCheckDigit(digits) + s.substring(last + 1);
            }
            case ID_CARD: {
                // keeps the province (first two digits); new region, birth date, sequence and check character
                StringBuilder sb = new StringBuilder(original.substring(0, 2));
                for (int i = 0; i < 4; i++) {
                    sb.append(RANDOM.nextInt(10));
                }
                // Years run from 1960 to 2005 and days from 01 to 28, so every month gives a real
                // date that fits the identity card pattern. The 17 characters built so far feed
                // idCardCheckChar.
                sb.append(1960 + RANDOM.nextInt(46));
                sb.append(String.format("%02d%02d", 1 + RANDOM.nextInt(12), 1 + RANDOM.nextInt(28)));
                for (int i = 0; i < 3; i++) {
                    sb.append(RANDOM.nextInt(10));
                }
                return sb.append(RecognizerEngine.idCardCheckChar(sb)).toString();
            }
            case EMAIL: {
                // new local part of the same length (at least 3), same domain
                int at = original.lastIndexOf('@');
                int len = Math.max(3, at);
                StringBuilder sb = new StringBuilder(len);
                sb.append(LOCAL_CHARS.charAt(RANDOM.nextInt(26)));
                for (int i = 1; i < len; i++) {
                    sb.append(LOCAL_CHARS.charAt(RANDOM.nextInt(LOCAL_CHARS.length())));
                }
                // substring(at) keeps the @ and the whole domain.
                return sb.append(original.substring(at)).toString();
            }
            default:
                throw new IllegalArgumentException("Unknown entity type " + type);
        }
    }

    /** original with every digit after the first keep digits replaced by a random digit. */
    private static String randomDigitsAfter(String original, int keep) {
        StringBuilder sb = new StringBuilder(original.length());
        int digits = 0;
        for (int i = 0; i < original.length(); i++) {
            char c = original.charAt(i);
            if (c >= '0' && c <= '9') {
                // For example, keep 3 on "138-1234-5678" keeps 138 and both hyphens and draws the
                // other eight digits at random.
                sb.append(digits < keep ? c : (char) ('0' + RANDOM.nextInt(10)));
                digits++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static int lastDigitIndex(String s) {
        for (int i = s.length() - 1; i >= 0; i--) {
            if (s.charAt(i) >= '0' && s.charAt(i) <= '9') {
                return i;
            }
        }
        // Returns -1 only for a text without digits, which a bank card piece never is.
        return -1;
    }
}
