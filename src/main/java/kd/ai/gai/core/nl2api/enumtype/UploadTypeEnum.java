/*
 * Upload modes keyed by integer: ALL is 0 for a full load and INCREMENT is 1 for an incremental
 * load.
 */
package kd.ai.gai.core.nl2api.enumtype;

/**
 *  结构化知识库增量类型枚举
 *
 */
public enum UploadTypeEnum {
    /**
     * 全量
     */
    ALL(0),
    /**
     * 增量
     */
    INCREMENT(1);

    private final int key;

    UploadTypeEnum(int key){
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
