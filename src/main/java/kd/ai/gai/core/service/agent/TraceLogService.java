/*
 * Saves agent step logs and event logs through the monitor helper and wraps its result in a
 * BaseResult. When a log arrives without a chat session id, each method sets one built as "AGENT"
 * plus a random UUID with its hyphens removed, so every stored log carries a session id.
 */
package kd.ai.gai.core.service.agent;

import java.util.UUID;

import kd.ai.gai.core.trace.MonitorServiceHelper;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.trace.entity.EventLog;
import kd.ai.gai.core.trace.entity.EventLogResult;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.trace.entity.StepLogResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class TraceLogService {
    private static final Log logger = LogFactory.getLog(TraceLogService.class);

    public static BaseResult saveStepLog(StepLog log) {
        // Both null and empty ids trigger generation, and the generated id is written back onto
        // the caller's log object.
        if (StringUtils.isEmpty(log.getChatSessionId())) {
            log.setChatSessionId(String.format("AGENT%s", UUID.randomUUID().toString().replaceAll("-", "")));
        }
        StepLogResult stepLogResult = MonitorServiceHelper.saveAgentStepLog(log);
        return new BaseResult(stepLogResult);
    }

    public static BaseResult saveEventLog(EventLog log) {
        // Same rule as for step logs; a step log and an event log saved without ids get unrelated
        // ids and are not grouped.
        if (StringUtils.isEmpty(log.getChatSessionId())) {
            log.setChatSessionId(String.format("AGENT%s", UUID.randomUUID().toString().replaceAll("-", "")));
        }
        EventLogResult eventLogResult = MonitorServiceHelper.saveAgentEventLog(log);
        return new BaseResult(eventLogResult);
    }
}
