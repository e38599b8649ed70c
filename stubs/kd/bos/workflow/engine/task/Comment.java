// Stand-in of the host platform API (kd.bos): an approval opinion left on a process node.
package kd.bos.workflow.engine.task;

import java.io.Serializable;
import java.util.Date;

public class Comment implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long processInstanceId;
    private String businessKey;
    private String activityId;
    private String activityName;
    private Long userId;
    private String userName;
    private String decisionType;
    private String message;
    private Date time;

    public Long getProcessInstanceId() { return processInstanceId; }
    public void setProcessInstanceId(Long processInstanceId) { this.processInstanceId = processInstanceId; }
    public String getBusinessKey() { return businessKey; }
    public void setBusinessKey(String businessKey) { this.businessKey = businessKey; }
    public String getActivityId() { return activityId; }
    public void setActivityId(String activityId) { this.activityId = activityId; }
    public String getActivityName() { return activityName; }
    public void setActivityName(String activityName) { this.activityName = activityName; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getDecisionType() { return decisionType; }
    public void setDecisionType(String decisionType) { this.decisionType = decisionType; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public Date getTime() { return time; }
    public void setTime(Date time) { this.time = time; }
}
