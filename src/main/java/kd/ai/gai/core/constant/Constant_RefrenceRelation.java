/*
 * Declares the four keys of a relation: the parent formid and dataid, and the related
 * refrenceformid and refrenceid.
 */
package kd.ai.gai.core.constant;

/**
 * 关联参数配置
 */
public class Constant_RefrenceRelation {
    private Constant_RefrenceRelation(){}

    /**
     * 父formid
     */
    public static final String FORMID ="formid";
    public static final String DATAID="dataid";
    /**
     * 关联formid
     */
    public static final String REFRENCEFORMID="refrenceformid";
    /**
     * 关联dataid
     */
    public static final String REFRENCEID="refrenceid";

}
