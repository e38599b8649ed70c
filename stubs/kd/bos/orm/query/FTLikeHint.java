// Stand-in of the host platform API (kd.bos): the hint of a full-text like (run as like) filter.
package kd.bos.orm.query;

public class FTLikeHint extends QFilterHint {
    private static final long serialVersionUID = 1L;

    public FTLikeHint(boolean appendLeftPercent, boolean appendRightPercent, boolean escape) {
        super(appendLeftPercent, appendRightPercent, escape);
    }
}
