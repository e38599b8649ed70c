// Stand-in of the host platform API (kd.bos): how a like-style filter value is completed (% on the left/right, escaping).
package kd.bos.orm.query;

public class QFilterHint implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    /** value% */
    public static final QFilterHint STARTWITH = new LikeHint(false, true, true);
    /** %value% */
    public static final QFilterHint CONTAINS = new LikeHint(true, true, true);

    private final boolean appendLeftPercent;
    private final boolean appendRightPercent;
    private final boolean escape;

    protected QFilterHint(boolean appendLeftPercent, boolean appendRightPercent, boolean escape) {
        this.appendLeftPercent = appendLeftPercent;
        this.appendRightPercent = appendRightPercent;
        this.escape = escape;
    }

    public boolean isAppendLeftPercent() {
        return appendLeftPercent;
    }

    public boolean isAppendRightPercent() {
        return appendRightPercent;
    }

    public boolean isEscape() {
        return escape;
    }
}
