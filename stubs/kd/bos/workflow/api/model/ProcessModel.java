// Stand-in of the host platform API (kd.bos): a process model bound to an entity (WorkFlowDescAction reads its getters by name).
package kd.bos.workflow.api.model;

import java.io.Serializable;

public class ProcessModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    private String description;
    private String entityNumber;
    private String type;
    private String operation;
    private String cloudId;
    private String appId;
    private String entityId;
    private String businessId;
    private Long orgId;
    private String data;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public String getCloudId() { return cloudId; }
    public void setCloudId(String cloudId) { this.cloudId = cloudId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getBusinessId() { return businessId; }
    public void setBusinessId(String businessId) { this.businessId = businessId; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
