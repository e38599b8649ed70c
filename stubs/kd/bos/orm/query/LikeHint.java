// Stand-in of the host platform API (kd.bos): the hint of a like filter.
package kd.bos.orm.query;

public class LikeHint extends QFilterHint {
    private static final long serialVersionUID = 1L;

    public LikeHint(boolean appendLeftPercent, boolean appendRightPercent, boolean escape) {
        super(appendLeftPercent, appendRightPercent, escape);
    }
}
