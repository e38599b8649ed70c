/*
 * Mutable bean holding one repository's identity, owning organization, index settings, type,
 * description, status, progress and last change time. It is filled either through the
 * eleven-argument constructor or through the no-argument constructor and setters. Every getter and
 * setter passes its value through unchanged.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

/**
 * A knowledge repository with its indexing status and progress (0..1).
 */
public class GaiRepoData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * id is a primitive long, so an instance from the no-argument constructor reports 0 until it
     * is set.
     */
    private long id;
    private String number;
    private String name;
    /**
     * useorg is boxed and may stay null.
     */
    private Long useorg;
    private String indexMethod;
    private boolean enableFT;
    private String type;
    private String desc;
    /**
     * status is a free String; the class does not limit which values it takes.
     */
    private String status;
    /**
     * process is a float fraction, so 0.5 means half done. It is stored as given and is not
     * clamped to the 0..1 range.
     */
    private float process;
    /**
     * lastModifytime is a long; the constructor receives it as the parameter modifytime.
     */
    private long lastModifytime;

    public GaiRepoData() {
    }

    /**
     * Copies each argument straight into its field; the last parameter, modifytime, lands in
     * lastModifytime.
     */
    public GaiRepoData(long id, String number, String name, Long useorg, String indexMethod, boolean enableFT,
                       String type, String desc, String status, float process, long modifytime) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.useorg = useorg;
        this.indexMethod = indexMethod;
        this.enableFT = enableFT;
        this.type = type;
        this.desc = desc;
        this.status = status;
        this.process = process;
        this.lastModifytime = modifytime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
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

    public Long getUseorg() {
        return useorg;
    }

    public void setUseorg(Long useorg) {
        this.useorg = useorg;
    }

    public String getIndexMethod() {
        return indexMethod;
    }

    public void setIndexMethod(String indexMethod) {
        this.indexMethod = indexMethod;
    }

    public boolean isEnableFT() {
        return enableFT;
    }

    public void setEnableFT(boolean enableFT) {
        this.enableFT = enableFT;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public float getProcess() {
        return process;
    }

    public void setProcess(float process) {
        this.process = process;
    }

    public long getLastModifytime() {
        return lastModifytime;
    }

    public void setLastModifytime(long lastModifytime) {
        this.lastModifytime = lastModifytime;
    }
}
