/*
 * Each constant carries the lower-case text stored for it. Compare stored values with getId(),
 * since name() gives the upper-case "USER" or "AUTO".
 */
package kd.ai.gai.core.enuz;

/**
 * How the skill of a message was chosen; the id is stored as the message skillsrc.
 */
public enum SkillSrcEnum {
    /** Selected by the user. */
    USER("user"),
    /** Recognized automatically. */
    AUTO("auto");

    private final String id;

    SkillSrcEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
