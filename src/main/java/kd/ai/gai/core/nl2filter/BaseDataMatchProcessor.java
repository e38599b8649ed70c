/*
 * Rewrites filter conditions that compare a base data reference by some descriptive value so that
 * they match by id instead. For each condition it resolves the property path against the entity
 * metadata and finds the referenced base data entity. It then looks up an enabled structured
 * knowledge base built from that entity and searches it with the condition's value. The matched
 * row ids replace the condition as property.id in [ids]; when the path does not resolve or nothing
 * matches, the condition is left as it was.
 */
package kd.ai.gai.core.nl2filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.search.helper.StructuredRepoServiceHelper;
import kd.ai.gai.core.search.index.param.structured.SearchStructuredDataParam;
import kd.ai.gai.core.search.index.param.structured.StructuredRowData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataMatchProcessor implements IFilterPostProcessor {
    /**
     * Logs under NL2FilterService's logger name, so these warnings appear with that service's
     * output.
     */
    private static final Log LOG = LogFactory.getLog(NL2FilterService.class);

    @Override
    public Filter postProcess(String entityNumber, Filter filter) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        for (FilterCondition item : filter.getConditions()) {
            matchBaseData(mainEntityType, item);
        }
        return filter;
    }

    /**
     * 匹配基础资料
     *
     * @param mainEntityType
     * @param condition
     */
    public void matchBaseData(MainEntityType mainEntityType, FilterCondition condition) {
        // Splits on a literal dot, which is escaped because split takes a regex. Two parts mean
        // basedataField.subProperty and three mean entry.basedataField.subProperty; any other
        // length is left untouched.
        String[] propertyValues = condition.getProperty().split("\\.");
        String baseDataEntityNumber = null;
        if (propertyValues.length == 2) {
            DynamicProperty property = mainEntityType.getProperty(propertyValues[0]);
            if (property instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) property;
                baseDataEntityNumber = basedataProp.getBaseEntityId();
                // The last segment becomes id, so customer.name turns into customer.id. Only the
                // local array changes here, and the condition itself changes only after a
                // successful search.
                propertyValues[1] = "id";
            }
        } else if (propertyValues.length == 3) {
            DynamicProperty property = mainEntityType.getProperty(propertyValues[0]);
            if (property instanceof EntryProp) {
                EntryProp entry = (EntryProp) property;
                DynamicObjectType entryEntityType = entry.getDynamicCollectionItemPropertyType();
                DynamicProperty property2 = entryEntityType.getProperty(propertyValues[1]);
                if (property2 instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) property2;
                    baseDataEntityNumber = basedataProp.getBaseEntityId();
                    // Same rewrite for a base data field inside an entry, for example
                    // entry.material.name becomes entry.material.id.
                    propertyValues[2] = "id";
                }
            }
        }
        if (baseDataEntityNumber != null) {
            DynamicObject structRepo = getStructRepository(baseDataEntityNumber);
            if (structRepo != null) {
                // The condition's value, turned into text, is the search query, so the value must
                // be non-null here.
                SearchStructuredDataParam param = new SearchStructuredDataParam(structRepo.getLong("id"), condition.getValue().toString(), 10, 0.8f, true);
                StructuredRowData result = StructuredRepoServiceHelper.search(param);
                if(!result.getDataList().isEmpty()) {
                    List<Object> ids = new ArrayList<Object>(result.getDataList().size());
                    for (Map<String,Object> map : result.getDataList()) {
                        // Collects the id column of every matched row. For example, customer.name
                        // = "Acme" with rows 101 and 205 becomes customer.id in [101, 205].
                        ids.add(map.get("id"));
                    }
                    condition.setProperty(String.join(".", propertyValues));
                    condition.setOperator("in");
                    condition.setValue(ids);
                }else {
                    // When nothing matches, the condition keeps its original property, operator
                    // and value, and only a warning is logged.
                    LOG.warn("在知识库{}中，没有找到基础资料{}：{}", structRepo.getString("number"),baseDataEntityNumber,condition.getValue());
                }
            }
        }
    }

    /**
     * 获取启用的结构化知识库（srcbizobject为实体编码）
     *
     * @return
     */
    public DynamicObject getStructRepository(String entityNumber) {
        // Finds a structured repository whose source business object is the given entity and whose
        // enable flag is "1". It returns its id and number, or null when there is none, and the
        // caller then skips the condition.
        List<QFilter> filters = new ArrayList<>();
        QFilter filterStatus = new QFilter("srcbizobject", "=", entityNumber);
        filters.add(filterStatus);
        QFilter serviceFilter = new QFilter("enable", "=", "1");
        filters.add(serviceFilter);
        return QueryServiceHelper.queryOne("gai_struct_repo", "id,number", filters.toArray(new QFilter[0]));
    }


}
