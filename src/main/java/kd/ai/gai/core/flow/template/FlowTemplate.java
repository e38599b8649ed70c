/*
 * Holds one flow template: its id, name, description, preset flag and base64 flow content, plus
 * operation JSON strings and validation data. getFlow decodes the content into a Flow.
 * getOperationMap parses the operation strings into DynamicObjects of the gai_operation type keyed
 * by id. The operation list is created on demand, so getOperationContents and addOperationContent
 * work even when no list was set.
 */
package kd.ai.gai.core.flow.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.util.DynamicObjectUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FlowTemplate {
    private String id;
    private String name;
    private String desc;
    /**
     * 模板内容(base64),是流程规则的base64格式
     */
    private String content;
    private String validateContent;
    private List<String> operationContents;
    private List<Map<String, String>> validateContents;
    private boolean preset;

    /**
     * Only these five fields are set; the operation and validation fields start null.
     */
    public FlowTemplate(boolean preset, String id, String name, String desc, String content) {
        this.preset = preset;
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.content = content;
    }

    public List<Map<String, String>> getValidateContents() {
        return validateContents;
    }

    public void setValidateContents(List<Map<String, String>> validateContents) {
        this.validateContents = validateContents;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public String getValidateContent() {
        return validateContent;
    }

    public void setValidateContent(String validateContent) {
        this.validateContent = validateContent;
    }

    /**
     * Decodes the base64 content on every call and keeps no copy in a field.
     */
    public Flow getFlow() {
        return JsonUtil.fromBase64String(getContent());
    }

    /**
     * Each non-empty operation JSON is parsed into a gai_operation object and stored under its
     * "id" value.
     */
    public Map<Long, DynamicObject> getOperationMap() {
        List<String> listOperationContents = getOperationContents();
        Map<Long, DynamicObject> operationMap = new HashMap<>(listOperationContents.size());
        // This object is created only to supply the entity type for parsing, even when the list is
        // empty.
        DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("gai_operation");
        listOperationContents.forEach(operationJsonContent -> {
            // Empty entries are skipped, so the map can hold fewer entries than the list.
            if (StringUtils.isNotEmpty(operationJsonContent)) {
                DynamicObject operation = DynamicObjectUtils.json2DynamicObject(operationJsonContent, dObj.getDynamicObjectType());
                // Entries with the same id overwrite each other, so the last one in list order
                // wins.
                operationMap.put(operation.getLong("id"), operation);
            }
        });
        return operationMap;
    }

    public List<String> getOperationContents() {
        // Replaces a null list with an empty one, including after setOperationContents(null).
        if (operationContents == null) {
            operationContents = new ArrayList<>();
        }
        return operationContents;
    }

    public void setOperationContents(List<String> operationContents) {
        this.operationContents = operationContents;
    }

    /**
     * Goes through the getter, so the first add creates the list.
     */
    public void addOperationContent(String operationContent) {
        getOperationContents().add(operationContent);
    }

}
