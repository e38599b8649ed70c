// Stand-in of the host platform API (kd.bos): the state of one task run (progress, custom data as JSON, end, failure).
package kd.bos.schedule.api;

import java.io.Serializable;

public class TaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String jobId;
    private int progress;
    private String desc;
    private String data;
    private boolean taskEnd;
    private String status = "BEGIN";
    private String failureReason;
    private String traceId;
    private long startTime;
    private long endTime;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getJobId() { return jobId; }
    public void setJobId(String jobId) { this.jobId = jobId; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    /** The task's custom data (feedbackCustomdata) as a JSON object string, or null. */
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public boolean isTaskEnd() { return taskEnd; }
    public void setTaskEnd(boolean taskEnd) { this.taskEnd = taskEnd; }
    /** BEGIN, RUNNING, COMPLETED, FAILED or STOPPED. */
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getFailureReason() { return failureReason; }
    public void setFailureReason(String failureReason) { this.failureReason = failureReason; }
    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }
    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }

    @Override
    public String toString() {
        return "TaskInfo{id=" + id + ", status=" + status + ", progress=" + progress + ", desc=" + desc + ", data=" + data
                + (failureReason == null ? "" : ", failure=" + failureReason) + "}";
    }
}
