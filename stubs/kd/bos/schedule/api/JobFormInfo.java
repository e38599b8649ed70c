// Stand-in of the host platform API (kd.bos): a job started from a form (the job, the progress form caption, the close callback).
package kd.bos.schedule.api;

import java.io.Serializable;

import kd.bos.form.CloseCallBack;

public class JobFormInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private JobInfo jobInfo;
    private String caption;
    private CloseCallBack closeCallBack;

    public JobFormInfo() {
    }

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() { return jobInfo; }
    public void setJobInfo(JobInfo jobInfo) { this.jobInfo = jobInfo; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
}
