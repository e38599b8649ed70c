/*
 * Two static helpers that are meant to be chained. The MD5 hex of appid plus ts is passed as the
 * text to HmacSHA1Encrypt, with the secret key as the key.
 */
package kd.ai.gai.core.audio.xunfei;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Digests of Xunfei's signed connection URL (signa = Base64(HmacSHA1(MD5(appid + ts), secret key))).
 */
public class EncryptUtil {

    private EncryptUtil() {
    }

    /** MD5 of the UTF-8 text as 32 lower-case hex digits. */
    public static String MD5(String text) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // Hex writes two lower-case digits per byte and keeps leading zeros, so the 16-byte digest
        // always becomes 32 characters.
        return Hex.encodeHexString(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** HMAC-SHA1 of the UTF-8 text keyed with the UTF-8 key, Base64 encoded. */
    public static String HmacSHA1Encrypt(String text, String key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The 20-byte HMAC encodes to 28 Base64 characters, the last of which is one '=' of
        // padding.
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
