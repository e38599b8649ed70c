/*
 * Plain mutable holder that describes one business object for the structured knowledge base. It
 * holds the object's id and name, its backing table and primary key, its TableField columns, its
 * upload mode and a link to a parent object. Getters return the stored references as they are, and
 * setters replace them without checks. So the fields list is the same instance that was passed to
 * setFields, and it stays null until set.
 */
package kd.ai.gai.core.nl2api.model;

import java.util.List;

/**
 * 结构化知识库-业务对象专用，表示一个业务对象
 *
 */
public class EntityTable {
    private static final long serialVersionUID = 1L;
    private String entityId;    // 业务对象标识
    private String name;        // 业务对象名称
    private String tableName;   // 数据库表名
    private String pkFiledName; // 主键字段名称
    private String pkFieldType; // 主键字段类型
    /**
     * Null until setFields is called; callers must not assume an empty list.
     */
    private List<TableField> fields;
    /**
     * Defaults to 0, the key of UploadTypeEnum.ALL, so a new instance means a full load unless it
     * is set to 1.
     */
    private Integer uploadType = 0; // 上传类型；0-全量，1-增量
    private String incrementField;  // 增量字段
    /**
     * Unlike uploadType this has no default, so it stays null until set and unboxing it unchecked
     * would throw.
     */
    private Integer isFormGroup;    // 是否单据体挂靠单据头
    private String key;             // 标识字段名称
    private String parentEntityId;  // 父业务对象标识

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getPkFiledName() {
        return pkFiledName;
    }

    public void setPkFiledName(String pkFiledName) {
        this.pkFiledName = pkFiledName;
    }

    public String getPkFieldType() {
        return pkFieldType;
    }

    public void setPkFieldType(String pkFieldType) {
        this.pkFieldType = pkFieldType;
    }

    public List<TableField> getFields() {
        return fields;
    }

    public void setFields(List<TableField> fields) {
        this.fields = fields;
    }

    public Integer getUploadType() {
        return uploadType;
    }

    public void setUploadType(Integer uploadType) {
        this.uploadType = uploadType;
    }

    public String getIncrementField() {
        return incrementField;
    }

    public void setIncrementField(String incrementField) {
        this.incrementField = incrementField;
    }

    public Integer getIsFormGroup() {
        return isFormGroup;
    }

    public void setIsFormGroup(Integer isFormGroup) {
        this.isFormGroup = isFormGroup;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getParentEntityId() {
        return parentEntityId;
    }

    public void setParentEntityId(String parentEntityId) {
        this.parentEntityId = parentEntityId;
    }
}
