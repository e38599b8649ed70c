/*
 * Joins an operation result's top-level message with the message of each error or validation
 * entry, one per line, into a single string.
 */
package kd.ai.gai.core.util;

import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作结果工具类，用于处理操作结果相关的工具方法。
 */
public class OperationResultUtil {
	
	/**
     * 获取操作结果中所有相关的消息内容
     * @param opResult 操作结果对象
     * @return 包含所有相关消息的字符串
     */
    public static String getOperationResultMessage(OperationResult opResult) {
        StringBuilder sbMessage = new StringBuilder();
        sbMessage.append(opResult.getMessage());
        
        // 获取详细的错误或验证信息
        List<IOperateInfo> operateInfos = opResult.getAllErrorOrValidateInfo();
        // With no entries the result is just the top-level message; for example, a message plus
        // two entries gives three lines.
        for (IOperateInfo info : operateInfos) {
            sbMessage.append('\n');  // 每条消息间加换行作为分隔符
            sbMessage.append(info.getMessage());
        }
        
        return sbMessage.toString();
    }

}
