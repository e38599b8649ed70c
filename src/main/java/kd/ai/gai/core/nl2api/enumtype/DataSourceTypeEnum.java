/*
 * Lists the two kinds of structured knowledge base data source, each pairing a stored id with a
 * display name.
 */
package kd.ai.gai.core.nl2api.enumtype;

/**
 *  结构化知识库数据源类型枚举
 *
 */
public enum DataSourceTypeEnum {
    /**
     * CSV文件
     */
    CSV("csv", "CSV"),
    /**
     * 业务对象
     */
    BIZOBJ("bizobj", "业务对象");

    private final String id;
    private final String name;

    DataSourceTypeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares key with each id exactly and case-sensitively, so "csv" gives CSV but "CSV" or null
     * gives null, and callers must handle a null result.
     */
    public static DataSourceTypeEnum fromKey(String key){
        for (DataSourceTypeEnum dataSourceTypeEnum : DataSourceTypeEnum.values()) {
            if(dataSourceTypeEnum.getId().equals(key))
                return dataSourceTypeEnum ;
        }
        return null;
    }
}
