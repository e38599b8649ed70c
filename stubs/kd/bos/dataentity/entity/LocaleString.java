// Stand-in of the host platform API (kd.bos): a text with values per language (language code -> text).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores language-to-text pairs in a HashMap; getLocaleValue tries the request's language, then
 * zh_CN, then GLang, then any non-null value, and currentLang falls back to zh_CN when there is no
 * context or language.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        setItem(lang, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                ls.setItem(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        }
        return ls;
    }

    /** The current language of the request context (setting context.lang, default zh_CN). */
    static String currentLang() {
        try {
            kd.bos.context.RequestContext rc = kd.bos.context.RequestContext.get();
            if (rc != null && rc.getLang() != null) {
                return rc.getLang().name();
            }
        } catch (RuntimeException ignored) {
            // no context: default language
        }
        return "zh_CN";
    }

    @Override
    public String getLocaleValue() {
        String v = get(currentLang());
        if (v == null) {
            v = get("zh_CN");
        }
        if (v == null) {
            v = get("GLang");
        }
        if (v == null) {
            for (String x : values()) {
                if (x != null) {
                    return x;
                }
            }
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
