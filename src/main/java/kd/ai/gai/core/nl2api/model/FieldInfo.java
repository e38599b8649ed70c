/*
 * Pairs an entity number with its list of PlainField entries. Both start as null, and the getter
 * returns the same list reference that was set, without copying it.
 */
package kd.ai.gai.core.nl2api.model;

import java.util.List;

/**
 * 业务对象字段信息
 *
 */
public class FieldInfo {
    private String entityNumber;
    private List<PlainField> plainFieldList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<PlainField> getPlainFieldList() {
        return plainFieldList;
    }

    public void setPlainFieldList(List<PlainField> plainFieldList) {
        this.plainFieldList = plainFieldList;
    }
}
