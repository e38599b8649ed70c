/*
 * Serializable holder for one suggested question of a skill: an id, the question text and a
 * fileIds string, all set through the constructor or setters and read back unchanged.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;

/**
 * A suggested question of a skill.
 */
public class SuggestedAskData implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    /** The suggested question. */
    private String name;
    /**
     * A single String, not a list; nothing here splits or checks it, so its format is whatever the
     * writer used.
     */
    private String fileIds;

    public SuggestedAskData() {
    }

    public SuggestedAskData(String id, String name, String fileIds) {
        this.id = id;
        this.name = name;
        this.fileIds = fileIds;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileIds() {
        return fileIds;
    }

    public void setFileIds(String fileIds) {
        this.fileIds = fileIds;
    }
}
