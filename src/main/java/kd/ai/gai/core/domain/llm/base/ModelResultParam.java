/*
 * Pairs a result string with two flags, stream and isSearchInfo. There is no no-argument
 * constructor, so stream and result are always given when an instance is made.
 */
package kd.ai.gai.core.domain.llm.base;

public class ModelResultParam {
    private boolean stream;
    private String result;
    private boolean isSearchInfo;

    /**
     * Leaves isSearchInfo at false, the boolean default.
     */
    public ModelResultParam(boolean stream, String result) {
        this.stream = stream;
        this.result = result;
    }

    public ModelResultParam(boolean stream, String result, boolean isSearchInfo) {
        this.stream = stream;
        this.result = result;
        this.isSearchInfo = isSearchInfo;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isSearchInfo() {
        return isSearchInfo;
    }

    /**
     * Writes the field isSearchInfo; the parameter has a different name, so no this. is needed.
     */
    public void setSearchInfo(boolean searchInfo) {
        isSearchInfo = searchInfo;
    }
}
