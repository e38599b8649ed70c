/*
 * Configures a recommendation step: an on/off flag, the question, how questions are produced (read
 * from a QA library or generated by a model) and how many, plus repository ids, a similarity
 * value, a model number and a user prompt. The generation way is stored as a plain string. The
 * nested GenerateWay enum's parseByValue converts it back to a constant.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;

public class RecommendAction extends Action{


    private static final long serialVersionUID = 8036144950254250437L;

    /**
     * The boxed fields (Boolean, Integer, Float) default to null. A caller must check them before
     * unboxing, or a NullPointerException follows.
     */
    private Boolean enable;
    // 用户提问
    private String question;

    // 问题生成方式
    private String generateWay;
    // 生成问题数量
    private Integer generateNum;

    private List<Long>  repoIdList;
    private Float similarity;


    // 大模型配置编号
    private String llmNumber;

    // 用户提示词
    private String userPrompt;

    public Float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(Float similarity) {
        this.similarity = similarity;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getGenerateWay() {
        return generateWay;
    }

    public void setGenerateWay(String generateWay) {
        this.generateWay = generateWay;
    }

    public Integer getGenerateNum() {
        return generateNum;
    }

    public void setGenerateNum(Integer generateNum) {
        this.generateNum = generateNum;
    }

    public List<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(List<Long> repoIdList) {
        this.repoIdList = repoIdList;
    }

    public String getLlmNumber() {
        return llmNumber;
    }

    public void setLlmNumber(String llmNumber) {
        this.llmNumber = llmNumber;
    }

    public String getUserPrompt() {
        return userPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    @Override
    public String toString() {
        // id and name are fields inherited from Action. They are printed after this class's own
        // fields.
        return "RecommendAction{" +
                "enable=" + enable +
                ", question='" + question + '\'' +
                ", generateWay='" + generateWay + '\'' +
                ", generateNum=" + generateNum +
                ", repoIdList=" + repoIdList +
                ", similarity=" + similarity +
                ", llmNumber='" + llmNumber + '\'' +
                ", userPrompt='" + userPrompt + '\'' +
                ", id=" + id +
                ", name='" + name + '\'' +
                '}';
    }

    @Getter
    public enum GenerateWay {
        QA("qa", "QA库读取"),
        LLM("llm", "大模型生成");


        private final String value;
        private final String desc;

        /**
         * Scans the constants in declaration order and compares each stored value with
         * StringUtils.equals, which is null-safe and case-sensitive. For example, "llm" gives LLM,
         * while "LLM", an unknown string or null falls through to null, so callers must handle a
         * null result.
         */
        public static GenerateWay parseByValue(String value) {
            GenerateWay[] values = GenerateWay.values();
            for (GenerateWay generateWay : values) {
                if (StringUtils.equals(generateWay.getValue(), value)) {
                    return generateWay;
                }
            }
            return null;
        }


        GenerateWay(String value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        /**
         * Overridden so that printing a constant shows its value and description, for example QA
         * prints as GenerateWay{value='qa', desc='...'}, instead of only the constant name.
         */
        @Override
        public String toString() {
            return "GenerateWay{" +
                    "value='" + value + '\'' +
                    ", desc='" + desc + '\'' +
                    '}';
        }
    }
}
