/*
 * Plain serializable bean for a level knowledge repo, carrying identity, model and source settings
 * plus a list of field definitions. Its properties are reference types that stay null until set,
 * and only fields is guarded, through its getter.
 */
package kd.ai.gai.core.repo.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 层级知识库表单
 */
public class StructRepo implements Serializable {
    private Long repoId;
    private String name; // 知识库名称
    private String number; // 知识库编码
    private String repoType; // 知识库类型
    private String vectorModel; // 向量化模型来源
    private String repoNumber; // 元数据来源库
    /**
     * version is a boxed Long, so an unset version reads as null rather than zero.
     */
    private Long version;
    private ILocaleString sourceBizObjectName; // 数据来源业务对象
    private String sourceBizObjectNumber; // 数据来源业务对象编码

    private String tokenizer; // 分词器

    /**
     * Left null until first read or set; getFields replaces a null with an empty ArrayList and
     * stores it, so items added through the returned list stay on this object.
     */
    private List<StructRepoField> fields;

    public List<StructRepoField> getFields() {
        if (fields == null) {
            fields = new ArrayList<>(0);
        }
        return fields;
    }

    /**
     * Keeps the caller's list itself, so later changes the caller makes show through getFields;
     * passing null makes the next getFields call start a fresh empty list.
     */
    public void setFields(List<StructRepoField> fields) {
        this.fields = fields;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRepoType() {
        return repoType;
    }

    public void setRepoType(String repoType) {
        this.repoType = repoType;
    }

    public String getVectorModel() {
        return vectorModel;
    }

    public void setVectorModel(String vectorModel) {
        this.vectorModel = vectorModel;
    }

    public String getRepoNumber() {
        return repoNumber;
    }

    public void setRepoNumber(String repoNumber) {
        this.repoNumber = repoNumber;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public ILocaleString getSourceBizObjectName() {
        return sourceBizObjectName;
    }

    public void setSourceBizObjectName(ILocaleString sourceBizObjectName) {
        this.sourceBizObjectName = sourceBizObjectName;
    }

    public String getSourceBizObjectNumber() {
        return sourceBizObjectNumber;
    }

    public void setSourceBizObjectNumber(String sourceBizObjectNumber) {
        this.sourceBizObjectNumber = sourceBizObjectNumber;
    }

    public String getTokenizer() {
        return tokenizer;
    }

    public void setTokenizer(String tokenizer) {
        this.tokenizer = tokenizer;
    }
}
