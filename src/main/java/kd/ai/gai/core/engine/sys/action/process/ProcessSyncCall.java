/*
 * Runs a process synchronously from a string map. It returns either the process output map or an
 * error map with code and message, and logs the start time, duration and result around the call.
 */
package kd.ai.gai.core.engine.sys.action.process;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.helper.ProcessHelper;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateFormatUtils;

public class ProcessSyncCall implements IGPTAction {
    private static Log log = LogFactory.getLog(ProcessSyncCall.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        long startTime = System.currentTimeMillis();
        log.info("ProcessSyncCall start: {}, map:{}", KDDateFormatUtils.getDateTimeFormat().format(new Date(startTime)), JSONObject.toJSONString(map));
        // processId must be present and numeric, otherwise Long.parseLong throws before anything
        // runs. params must be a JSON object string; it becomes the process variable map.
        long processId = Long.parseLong(map.get("processId"));
        String userInput = map.get("userInput");
        Map<String, String> varMap = JSONObject.parseObject(map.get("params"), Map.class);
        Result result = ProcessHelper.callProcess(processId, userInput, varMap);
        long endTime = System.currentTimeMillis();
        log.info("ProcessSyncCall end: {}, cost:{} ms, result:{}", KDDateFormatUtils.getDateTimeFormat().format(new Date(endTime)), endTime - startTime, JSONObject.toJSONString(result));
        // The error code is compared with Errors.OK by equals. On success the process data map is
        // returned as it is, so its keys are whatever the process produced.
        if (result.getErrorCode().equals(Errors.OK)) {
            return result.getData();
        } else {
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put("code", result.getErrorCode().getCode());
            errorMap.put("message", result.getErrorCode().getMessage());
            return errorMap;
        }
    }

}
