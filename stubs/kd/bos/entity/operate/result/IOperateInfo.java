// Stand-in of the host platform API (kd.bos): one error or validation message of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();

    String getTitle();
}
