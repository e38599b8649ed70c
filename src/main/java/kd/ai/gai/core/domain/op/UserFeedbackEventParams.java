/*
 * Carries one user-feedback event: the environment, the chat and trace identifiers, the feedback
 * type, the chosen reason codes with free text, the operation time and an optional error message.
 * It can also carry a FeedParams bundle. Each constructor fills a different subset of these and
 * leaves the rest at Java defaults. convertContentName turns the comma-separated reason codes in
 * contentType into display names, using contentType2Name and the nested CONTENT_TYPE table. A zero
 * time is replaced by the current time only when it is set through setOpTimeTs.
 */
package kd.ai.gai.core.domain.op;

import kd.ai.gai.core.domain.dto.FeedParams;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.StringUtils;

public class UserFeedbackEventParams extends EventParams {

    private SLIDEENV slideenv;

    public UserFeedbackEventParams() {
    }

    /**
     * Fills only the environment and the FeedParams bundle, so the trace and time fields stay 0,
     * and opType keeps its YES default.
     */
    public UserFeedbackEventParams(SLIDEENV slideenv, FeedParams feedParams) {
        this.slideenv = slideenv;
        this.feedParams = feedParams;
    }

    /**
     * Assigns opTimeTs directly rather than through setOpTimeTs, so a 0 passed here stays 0
     * instead of becoming the current time.
     */
    public UserFeedbackEventParams(SLIDEENV slideenv, String chatTraceId, long traceId, String feedbackType, long opTimeTs) {
        this.slideenv = slideenv;
        this.chatTraceId = chatTraceId;
        this.traceId = traceId;
        this.feedbackType = feedbackType;
        this.opTimeTs = opTimeTs;
    }

    public UserFeedbackEventParams(SLIDEENV slideenv, String chatTraceId, long traceId, String feedbackType, long opTimeTs, String errorMsg) {
        this.slideenv = slideenv;
        this.chatTraceId = chatTraceId;
        this.traceId = traceId;
        this.feedbackType = feedbackType;
        this.opTimeTs = opTimeTs;
        this.errorMsg = errorMsg;
    }

    /**
     * The only constructor that overrides opType. The others keep the EnableEnum.YES default.
     */
    public UserFeedbackEventParams(SLIDEENV slideenv, String chatTraceId, long traceId, String feedbackType, long opTimeTs, String contentType, String content, int opType) {
        this.slideenv = slideenv;
        this.chatTraceId = chatTraceId;
        this.traceId = traceId;
        this.feedbackType = feedbackType;
        this.opTimeTs = opTimeTs;
        this.contentType = contentType;
        this.content = content;
        this.opType = opType;
    }

    private String chatTraceId;
    private long traceId;
    private String feedbackType;
    private String contentType;
    private String content;
    private long opTimeTs;
    private String errorMsg;

    private FeedParams feedParams;

    /**
     * Defaults to the YES key, so an instance built without an explicit opType carries that value.
     */
    private int opType = EnableEnum.YES.getKey();

    public SLIDEENV getSlideenv() {
        return slideenv;
    }

    public void setSlideenv(SLIDEENV slideenv) {
        this.slideenv = slideenv;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public long getTraceId() {
        return traceId;
    }

    public void setTraceId(long traceId) {
        this.traceId = traceId;
    }

    public String getFeedbackType() {
        return feedbackType;
    }

    public void setFeedbackType(String feedbackType) {
        this.feedbackType = feedbackType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getOpTimeTs() {
        return opTimeTs;
    }

    /**
     * A value of 0 means "unset": for example, setOpTimeTs(0) stores the current KDDateUtils time
     * in milliseconds, while any non-zero value, including negatives, is stored as given.
     */
    public void setOpTimeTs(long opTimeTs) {
        if (opTimeTs == 0L) {
            opTimeTs = KDDateUtils.now().getTime();
        }
        this.opTimeTs = opTimeTs;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public FeedParams getFeedParams() {
        return feedParams;
    }

    public void setFeedParams(FeedParams feedParams) {
        this.feedParams = feedParams;
    }

    public int getOpType() {
        return opType;
    }

    public void setOpType(int opType) {
        this.opType = opType;
    }

    /**
     * Returns null for a null, empty or whitespace-only contentType. Otherwise it maps each
     * comma-separated code to its CONTENT_TYPE name and rejoins the names with commas. For
     * example, "1,3" becomes "内容不准确,操作不方便".
     */
    public String convertContentName() {
        if (StringUtils.isBlank(this.contentType)) {
            return null;
        }
        String[] split = this.contentType.split(",");
        StringBuilder b = new StringBuilder();
        for (String s : split) {
            b.append(contentType2Name(s)).append(",");
        }
        // The guard is needed because the split can yield no elements: for contentType "," it
        // gives an empty array, nothing is appended, and the method returns an empty string.
        if (b.length() > 0) {
            b.deleteCharAt(b.length() - 1);
        }
        return b.toString();
    }

    /**
     * Compares the code exactly against each constant's value with no trimming, so " 2" finds no
     * constant. A code that matches no constant returns null.
     */
    public String contentType2Name(String contentType) {
        for (CONTENT_TYPE contentTypeEnum : CONTENT_TYPE.values()) {
            if (contentTypeEnum.getValue().equals(contentType)) {
                return contentTypeEnum.getName();
            }
        }
        return null;
    }

    /**
     * Maps each stored feedback code ("1" to "3") to the display name that convertContentName
     * returns. The constructor takes the value first and the name second.
     */
    public enum CONTENT_TYPE {

        //内容不准确
        CONTENT_NOT_ACCURATE("1", "内容不准确"),
        //答非所问
        ANSWER_NOT_RELATED("2", "答非所问"),
        //操作不方便
        OPERATION_NOT_EASY("3", "操作不方便");

        private final String name;
        private final String value;

        CONTENT_TYPE(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }

}
