/*
 * Seals a text with AES-GCM under a key the caller supplies and returns a single Base64 string. A
 * fresh random IV is prepended on each call, so the receiver needs only the key.
 */
package kd.ai.gai.core.audio;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts an audio connection config for the client, which holds the key (AudioParam.ek) to open it.
 * Format: AES-GCM with a 128-bit tag; the text is Base64 of the 12-byte random IV followed by the cipher text
 * and its tag (the layout Web Crypto's AES-GCM decrypt takes).
 */
public class CryptoUtils {

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    /**
     * One SecureRandom instance serves all calls.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtils() {
    }

    /**
     * Encrypts the UTF-8 text with the AES key (16, 24 or 32 bytes; 32 for AES-256).
     *
     * @return Base64 of IV + cipher text + tag
     */
    public static String encrypt(String text, byte[] key) throws GeneralSecurityException {
        // GCM must never reuse an IV under the same key, so every call draws a new one.
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        // A key of any length other than 16, 24 or 32 bytes makes init throw InvalidKeyException,
        // which is a GeneralSecurityException.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        // doFinal returns the cipher text with the 16-byte tag appended. For example, a 5-byte
        // text gives 12 + 5 + 16 = 33 bytes, which encode to 44 Base64 characters.
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }
}
