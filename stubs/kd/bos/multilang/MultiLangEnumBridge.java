// Stand-in of the host platform API (kd.bos): a multi-language text of an enum constant; the stand-in has one
// language, so it is the same text holder as dataentity.resource.promptenum.MultiLangEnumBridge.
package kd.bos.multilang;

public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {
    private static final long serialVersionUID = 1L;

    public MultiLangEnumBridge(String text, String resId, String app) {
        super(text, resId, app);
    }
}
