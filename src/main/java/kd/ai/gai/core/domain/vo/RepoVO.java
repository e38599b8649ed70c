/*
 * Describes a repository as a whole: its number, name, status and type, whether the enbaleFT flag
 * is set, the vector metric and model, and its file list. The three-argument constructor sets only
 * the flag, the model and the metric. The seven-argument one also sets the descriptive strings.
 * Neither sets files, which stays null until setFiles is called.
 */
package kd.ai.gai.core.domain.vo;

import java.util.List;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;

public class RepoVO {

    private String number;
    private String name;
    private String status;
    private String type;

    /**
     * A boxed Boolean, so it can be null as well as true or false. Callers that unbox it must
     * handle the null case.
     */
    private Boolean enbaleFT;

    private VectorMetricType vectorMetricType;
    private LLM llm;

    private List<RepoFileVO> files;

    public RepoVO() {
    }

    /**
     * Leaves number, name, status, type and files null and fills only these three settings.
     */
    public RepoVO(Boolean enbaleFT, LLM llm, VectorMetricType vectorMetricType) {
        this.enbaleFT = enbaleFT;
        this.llm = llm;
        this.vectorMetricType = vectorMetricType;
    }

    public RepoVO(String number, String name, Boolean enbaleFT, String status, String type, LLM llm, VectorMetricType vectorMetricType) {
        this.number = number;
        this.name = name;
        this.status = status;
        this.type = type;
        this.llm = llm;
        this.enbaleFT = enbaleFT;
        this.vectorMetricType = vectorMetricType;
    }

    public VectorMetricType getVectorMetricType() {
        return vectorMetricType;
    }

    public void setVectorMetricType(VectorMetricType vectorMetricType) {
        this.vectorMetricType = vectorMetricType;
    }

    public Boolean getEnbaleFT() {
        return enbaleFT;
    }

    public void setEnbaleFT(Boolean enbaleFT) {
        this.enbaleFT = enbaleFT;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<RepoFileVO> getFiles() {
        return files;
    }

    public void setFiles(List<RepoFileVO> files) {
        this.files = files;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }
}
