/*
 * Wraps a single success flag for an operation, set at construction and changeable through the
 * setter.
 */
package kd.ai.gai.core.rag;

/**
 * 数据类：操作结果
 */
public class Result {
    private boolean operate;// 是否操作成功

    public Result(boolean operate) {
        this.operate = operate;
    }

    public boolean isOperate() {
        return operate;
    }

    public void setOperate(boolean operate) {
        this.operate = operate;
    }
}
