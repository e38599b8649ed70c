// Stand-in of the host platform API (kd.bos): setting values are never encrypted in the stand-in, so nothing is decoded.
package kd.bos.encrypt;

public class Encrypters {
    public static boolean isEncrypted(String value) {
        return false;
    }

    /** Returns its input: the stand-in stores no encrypted values. */
    public static String decode(String value) {
        return value;
    }
}
