/*
 * A result built once by the three-argument constructor, with getters only. The constructor copies
 * code and errMsg from a Result2User and keeps the vector list and token count as given.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

/**
 * Parsed embedding reply: the code and error message of the underlying call, one vector per input
 * text (in input order) and the tokens used.
 */
public class Result4Embedding {
    private String code;
    private String errMsg;
    private List<List<Float>> vectorList;
    /**
     * usedToken is boxed, so an unknown token count stays null rather than 0.
     */
    private Integer usedToken;

    public Result4Embedding() {
    }

    public Result4Embedding(Result2User result2User, List<List<Float>> vectorList, Integer usedToken) {
        // A null result2User does not throw; code and errMsg simply stay null.
        if (result2User != null) {
            this.code = result2User.getCode();
            this.errMsg = result2User.getErrMsg();
        }
        this.vectorList = vectorList;
        this.usedToken = usedToken;
    }

    public String getCode() {
        return code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public List<List<Float>> getVectorList() {
        return vectorList;
    }

    public Integer getUsedToken() {
        return usedToken;
    }
}
