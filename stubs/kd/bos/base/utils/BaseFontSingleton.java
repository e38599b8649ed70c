// Stand-in of the host platform API (kd.bos): the platform's fonts (AWT logical font names here).
package kd.bos.base.utils;

public class BaseFontSingleton {
    private static final BaseFontSingleton INSTANCE = new BaseFontSingleton();

    public static BaseFontSingleton getFont() {
        return INSTANCE;
    }

    /** A font name for Chinese text: the logical "SansSerif", which AWT maps to an installed CJK font when there is one. */
    public String getChineseFont() {
        return "SansSerif";
    }
}
