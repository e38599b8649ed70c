// Stand-in of the host platform API (kd.bos): a multi-language text of an enum constant; the stand-in has one language.
package kd.bos.multilang;

import java.io.Serializable;

public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String text;
    private final String resId;
    private final String app;

    public MultiLangEnumBridge(String text, String resId, String app) {
        this.text = text;
        this.resId = resId;
        this.app = app;
    }

    public String loadKDString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
