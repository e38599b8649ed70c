/*
 * Serializable description of one skill shown in a chat session: its identity, texts, suggested
 * questions, kind, source and display settings. Values arrive through the setters or the
 * six-argument constructor. getTypeByName turns a type name sent as text back into the Type enum,
 * ignoring case.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.enuz.SkillSrcEnum;

/**
 * A skill (agent or task process) offered in a chat session.
 */
public class Skill implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    private String name;
    private String des;
    private String serviceDes;
    /**
     * Held as given: the setter and constructor keep the caller's list and the getter hands out
     * that same list, so changes made through either side are shared.
     */
    private List<SuggestedAskData> suggestedAsks;
    /**
     * Null until set, because the constructor does not take it; getTypeByName also yields null for
     * an unknown name.
     */
    private Type type;
    private SkillSrcEnum skillSrc;
    /**
     * Primitive, so a skill whose order was never set reads as 0.
     */
    private int order;
    private String picture;
    private String prologue;
    private String bgColor;

    public Skill() {
    }

    /**
     * Fills only the identity, the texts and the suggested questions. type and skillSrc stay null,
     * order stays 0, and picture, prologue and bgColor stay null.
     */
    public Skill(String id, String number, String name, String des, String serviceDes, List<SuggestedAskData> suggestedAsks) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.des = des;
        this.serviceDes = serviceDes;
        this.suggestedAsks = suggestedAsks;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getServiceDes() {
        return serviceDes;
    }

    public void setServiceDes(String serviceDes) {
        this.serviceDes = serviceDes;
    }

    public List<SuggestedAskData> getSuggestedAsks() {
        return suggestedAsks;
    }

    public void setSuggestedAsks(List<SuggestedAskData> suggestedAsks) {
        this.suggestedAsks = suggestedAsks;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public SkillSrcEnum getSkillSrc() {
        return skillSrc;
    }

    public void setSkillSrc(SkillSrcEnum skillSrc) {
        this.skillSrc = skillSrc;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPrologue() {
        return prologue;
    }

    public void setPrologue(String prologue) {
        this.prologue = prologue;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    /**
     * The type whose name equals the given name ignoring case ("process" gives PROCESS); null for
     * an unknown or null name.
     */
    public static Type getTypeByName(String name) {
        // Linear scan over both constants. equalsIgnoreCase returns false for a null argument, so
        // a null name falls through to null instead of throwing. Example: "Agent" matches AGENT on
        // the first pass.
        for (Type type : Type.values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Kind of skill; the name is what the API sends and what is stored as the message skill type.
     */
    public enum Type {
        /**
         * These constant names are the values getTypeByName matches against, so renaming one stops
         * existing stored or sent names from resolving.
         */
        AGENT,
        PROCESS
    }
}
