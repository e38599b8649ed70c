/*
 * Converts text to pinyin one char at a time with pinyin4j, building a fresh output format on
 * every call so that no formatter is shared between threads.
 */
package kd.ai.gai.core.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音，用于按名称的拼音排序
 */
public class PinyinUtils {

    private PinyinUtils() {
    }

    /**
     * 每个汉字换成它的第一个读音（小写、无声调，ü 写作 v），其它字符原样保留。
     * 例如 "任务流A1" 得 "renwuliuA1"；null 得 ""。
     */
    public static String getPinYin(String text) {
        if (text == null) {
            return "";
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        // Reserves three output chars per input char as a starting guess; the builder grows if
        // readings are longer.
        StringBuilder sb = new StringBuilder(text.length() * 3);
        for (char c : text.toCharArray()) {
            String[] readings = null;
            try {
                // Characters pinyin4j has no reading for give null, so they fall through to the
                // else branch unchanged. For a character with several readings, only the first is
                // used.
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // the format above is a valid combination
            }
            if (readings != null && readings.length > 0) {
                sb.append(readings[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
