/*
 * Holds the string keys for structured knowledge base data sources. They cover the data source
 * record itself, its metadata, entity field metadata and CSV field metadata. There are only
 * constants here and no behaviour.
 */
package kd.ai.gai.core.nl2api.constant;

/**
 * 结构化知识库字段Key常量
 *
 */
public class DataSourceFieldKeyConst {
    // 数据源自身Key常量
    public static final String KEY_NUMBER = "number";
    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";               // 数据源类型
    public static final String KEY_METADATA = "metadata";       // 存储数据源的JSON文本，比如分隔符等
    public static final String KEY_ENABLE = "enable";
    public static final String KEY_STATUS = "status";
    public static final String KEY_MASTERID = "masterid";
    // 数据源元数据Key常量
    public static final String KEY_METADATA_TAG = "metadata_tag";
    public static final String KEY_ENTITY_NUMBER = "entitynumber";
    public static final String KEY_SPLITCHAR = "splitchar";                 // 分隔符
    public static final String KEY_FIRST_LINE_COL_NAME = "firstlinecolname";// 首行是否列名
    public static final String KEY_ATTACHEMENTID = "attachmentid";
    // 实体字段元数据Key常量
    public static final String KEY_FIELD_NAME = "fieldname";        // 字段显示名
    public static final String KEY_FIELD_KEY = "fieldkey";          // 字段编码
    public static final String KEY_FIELD_ENUM_KV = "enumkv";
    public static final String KEY_FIELD_ENABLE_VALUE_REPO = "enablevaluerepo";
    public static final String KEY_FIELD_TYPE = "fieldtype";
    public static final String KEY_FIELD_ID = "fieldid";
    public static final String KEY_FIELD_IS_MUST = "filedismust";
    public static final String KEY_FIELD_ROLE = "fieldrole";
    public static final String KEY_ENTITY_KEY = "entitykey";

    // CSV数据源字段元数据Key常量
    public static final String KEY_CSV_DISPLAY_NAME = "csvdisplayname";
    public static final String KEY_CSV_FIELD_KEY = "csvfieldkey";
    public static final String KEY_CSV_FIELD_TYPE = "csvfieldtype";
    public static final String KEY_CSV_FIELD_ROLE = "csvfieldrole";
}
