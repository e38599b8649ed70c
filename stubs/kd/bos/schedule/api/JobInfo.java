// Stand-in of the host platform API (kd.bos): a scheduled job (its app, task class and parameters).
package kd.bos.schedule.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class JobInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String appId;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getTaskClassname() { return taskClassname; }
    public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
}
