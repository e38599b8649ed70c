/*
 * Data holder for a chat request a user starts in the flow engine: the input text, the chosen
 * skill's id and type, and a map of string input parameters. It has accessors only, with no
 * validation.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Message;

/**
 * <p>
 *     流程引擎用户主动发起的chat消息。
 * </p>
 *
 */
public class ChatMessage extends Message {

    /**
     * These fields are package-private, so classes in the same package can read or write them
     * without the accessors.
     */
    String userInput;
    long skillId;
    Skill.Type skillType;

    Map<String, String> inParaMap;

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public long getSkillId() {
        return skillId;
    }

    public void setSkillId(long skillId) {
        this.skillId = skillId;
    }

    public Skill.Type getSkillType() {
        return skillType;
    }

    public void setSkillType(Skill.Type skillType) {
        this.skillType = skillType;
    }

    public Map<String, String> getInParaMap() {
        return inParaMap;
    }

    public void setInParaMap(Map<String, String> inParaMap) {
        this.inParaMap = inParaMap;
    }
}
