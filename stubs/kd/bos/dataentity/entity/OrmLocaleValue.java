// Stand-in of the host platform API (kd.bos): the value of a multi-language field of a DynamicObject.
package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * The of method copies a Map's pairs, but keeps only the current-language text of another locale
 * string.
 */
public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public static OrmLocaleValue of(Object value) {
        OrmLocaleValue v = new OrmLocaleValue();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                v.setItem(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        } else if (value instanceof ILocaleString) {
            v.setLocaleValue(((ILocaleString) value).getLocaleValue());
        } else if (value != null) {
            v.setLocaleValue(String.valueOf(value));
        }
        return v;
    }
}
