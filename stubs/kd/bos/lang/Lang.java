// Stand-in of the host platform API (kd.bos): a user interface language.
package kd.bos.lang;

import kd.bos.session.SystemPropertyUtils;

public enum Lang {
    zh_CN("zh-CN"), zh_TW("zh-TW"), en_US("en-US");

    private final String langTag;

    Lang(String langTag) {
        this.langTag = langTag;
    }

    public String getLangTag() {
        return langTag;
    }

    /** The language of setting context.lang (default zh_CN). */
    public static Lang defaultLang() {
        String name = SystemPropertyUtils.getProperty("context.lang", "zh_CN");
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(name) || l.langTag.equalsIgnoreCase(name)) {
                return l;
            }
        }
        return zh_CN;
    }
}
