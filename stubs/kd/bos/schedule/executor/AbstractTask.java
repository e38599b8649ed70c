// Stand-in of the host platform API (kd.bos): base of scheduled tasks. There is no scheduler: a task is run by
// calling execute (or run, which also records the end); progress and custom data are kept in the task's TaskInfo
// (findable by task id) and logged.
package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private static final Log log = LogFactory.getLog(AbstractTask.class);
    private static final int KEEP = 1000;
    /** The TaskInfo of the latest tasks created in this JVM, by task id. */
    private static final Map<String, TaskInfo> TASKS = Collections.synchronizedMap(new LinkedHashMap<String, TaskInfo>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, TaskInfo> eldest) {
            return size() > KEEP;
        }
    });

    private final TaskInfo taskInfo = new TaskInfo();
    private final Map<String, Object> customData = new LinkedHashMap<>();
    private volatile boolean stopped;

    protected AbstractTask() {
        taskInfo.setId(UUID.randomUUID().toString().replace("-", ""));
        taskInfo.setStartTime(System.currentTimeMillis());
        RequestContext rc = RequestContext.get();
        taskInfo.setTraceId(rc == null ? null : rc.getTraceId());
        TASKS.put(taskInfo.getId(), taskInfo);
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /** Records the progress (0-100; 100 or more ends the task) and its description, and logs them. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> param) {
        synchronized (taskInfo) {
            taskInfo.setProgress(Math.max(0, Math.min(100, progress)));
            taskInfo.setDesc(desc);
            if ("BEGIN".equals(taskInfo.getStatus())) {
                taskInfo.setStatus("RUNNING");
            }
            if (progress >= 100) {
                end("COMPLETED", null, false);
            }
        }
        log.info("task {} ({}) progress {}%: {}{}", taskInfo.getId(), getClass().getSimpleName(), progress, desc,
                param == null || param.isEmpty() ? "" : " " + param);
    }

    /** Merges the data into the task's custom data (kept as JSON in TaskInfo.getData) and logs it. */
    public void feedbackCustomdata(Map<String, Object> data) {
        synchronized (taskInfo) {
            if (data != null) {
                customData.putAll(data);
            }
            taskInfo.setData(JSON.toJSONString(customData, SerializerFeature.WriteMapNullValue));
        }
        log.info("task {} ({}) data: {}", taskInfo.getId(), getClass().getSimpleName(), taskInfo.getData());
    }

    /** Does nothing unless the task was asked to stop; then it throws, which ends execute. */
    public void checkIsStop() {
        if (stopped) {
            throw new KDBizException(new ErrorCode("sch.task.stopped", "任务已被终止 (task " + taskInfo.getId() + " was stopped)"));
        }
    }

    /** Stand-in only: asks the task to stop at its next checkIsStop. */
    public void stop() {
        stopped = true;
    }

    public boolean isStop() {
        return stopped;
    }

    public String getTaskId() {
        return taskInfo.getId();
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    /** Stand-in only: runs execute and records its end in the TaskInfo (completed, stopped, or failed with the reason). */
    public void run(RequestContext requestContext, Map<String, Object> map) {
        try {
            execute(requestContext, map);
            synchronized (taskInfo) {
                end("COMPLETED", null, true);
            }
        } catch (RuntimeException e) {
            synchronized (taskInfo) {
                end(stopped ? "STOPPED" : "FAILED", String.valueOf(e), true);
            }
            log.error("task " + taskInfo.getId() + " (" + getClass().getName() + ") failed", e);
            throw e;
        }
    }

    /** Stand-in only: the TaskInfo of a task created in this JVM (one of the latest 1000), or null. */
    public static TaskInfo queryTaskInfo(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    /** Progress 100 ends a task run by execute alone; run's own outcome (force) replaces that. */
    private void end(String status, String failureReason, boolean force) {
        if (taskInfo.isTaskEnd() && !force) {
            return;
        }
        taskInfo.setTaskEnd(true);
        taskInfo.setStatus(status);
        taskInfo.setFailureReason(failureReason);
        taskInfo.setEndTime(System.currentTimeMillis());
    }
}
