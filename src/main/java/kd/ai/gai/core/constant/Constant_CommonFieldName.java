/*
 * Defines lower-case field keys for common records, from id and number to billstatus and the
 * creator, modifier and audit fields. Each is a compile-time constant, so other classes that read
 * one keep the old value until they are recompiled.
 */
package kd.ai.gai.core.constant;

/**
 * 常用数据库字段
 *
 */
public class Constant_CommonFieldName {

    /**
     * The only constructor is private, so no other class can create an instance with new.
     */
    private Constant_CommonFieldName(){}

    // 主键ID
    public static final String ID = "id";
    // 名称
    public static final String NAME = "name";
    // 编码
    public static final String NUMBER = "number";
    // 长编码
    public static final String LONGNUMBER = "longnumber";
    // 层级
    public static final String LEVEL = "level";
    // 上级
    public static final String PARENT = "parent";
    //编号
    public static final String BILLNO = "billno";
    // 单据状态
    public static final String BILLSTATUS = "billstatus";
    //状态
    public static final String STATUS = "status";
    //是否启用
    public static final String ENABLE = "enable";
    // 创建人
    public static final String CREATOR = "creator";
    // 审核人
    public static final String AUDITOR = "auditor";
    // 创建时间
    public static final String CREATETIME = "createtime";
    // 修改人
    public static final String MODIFIER = "modifier";
    // 修改时间
    public static final String MODIFYTIME = "modifytime";
    // 审核日期
    public static final String AUDITDATE = "auditdate";
    // 使用组织
    public static final String USEORG = "useorg";
    // 主版本ID
    public static final String MASTERID = "masterid";
    // 管控策略
    public static final String CTRLSTRATEGY = "ctrlstrategy";

    /**
     * Holds a module name, "ai-gai-core", not a field key; it is the one value in this class that
     * contains hyphens.
     */
    public static final String KEY_MODULE_NAME_CORE = "ai-gai-core";
}
