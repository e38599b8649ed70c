// Stand-in of the host platform API (kd.bos): a text with values per language.
package kd.bos.dataentity.entity;

public interface ILocaleString extends java.io.Serializable {
    /** The value in the current language (falling back to the default language, then to any value). */
    String getLocaleValue();

    void setLocaleValue(String value);

    String getItem(String lang);

    void setItem(String lang, String value);
}
