/*
 * Carries the settings for a recommended-questions node. These are an enable switch, the question,
 * the generation way and count, knowledge repository ids, a similarity threshold, the model number
 * and a user prompt. buildMessageByAction copies all eight values from a RecommendAction through
 * the full constructor, and toString prints every one of them.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;

import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.flow.RecommendAction;

public class RecommendNodeMessage extends Message {
    /**
     * Pins the serialization version id for this class.
     */
    private static final long serialVersionUID = 9213591054671255253L;

    //功能开关
    private Boolean enable;
    //问题
    private String question;

    //推荐问生成方式
    private String generateWay;

    //生成推荐问数量
    private Integer generateNum;
    //需要推荐问的知识库id
    private List<Long> repoIdList;

    //概率阈值
    private Float similarity;
    //推荐问生成模型编号
    private String llmNumber;

    private String userPrompt;

    /**
     * Leaves every field null; values then come only from the setters.
     */
    public RecommendNodeMessage() {
    }

    /**
     * Stores each argument as given, including the repoIdList reference, so later changes to that
     * list are visible through this message.
     */
    public RecommendNodeMessage(Boolean enable, String question, String generateWay, Integer generateNum, List<Long> repoIdList, Float similarity, String llmNumber, String userPrompt) {
        this.enable = enable;
        this.question = question;
        this.generateWay = generateWay;
        this.generateNum = generateNum;
        this.repoIdList = repoIdList;
        this.similarity = similarity;
        this.llmNumber = llmNumber;
        this.userPrompt = userPrompt;
    }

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
        return "RecommendNodeMessage{" +
                "enable=" + enable +
                ", question='" + question + '\'' +
                ", generateWay='" + generateWay + '\'' +
                ", generateNum=" + generateNum +
                ", repoIdList=" + repoIdList +
                ", similarity=" + similarity +
                ", llmNumber='" + llmNumber + '\'' +
                ", userPrompt='" + userPrompt + '\'' +
                '}';
    }

    /**
     * Returns null for a null action instead of throwing. Otherwise each action getter feeds the
     * constructor argument of the same meaning, so an action with generateNum 3 and similarity 0.8
     * yields a message with those same two values.
     */
    public static RecommendNodeMessage buildMessageByAction(RecommendAction action) {
        if (action == null) {
            return null;
        }
        RecommendNodeMessage message = new RecommendNodeMessage(action.getEnable(),action.getQuestion(),
                action.getGenerateWay(), action.getGenerateNum(), action.getRepoIdList(),
                action.getSimilarity(), action.getLlmNumber(), action.getUserPrompt());
        return message;
    }
}
