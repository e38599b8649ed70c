// Stand-in of the host platform API (kd.bos): the open style of a shown form (show type and inline css).
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private ShowType showType = ShowType.Modal;
    private StyleCss inlineStyleCss;

    public ShowType getShowType() { return showType; }
    public void setShowType(ShowType showType) { this.showType = showType; }
    public StyleCss getInlineStyleCss() { return inlineStyleCss; }
    public void setInlineStyleCss(StyleCss inlineStyleCss) { this.inlineStyleCss = inlineStyleCss; }
}
