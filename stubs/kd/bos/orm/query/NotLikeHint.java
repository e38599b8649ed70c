// Stand-in of the host platform API (kd.bos): the hint of a not like filter.
package kd.bos.orm.query;

public class NotLikeHint extends QFilterHint {
    private static final long serialVersionUID = 1L;

    public NotLikeHint(boolean appendLeftPercent, boolean appendRightPercent, boolean escape) {
        super(appendLeftPercent, appendRightPercent, escape);
    }
}
