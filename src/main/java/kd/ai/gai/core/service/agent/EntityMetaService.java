/*
 * Reads entity metadata from the platform's metadata and business-app services and turns it into
 * JSON objects or Markdown field tables. getEntiyMetaInfos maps a level code to cloudInfos,
 * cloudApps, entityInfos or entityMetaQuery, and each level takes the ids returned by the level
 * before it as objectIds. entityMetaQuery and entityMetaQueryFilter both walk an entity's
 * properties recursively through its entries and sub-entries. The first flattens the visible
 * fields into Entity objects. The second fills maps the caller owns, keyed by
 * 'entityName|displayName', and renders them as Markdown tables through convertJsonToMarkdown.
 * getFieldTypeNameByDp and getFieldTypeNameByDpMark turn property classes into type labels, and
 * the second also spells out combo options; all working state is in locals and argument maps, and
 * the only shared member is the logger.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.nl2api.enumtype.FieldTypeEnum;
import kd.ai.gai.core.domain.dto.agent.Entity;
import kd.ai.gai.core.domain.dto.agent.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

import org.apache.commons.lang3.StringUtils;

/**
 * <h3>EntityMetaService 实体元数据信息服务</h3>
 */


public class EntityMetaService {


    private static final Log logger = LogFactory.getLog(EntityMetaService.class);

    /**
     * A property is listed only if it is not a multi-language text property and has a non-empty
     * alias; a null alias and an empty alias both hide it. Every walker and every base-data
     * sub-field loop applies this same test before building a Field.
     */
    private static boolean canShow(IDataEntityProperty dp) {
        if (dp instanceof DynamicLocaleProperty) {
            return false;
        }
        if (StringUtils.isEmpty(dp.getAlias())) {
            return false;
        }
        return true;
    }

    /**
     * Prefers the localized display text and falls back to the property's code name. So a property
     * with no display name ends up with desc equal to name, which the callers use as the signal to
     * drop it.
     */
    private static String getDisplayName(IDataEntityProperty dp) {
        LocaleString displayName = dp.getDisplayName();
        if (displayName != null) {
            return displayName.getLocaleValue();
        }
        return dp.getName();
    }

    /**
     * Builds the dotted path of type names from the root down to the given type, then strips the
     * root segment. Example: entry 'entryentity' under bill 'bill1' gives 'bill1.entryentity' and
     * returns 'entryentity'; a sub-entry 'sub' under that entry gives 'entryentity.sub'. A header
     * property's parent is the root alone, so its path has no dot and the result is empty, as it
     * is for a null type.
     */
    private static String getParentEntityId(IDataEntityType dataEntityType) {
        String parentId = "";
        // Each step prepends the current name, so when the loop ends the root is the first segment
        // and the given type is the last.
        while (dataEntityType != null) {
            String pid = dataEntityType.getName();
            if(StringUtils.isEmpty(parentId))
            {
                parentId=pid;
            }
            else
            {
                parentId = String.format("%s.%s", pid, parentId);
            }
            dataEntityType = dataEntityType.getParent();
        }
        // A path without a dot means the type is itself the root; callers read the empty string as
        // meaning the property belongs to the header.
        if(!StringUtils.contains(parentId,"."))
        {
            parentId="";
        }
        else
        {
            // Cuts at the first dot, which removes the root name and keeps any deeper entry and
            // sub-entry segments.
            parentId=parentId.substring(parentId.indexOf('.')+1);

        }
        return parentId;
    }

    /**
     * Recursive collector. For the entity named entityName it sorts each visible property into a
     * header, entry or sub-entry list, records base-data sub-fields per base entity, and records
     * which base-data properties and entries each parent path refers to. It descends into every
     * entry property under the entry's own name, so allEntities must also be keyed by entry names;
     * a missing key fails at the primary-key lookup. The four list maps use keys
     * 'entityName|display', where the display part is the entity type's display name formatted
     * with %s. ref is keyed by parent path and refs by base-data property name.
     */
    private static void getEntityFieldListMapMark(Map<String, EntityType> allEntities, String entityName, String entityDisplayName, DataEntityPropertyCollection properties, Map<String, List<Field>> entityFieldListMap,Map<String, List<Field>> baseEntityFieldListMap,Map<String, List<Field>> subEntityFieldListMap,Map<String, List<Field>> entityListMap,Map<String, List<String>> ref,Map<String, JSONObject> refs) {
        // There is one list of each kind per call. Each list is filled across the whole property
        // loop, and the same list object is put into its map on every pass, so the map ends up
        // holding every accepted field.
        List<Field> fieldList = new ArrayList<>();
        List<Field> subFiledList = new ArrayList<>();
        List<Field> entityFieldList = new ArrayList<>();
        List<String> refEntity = new ArrayList<String>();
        EntityType entityType = allEntities.get(entityName);
        entityType.getPrimaryKey().getName();
        // These type checks only log which kind of entity is being walked; the same instanceof
        // tests further down decide which list and map a field goes to.
        if (entityType instanceof SubEntryType)
        {
            logger.info("#####" + entityType.getName() + "是子单据体");
            entityType.getParent().getName();
        }
        else if (entityType instanceof EntryType)
        {
            logger.info("#####" + entityType.getName() + "是单据体");
        }
        else if (entityType instanceof BillEntityType)
        {
            logger.info("#####" + entityType.getName() + "是单据头");
        }
        for (IDataEntityProperty dp : properties) {
            // Header properties get an empty path from getParentEntityId, so the entity's own name
            // is used instead; entry properties get their entry path, such as 'entryentity'.
            String parentEntityId = getParentEntityId(dp.getParent());
            if (parentEntityId.isEmpty()) {
                parentEntityId = entityName;
            }
            if (dp instanceof EntryProp) {
                // 单据体
                EntryProp entry = (EntryProp) dp;
                DynamicObjectType dot = entry.getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entryProperties = dot.getProperties();
                String displayName = "";
                if (entry.getDisplayName() != null) {
                    displayName = entry.getDisplayName().getLocaleValue();
                }

               // Entry properties are not fields themselves. The properties of the entry's item
               // type are walked with a new set of local lists, while the output maps stay shared.
               getEntityFieldListMapMark(allEntities, entry.getName(), displayName, entryProperties, entityFieldListMap, baseEntityFieldListMap,subEntityFieldListMap,entityListMap,ref,refs);
            }
            else  {
                if (!canShow(dp)) {
                    continue;
                }
                String mainKey=dp.getName();
                String pkName = "";
                if (dp.getParent() != null && dp.getParent().getPrimaryKey() != null) {
                    pkName = dp.getParent().getPrimaryKey().getName();
                }
                String mainDisplayName = getDisplayName(dp);
                // The primary key is recognised by comparing the property name with its parent's
                // primary key name, ignoring case. Its description becomes entity display name
                // plus field display name plus '_PK': 'Order' and 'ID' give 'OrderID_PK'. The
                // marker is moved into the type further down.
                if (StringUtils.equalsIgnoreCase(pkName, mainKey)) {
                    // 主键
                    if (StringUtils.isNotEmpty(entityDisplayName)) {
                        mainDisplayName = String.format("%s%s", entityDisplayName, mainDisplayName);
                    }
                    mainDisplayName = String.format("%s_%s", mainDisplayName, "PK");
                }
                if (StringUtils.isNotEmpty(parentEntityId)) {
                }
                // 字段
                if (dp instanceof BasedataProp) {

                    // In this walker every base-data property name is added to the reference list
                    // before its sub-fields are looked at.
                    refEntity.add(dp.getName());
                    List<Field> baseList = new ArrayList<>();
                    BasedataProp bd = (BasedataProp) dp;
                    // The properties of the complex type are the referenced base entity's fields,
                    // and each visible one becomes a row in that base entity's list.
                    DynamicObjectType ref1 = bd.getDynamicComplexPropertyType();
                    DataEntityPropertyCollection subPS = ref1.getProperties();
                    String baseEntityName = bd.getBaseEntityId();
                    String name = bd.getName();
                    String baseEntityDisplayName = baseEntityName;
                    // refs keeps, for each base-data property name, its description and its target
                    // base entity id. A later property with the same name in another entry
                    // overwrites the earlier record.
                    JSONObject json=new JSONObject();
                    json.put("name",mainDisplayName);
                    json.put("ref",baseEntityName);
                    refs.put(name,json);
                    if (StringUtils.isNotEmpty(baseEntityName)) {
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityName);
                        if ((dataEntityType != null) && (dataEntityType.getDisplayName() != null)) {
                            baseEntityDisplayName = dataEntityType.getDisplayName().getLocaleValue();
                        }
                    }
                    // Each visible sub-property becomes a Field named by its bare code and typed
                    // by getFieldTypeNameByDpMark; combo sub-fields therefore show their options.
                    for (IDataEntityProperty subDP : subPS) {
                        if (!canShow(subDP)) {
                            continue;
                        }
                        String fieldType = getFieldTypeNameByDpMark(subDP);
                        String subKey = subDP.getName();
                        String subDisplayName = getDisplayName(subDP);
                        String subName = subDP.getAlias();
                        if(StringUtils.isEmpty(subName))
                        { subName= subKey.replaceAll("\\.","_");
                        }
                        // 實體 字段---基礎資料字段
                        Field field = new Field();
                        field.setDesc(subDisplayName);
                        field.setName(String.format("%s", subKey));
                        field.setType(fieldType);
                        // desc equals name only when getDisplayName fell back to the code, so
                        // sub-fields without a display name are dropped.
                        if ((field.getName() == null) || (field.getName().equals(field.getDesc()))) {
                            continue;
                        }
                        // The pattern tests the code name, not the description, for a trailing
                        // status word in ASCII or full-width parentheses.
                        if (field.getName().matches("^.*(\\(|（)(封存|废弃|已废弃|已失效)(\\)|）)")) {
                            continue;
                        }
                        baseList.add(field);
                    }
                    // The list is stored under the base entity id and replaces any list stored
                    // earlier by another property pointing at the same base entity; the filtered
                    // walker merges such lists instead.
                    if(baseEntityName!=null)
                    baseEntityFieldListMap.put(String.format("%s", baseEntityName), baseList);

                }
                else {


                        String fieldType = getFieldTypeNameByDpMark(dp);

                        // 實體 字段
                        Field field = new Field();
                        // Moves the key marker from the description to the type: type id T becomes
                        // 'T PK'. replaceAll strips every '_PK' in the description, not only the
                        // suffix.
                        if (mainDisplayName.contains("_PK")) {
                            mainDisplayName = mainDisplayName.replaceAll("_PK", "");
                            fieldType = String.format("%s %s", fieldType, "PK");
                        }
                        field.setDesc(mainDisplayName);
                        field.setType(fieldType);
                        field.setName(mainKey);

                        // 屏蔽已封存、已废弃的字段
                        if ((field.getName() != null) && !(field.getName().equals(field.getDesc()))
                                && !field.getName().matches("^.*(\\(|（)(封存|废弃|已废弃|已失效)(\\)|）)")) {
                            // An accepted field goes to the sub-entry, entry or header list
                            // according to the kind of entity being walked, not according to the
                            // property.
                            if (entityType instanceof SubEntryType)
                            {
                                subFiledList.add(field);
                            }
                            else if (entityType instanceof EntryType)
                            {
                                entityFieldList.add(field);
                            }
                            else
                            {
                                fieldList.add(field);
                            }
                        }

                        // The map entry is rewritten on each pass with the same list. Entries and
                        // sub-entries also add their own entity name to the reference list, so a
                        // lookup by parent path finds them.
                        if (entityType instanceof SubEntryType)
                        {

                            subEntityFieldListMap.put(String.format("%s|%s", entityName,entityType.getDisplayName()),subFiledList);
                            if(!refEntity.contains(entityType.getName())) {
                                refEntity.add(entityType.getName());
                            }

                        }
                        else if (entityType instanceof EntryType)
                        {
                            // Entries whose name contains '_lk' are left out of the entry map and
                            // the reference list, although their fields are still collected into
                            // the local list.
                            if(!entityName.contains("_lk")) {
                                entityListMap.put(String.format("%s|%s", entityName,entityType.getDisplayName()),entityFieldList);
                                if(!refEntity.contains(entityType.getName())) {
                                    refEntity.add(entityType.getName());
                                }
                            }

                        }
                        else
                        {
                            // 非子集单据体
                            // 实体 字段
                            entityFieldListMap.put(String.format("%s|%s", entityName,entityType.getDisplayName()),fieldList);
                        }

                }

            }
            // Published under the parent path of the current property. Because refEntity is one
            // list per call, names added later still show through the same map value.
            if(!refEntity.isEmpty()) {
                ref.put(parentEntityId, refEntity);
            }

        }
    }

    /**
     * Linear, case-sensitive test of whether str is in filter; an empty filter matches nothing.
     */
    private static boolean isexist(List<String> filter,String str)
    {
      for(String s:filter)
      {
          if (s.equals(str))
          {
              return true;
          }
      }

        return false;
    }

    /**
     * Same walk as getEntityFieldListMapMark, but it keeps only fields whose path appears in
     * filter and merges base-data sub-fields rather than overwriting them. sourceEntityName is the
     * root entity name and is passed unchanged through the recursion, so header fields are matched
     * by bare code and entry fields as 'entry.field'. Entry and sub-entry lists are published only
     * when non-empty. The header list is published whenever a plain header field is processed,
     * even if nothing passed the filter.
     */
    private static void getEntityFieldListMapMarkFilter(Map<String, EntityType> allEntities, String entityName, String entityDisplayName, DataEntityPropertyCollection properties, Map<String, List<Field>> entityFieldListMap,Map<String, List<Field>> baseEntityFieldListMap,Map<String, List<Field>> subEntityFieldListMap,Map<String, List<Field>> entityListMap,Map<String, List<String>> ref,Map<String, JSONObject> refs,List<String> filter,String sourceEntityName) {
        List<Field> fieldList = new ArrayList<>();
        List<Field> subFiledList = new ArrayList<>();
        List<Field> entityFieldList = new ArrayList<>();
        List<String> refEntity = new ArrayList<String>();
        EntityType entityType = allEntities.get(entityName);
        entityType.getPrimaryKey().getName();
        if (entityType instanceof SubEntryType)
        {
            logger.info("#####" + entityType.getName() + "是子单据体");
            entityType.getParent().getName();
        }
        else if (entityType instanceof EntryType)
        {
            logger.info("#####" + entityType.getName() + "是单据体");
        }
        else if (entityType instanceof BillEntityType)
        {
            logger.info("#####" + entityType.getName() + "是单据头");
        }
        for (IDataEntityProperty dp : properties) {
            String parentEntityId = getParentEntityId(dp.getParent());
            if (parentEntityId.isEmpty()) {
                parentEntityId = entityName;
            }
            if (dp instanceof EntryProp) {
                // 单据体
                EntryProp entry = (EntryProp) dp;
                DynamicObjectType dot = entry.getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entryProperties = dot.getProperties();
                String displayName = "";
                if (entry.getDisplayName() != null) {
                    displayName = entry.getDisplayName().getLocaleValue();
                }

                getEntityFieldListMapMarkFilter(allEntities, entry.getName(), displayName, entryProperties, entityFieldListMap, baseEntityFieldListMap,subEntityFieldListMap,entityListMap,ref,refs,filter,sourceEntityName);
            }
            else  {
                if (!canShow(dp)) {
                    continue;
                }
                String mainKey=dp.getName();
                // refMainKey is the path matched against filter; mainKey stays the bare code used
                // as the Field name.
                String refMainKey=mainKey;
                String pkName = "";
                if (dp.getParent() != null && dp.getParent().getPrimaryKey() != null) {
                    pkName = dp.getParent().getPrimaryKey().getName();
                }
                String mainDisplayName = getDisplayName(dp);
                if (StringUtils.equalsIgnoreCase(pkName, mainKey)) {
                    // 主键
                    if (StringUtils.isNotEmpty(entityDisplayName)) {
                        mainDisplayName = String.format("%s%s", entityDisplayName, mainDisplayName);
                    }
                    mainDisplayName = String.format("%s_%s", mainDisplayName, "PK");
                }
                // 有父实体
                if (StringUtils.isNotEmpty(parentEntityId)&&(!parentEntityId.equalsIgnoreCase(sourceEntityName))) {
                    // Entry fields are matched with their parent path: property 'qty' in entry
                    // 'entryentity' is looked up as 'entryentity.qty'. Header fields, whose empty
                    // path was replaced by the root name, stay bare as 'qty'.
                    refMainKey=String.format("%s.%s",parentEntityId,refMainKey);
                }
                // 字段
                if (dp instanceof BasedataProp) {
                    // Unlike the unfiltered walker, the property name is added to refEntity only
                    // after one of its sub-fields has passed the filter.
                    List<Field> baseList = new ArrayList<>();
                    BasedataProp bd = (BasedataProp) dp;
                    DynamicObjectType ref1 = bd.getDynamicComplexPropertyType();
                    DataEntityPropertyCollection subPS = ref1.getProperties();
                    String baseEntityName = bd.getBaseEntityId();
                    String name1 = bd.getName();
                    String baseEntityDisplayName = baseEntityName;
                    JSONObject json=new JSONObject();
                    json.put("name",mainDisplayName);
                    json.put("ref",baseEntityName);
                    refs.put(name1,json);

                    if (StringUtils.isNotEmpty(baseEntityName)) {
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityName);
                        if ((dataEntityType != null) && (dataEntityType.getDisplayName() != null)) {
                            baseEntityDisplayName = dataEntityType.getDisplayName().getLocaleValue();
                        }
                    }
                    for (IDataEntityProperty subDP : subPS) {

                        if(!canShow(subDP))
                        {

                            continue;
                        }
                        String fieldType = getFieldTypeNameByDpMark(subDP);
                        String subKey = subDP.getName();
                        String subDisplayName = getDisplayName(subDP);
                        String subName = subDP.getAlias();
                        if(StringUtils.isEmpty(subName))
                        { subName= subKey.replaceAll("\\.","_");
                        }
                        // 實體 字段---基礎資料字段
                        if( !isexist(filter,String.format("%s.%s",refMainKey,subKey)))
                        {
                            // A sub-field is kept only if filter holds its full path:
                            // 'customer.name' for header base-data 'customer', or
                            // 'entryentity.material.name' inside an entry.
                            continue;
                        }
                        Field field = new Field();
                        field.setDesc(subDisplayName);
                        field.setName(String.format("%s", subKey));
                        field.setType(fieldType);

                        // Sub-fields that pass the filter still go through the display-name and
                        // status-word checks. The reference below is recorded even when those
                        // checks drop the field.
                        if ((field.getName() != null) && !(field.getName().equals(field.getDesc()))
                                && !field.getName().matches("^.*(\\(|（)(封存|废弃|已废弃|已失效)(\\)|）)")) {
                            baseList.add(field);
                        }
                        if(!refEntity.contains(dp.getName())) {
                            refEntity.add(dp.getName());
                        }
                    }
                    // Nothing is stored when no sub-field survived, so a base entity that the
                    // filter does not touch gets no table.
                    if(baseEntityName!=null&&(baseList.size()>0)) {

                        // Several base-data properties can point at the same base entity, for
                        // example a customer field on the header and another on an entry. Their
                        // surviving sub-fields are merged into one list.
                        List<Field> tempList = baseEntityFieldListMap.get(baseEntityName);
                        if (baseList != null && (baseList.size() > 0))
                        {
                            if (tempList != null && (tempList.size() > 0))
                            {
                                // addAll also changes the list already held in the map. The dedup
                                // then keeps the first Field for each code name and copies the
                                // values of the hash map built by Collectors.toMap into a new
                                // ArrayList, so insertion order is not kept.
                                tempList.addAll(baseList);
                                // 按字段编码去重
                                tempList = tempList.stream()
                                        .collect(Collectors.collectingAndThen(
                                                Collectors.toMap(Field::getName, f -> f, (existing, replacement) -> existing),
                                                map -> new ArrayList<>(map.values())
                                        ));
                            }
                            else {
                                // The first list for this base entity is stored as it is.
                                tempList=baseList;
                            }
                        }
                        baseEntityFieldListMap.put(String.format("%s", baseEntityName), tempList);
                    }

                }
                else {



                    String fieldType = getFieldTypeNameByDpMark(dp);

                    // 實體 字段
                    Field field = new Field();
                    if (mainDisplayName.contains("_PK")) {
                        mainDisplayName = mainDisplayName.replaceAll("_PK", "");
                        fieldType = String.format("%s %s", fieldType, "PK");
                    }
                    field.setDesc(mainDisplayName);
                    field.setType(fieldType);
                    // Same key-marker move as in the unfiltered walker: the description loses
                    // '_PK' and the type gains ' PK'.
                    field.setName(mainKey);
                    // 仅保留过滤列表中的字段，并屏蔽已封存、已废弃的字段
                    if (isexist(filter,refMainKey) && (field.getName() != null)
                            && !(field.getName().equals(field.getDesc()))
                            && !field.getName().matches("^.*(\\(|（)(封存|废弃|已废弃|已失效)(\\)|）)")) {
                        // The field is added only when its path is in filter, and it then lands in
                        // the list for the kind of entity being walked.
                        if (entityType instanceof SubEntryType)
                        {
                            subFiledList.add(field);
                        }
                        else if (entityType instanceof EntryType)
                        {
                            entityFieldList.add(field);
                        }
                        else
                        {
                            fieldList.add(field);
                        }
                    }

                    // Empty entry and sub-entry lists are not published, but the entity's own name
                    // still joins the reference list. A header walk writes its list under
                    // 'name|display' every time, including an empty list.
                    if (entityType instanceof SubEntryType)
                    {

                        if (subFiledList.size()>0) {
                            subEntityFieldListMap.put(String.format("%s|%s", entityName, entityType.getDisplayName()), subFiledList);

                        }
                        if(!refEntity.contains(entityType.getName())) {
                            refEntity.add(entityType.getName());
                        }

                    }
                    else if (entityType instanceof EntryType)
                    {
                        if(!entityName.contains("_lk")) {
                            if (entityFieldList.size()>0) {
                                entityListMap.put(String.format("%s|%s", entityName, entityType.getDisplayName()), entityFieldList);
                            }
                            if(!refEntity.contains(entityType.getName())) {
                                refEntity.add(entityType.getName());
                            }
                        }

                    }
                    else
                    {
                        // 非子集单据体
                        // 实体 字段
                        entityFieldListMap.put(String.format("%s|%s", entityName,entityType.getDisplayName()),fieldList);
                    }

                }

            }
            if(!refEntity.isEmpty()) {
                ref.put(parentEntityId, refEntity);
            }

        }
    }



    /**
     * Unfiltered walker used by entityMetaQuery. The visible fields of each entity go into
     * entityFieldListMap under the bare entity name, with codes written as full paths such as
     * 'entryentity.qty'. Base-data fields are reduced to their 'name' sub-field. Codes ending in
     * id or seq and anything deeper than one extra segment are left out.
     */
    private static void getEntityFieldListMap(Map<String, EntityType> allEntities, String entityName, String entityDisplayName, DataEntityPropertyCollection properties, Map<String, List<Field>> entityFieldListMap) {
        List<Field> fieldList = new ArrayList<>();

        EntityType entityType = allEntities.get(entityName);

        // primaryFieldName sets the depth limit. Its segment count equals that of a plain field
        // code of this entity, and a field may have at most one segment more.
        String primaryFieldName = entityType.getPrimaryKey().getName();
        if (entityType instanceof SubEntryType)
        {
            logger.info("#####" + entityType.getName() + "是子单据体");
            String parentName = entityType.getParent().getName();
            // The key path of a sub-entry is parent name, entity name and key (three segments),
            // which matches sub-entry field codes of the form 'entry.subentry.x'.
            primaryFieldName = String.format("%s.%s.%s", parentName, entityName,primaryFieldName);
        }
        else if (entityType instanceof EntryType)
        {
            logger.info("#####" + entityType.getName() + "是单据体");
            // The key path of an entry is 'entry.pk', two segments; header key paths stay at one
            // segment.
            primaryFieldName = String.format("%s.%s", entityName,primaryFieldName);
        }
        else if (entityType instanceof BillEntityType)
        {
            logger.info("#####" + entityType.getName() + "是单据头");
        }

        for (IDataEntityProperty dp : properties) {
            // Unlike the marked walkers, an empty path is not replaced here, so header codes stay
            // bare.
            String parentEntityId = getParentEntityId(dp.getParent());
            if (dp instanceof EntryProp) {
                // 单据体
                EntryProp entry = (EntryProp) dp;
                DynamicObjectType dot = entry.getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entryProperties = dot.getProperties();
                String displayName = "";
                if (entry.getDisplayName() != null) {
                    displayName = entry.getDisplayName().getLocaleValue();
                }
                getEntityFieldListMap(allEntities, entry.getName(), displayName, entryProperties, entityFieldListMap);

            } else {

                if (!canShow(dp)) {
                    continue;
                }
                String mainKey = dp.getName();
                String pkName = "";
                if (dp.getParent() != null && dp.getParent().getPrimaryKey() != null) {
                    pkName = dp.getParent().getPrimaryKey().getName();
                }
                String mainDisplayName = getDisplayName(dp);
                if (StringUtils.equalsIgnoreCase(pkName, mainKey)) {
                    // 主键
                    if (StringUtils.isNotEmpty(entityDisplayName)) {
                        mainDisplayName = String.format("%s%s", entityDisplayName, mainDisplayName);
                    }
                    // In this walker the key marker is a space-separated ' PK' in the description,
                    // and the type is left unchanged.
                    mainDisplayName = String.format("%s %s", mainDisplayName, "PK");
                }

                // 有父实体
                if (StringUtils.isNotEmpty(parentEntityId)) {
                    // The prefix makes codes unique across entries: 'qty' in 'entryentity' becomes
                    // 'entryentity.qty'.
                    mainKey = String.format("%s.%s", parentEntityId, mainKey);
                }
                // 字段
                if (dp instanceof BasedataProp) {
                    // 基础资料字段展开
                    BasedataProp bd = (BasedataProp) dp;
                    // Each base-data property expands into rows named after the sub-fields of its
                    // referenced type; the depth check below decides which of those rows survive.
                    DynamicObjectType ref = bd.getDynamicComplexPropertyType();
                    DataEntityPropertyCollection subPS = ref.getProperties();
                    String baseEntityName = bd.getBaseEntityId();
                    String baseEntityDisplayName = baseEntityName;
                    if (StringUtils.isNotEmpty(baseEntityName)) {
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityName);
                        if ((dataEntityType != null) && (dataEntityType.getDisplayName() != null)) {
                            baseEntityDisplayName = dataEntityType.getDisplayName().getLocaleValue();
                        }
                    }
                    for (IDataEntityProperty subDP : subPS) {
                        if (!canShow(subDP)) {
                            continue;
                        }
                        String fieldType = getFieldTypeNameByDp(subDP);
                        String subKey = subDP.getName();
                        String subDisplayName = getDisplayName(subDP);
                        String subName = subDP.getAlias();
                        if(StringUtils.isEmpty(subName))
                        {
                            subName= subKey.replaceAll("\\.","_");
                        }
                        // 字段
                        Field field = new Field();
                        // Base-data sub-fields are named 'mainKey.subKey' and described
                        // 'mainDesc.subDesc'. Header 'customer' with sub-field 'name' gives
                        // 'customer.name'.
                        field.setDesc(String.format("%s.%s", mainDisplayName, subDisplayName));
                        field.setName(String.format("%s.%s", mainKey, subKey));
                        field.setType(fieldType);
                        if ((field.getName() == null) || (field.getName().equals(field.getDesc()))) {
                            continue;
                        }
                        // 屏蔽已封存、已废弃的字段
                        if (field.getName().matches("^.*(\\(|（)(封存|废弃|已废弃|已失效)(\\)|）)")) {
                            continue;
                        }
                        // Drops any code ending in 'id' or 'seq'. This also catches names that
                        // merely end in those letters, and it catches a primary key whose name
                        // ends that way.
                        if(field.getName().matches("^.*(id|seq)$"))
                        {
                            continue;
                        }
                        String[] primaryFieldNames=primaryFieldName.split("\\.");
                        String[] names=field.getName().split("\\.");
                        // A base-data code always has exactly one segment more than the key path,
                        // so only a sub-field named 'name' survives. On the header,
                        // 'customer.name' is kept and 'customer.number' is dropped.
                        if(names.length<=primaryFieldNames.length +1)
                        {
                            if(names.length==primaryFieldNames.length+1) {
                                if (subKey.equals("name")) {
                                    fieldList.add(field);
                                }
                            }
                            else {
                                fieldList.add(field);
                            }
                        }

                    }
                } else {
                    // 基础字段
                    String fieldType = getFieldTypeNameByDp(dp);

                    // 字段
                    Field field = new Field();
                    field.setDesc(mainDisplayName);
                    field.setType(fieldType);
                    field.setName(mainKey);

                    if ((field.getName() == null) || (field.getName().equals(field.getDesc()))) {
                        continue;
                    }

                    // 屏蔽已封存、已废弃的字段
                    if (field.getName().matches("^.*(\\(|（)(封存|废弃|已废弃|已失效)(\\)|）)")) {
                        continue;
                    }
                    // 屏蔽id，seq
                    if(field.getName().matches("^.*(id|seq)$"))
                    {
                        continue;
                    }
                    // A plain field code normally has the same segment count as the key path and
                    // is kept. A code with one extra segment survives only if its last segment is
                    // 'name'.
                    String[] primaryFieldNames=primaryFieldName.split("\\.");
                    String[] names=field.getName().split("\\.");
                    String subKey="";
                    if(names.length>0)
                    {
                        subKey =names[names.length-1];
                    }
                    if(names.length<=primaryFieldNames.length +1)
                    {
                        // 仅扩展一层
                       if(names.length==primaryFieldNames.length+1) {
                           if (subKey.equals("name")) {
                               fieldList.add(field);
                           }
                       } else {
                           fieldList.add(field);
                       }
                    }

                }


            }
        }

        // Written after the loop, once per entity, so each entry and sub-entry recursion adds its
        // own map entry under its bare name.
        entityFieldListMap.put(entityName, fieldList);
    }

    /**
     * 根据字段信息获取字段类型
     *
     * @param dp 字段属性信息
     * @return 字段类型Id
     */
    public static String getFieldTypeNameByDp(IDataEntityProperty dp) {
        // Checks the property class in a fixed order and returns the matching FieldTypeEnum id.
        // Any class not matched by these checks is reported as STRING.
        String typeName = FieldTypeEnum.STRING.getId();

        if (dp instanceof BigIntProp || dp instanceof LongProp) {
            typeName = FieldTypeEnum.LONG.getId();
        } else if (dp instanceof IntegerProp) {
            typeName = FieldTypeEnum.INT.getId();
        } else if (dp instanceof DecimalProp) {
            typeName = FieldTypeEnum.DECIMAL.getId();

        } else if (dp instanceof DateProp) {
            typeName = FieldTypeEnum.DATE.getId();
        } else if (dp instanceof DateTimeProp) {
            typeName = FieldTypeEnum.DATETIME.getId();
        } else if (dp instanceof BooleanProp) {
            typeName = FieldTypeEnum.BOOLEAN.getId();
        }
        // 其它未曾记录的类型为String类型

        return typeName;
    }



    /**
     * Works like getFieldTypeNameByDp, but a combo property is described by its options instead of
     * an enum id. Items A=1 and B=2 give 'Enumeration ((A:1),(B:2))'. A combo with no items gives
     * 'Enumeration ()', which is still non-empty and so is returned.
     */
    public static String getFieldTypeNameByDpMark(IDataEntityProperty dp) {
        String typeName = FieldTypeEnum.STRING.getId();
        String type="";

        if (dp instanceof ComboProp)
         {
             List<ValueMapItem> list = ((ComboProp) dp).getComboItems();
             List<String> listString = new ArrayList<String>(10);
             type="Enumeration (";
             for (ValueMapItem item : list )
             {
                 // Each option is written as '(name:value)' from the item's name and value in
                 // their string form.
                 String valueType="("+item.getName()+":"+item.getValue()+")";
                 listString.add(valueType);
             }
             type=type+StringUtils.join(listString,",")+ ")";
        }
        else if (dp instanceof BigIntProp || dp instanceof LongProp) {
            typeName = FieldTypeEnum.LONG.getId();
        } else if (dp instanceof IntegerProp) {
            typeName = FieldTypeEnum.INT.getId();
        } else if (dp instanceof DecimalProp) {
            typeName = FieldTypeEnum.DECIMAL.getId();

        } else if (dp instanceof DateProp) {
            typeName = FieldTypeEnum.DATE.getId();
        } else if (dp instanceof DateTimeProp) {
            typeName = FieldTypeEnum.DATETIME.getId();
        } else if (dp instanceof BooleanProp) {
            typeName = FieldTypeEnum.BOOLEAN.getId();
        }
        // ComboProp类型返回枚举描述，其它未曾记录的类型为String类型
        if(type.length()>0) {return type;}
        return typeName;
    }

    /**
     * 实体字段元数据查询
     *
     * @param entityIdList 实体元数据唯一标识List
     * @return 实体元数据
     */
    public static JSONArray entityMetaQuery(List<String> entityIdList) {

        // Returns null for a null list, an empty array for an empty list, and otherwise one
        // {"entity": Entity} object per id, in input order. Each Entity carries the id, the
        // display name, fullName 'cloud.app.entity' and the flattened field list from
        // getEntityFieldListMap.
        JSONArray jsonArray=new JSONArray();

        if (entityIdList == null) {
            return null;
        }
        List<Entity> entityList = new ArrayList<Entity>(entityIdList.size());

        for (String entityId : entityIdList) {

            // Every id must resolve to entity metadata, because the result is dereferenced
            // straight away.
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);

            Entity entity = new Entity();
            // 实体
            entityList.add(entity);
            entity.setId(entityId);
            String displayName = "";
            Map<String, List<Field>> entityFieldListMap = new HashMap<>();
            if (mainEntityType.getDisplayName() != null) {
                displayName = mainEntityType.getDisplayName().getLocaleValue();
                entity.setName(displayName);
            }

            // The app list is fetched again for every id. The first app whose number matches the
            // entity's app id, ignoring case, supplies the app name, and its cloud supplies the
            // first segment of fullName. With no match, fullName stays unset.
            DynamicObjectCollection allBizAppList = BizAppServiceHelp.getAllBizApps();
            if ((allBizAppList != null) && !allBizAppList.isEmpty()) {
                for (DynamicObject bizAppDo : allBizAppList) {
                    String cloudId = bizAppDo.getString("bizcloud");
                    String name = bizAppDo.getString("name");
                    String desc = bizAppDo.getString("description");
                    String number = bizAppDo.getString("number");
                    if (number.equalsIgnoreCase(mainEntityType.getAppId())) {
                        // 应用
                        DynamicObject cloud = BizCloudServiceHelp.getBizCloudByID(cloudId);
                        entity.setFullName(cloud.getString("name") + "." + name + "." + displayName);
                        break;
                    }


                }
            }
            List<Field> fields = new ArrayList<Field>();
            Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
            // The map is new for each entity, so only this entity's header, entries and
            // sub-entries are gathered. The lists are merged in HashMap iteration order, so groups
            // of fields can come out in any order.
            getEntityFieldListMap(allEntities, mainEntityType.getName(), displayName, mainEntityType.getProperties(), entityFieldListMap);

            // 添加实体字段信息
            for (Map.Entry<String, List<Field>> entry : entityFieldListMap.entrySet())
            {
                String mapKey = entry.getKey();
                List<Field> mapValue = entry.getValue();
                fields.addAll(mapValue);
            }

            entity.setFields(fields);
            logger.info(String.format("appId:%s", mainEntityType.getAppId()));

        }

        for (Entity entity :entityList)
        {
            JSONObject jsonObject= new JSONObject();
            jsonObject.put("entity",entity);
            jsonArray.add(jsonObject);
        }



        logger.info("###entitlyList###" + jsonArray.toJSONString());


        return jsonArray;
    }

    /**
     * Builds a Markdown description of one entity, limited to the field paths in filter. Only the
     * first id is used, so the list must be non-empty; a null list returns null. The result is
     * four sections joined by CRLF: base-data sub-fields per base entity, header fields, sub-entry
     * fields and entry fields, with each table headed by its map key.
     */
    public static String entityMetaQueryFilter(List<String> entityIdList,List<String> filter) {


        if (entityIdList == null) {
            return null;
        }
        String result=null;

            String entityId=entityIdList.get(0);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);

            Entity entity = new Entity();
            // 实体

            entity.setId(entityId);
            String displayName = "";
            Map<String, List<Field>> entityFieldListMap = new HashMap<>();
            // Output maps filled by getEntityFieldListMapMarkFilter: header, base-data, sub-entry
            // and entry lists, the reference names per parent path, and the base-data descriptions
            // by property name.
            Map<String, List<Field>> baseEntityFieldListMap = new HashMap<>();
            Map<String, List<Field>> subEntityFieldListMap = new HashMap<>();
            Map<String, List<Field>> entityListMap = new HashMap<>();
            Map<String, List<String>> refListMap = new HashMap<>();
            Map<String, JSONObject> refs = new HashMap<>();
            if (mainEntityType.getDisplayName() != null) {
                displayName = mainEntityType.getDisplayName().getLocaleValue();
                entity.setName(displayName);
            }

            DynamicObjectCollection allBizAppList = BizAppServiceHelp.getAllBizApps();
            if ((allBizAppList != null) && !allBizAppList.isEmpty()) {
                for (DynamicObject bizAppDo : allBizAppList) {
                    String cloudId = bizAppDo.getString("bizcloud");
                    String name = bizAppDo.getString("name");
                    String desc = bizAppDo.getString("description");
                    String number = bizAppDo.getString("number");
                    if (number.equalsIgnoreCase(mainEntityType.getAppId())) {
                        // 应用
                        DynamicObject cloud = BizCloudServiceHelp.getBizCloudByID(cloudId);
                        entity.setFullName(cloud.getString("name") + "." + name + "." + displayName);
                        break;
                    }


                }
            }
            Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
            // The root name serves both as the starting entity and as sourceEntityName, so header
            // field codes are matched against filter without a prefix.
            getEntityFieldListMapMarkFilter(allEntities, mainEntityType.getName(), displayName, mainEntityType.getProperties(), entityFieldListMap,baseEntityFieldListMap,subEntityFieldListMap,entityListMap,refListMap,refs,filter, mainEntityType.getName());
            // 添加实体字段信息
        for (Map.Entry<String, List<Field>> entry : entityListMap.entrySet())
        {
            // Keys have the form 'entityName|display', so the part before '|' is the entry name
            // that refListMap is keyed by.
            String mapKey = entry.getKey();
            String[] maps=mapKey.split("\\|");
            List<Field> fieldList = entry.getValue();
            String name=maps[0];
            String disPlayName=maps[1];
            // Each base-data property referenced from this entry becomes an extra row with the
            // property's description and the type 'Reference to <base entity id>'.
            List<String> refMaps= refListMap.get(name);
            for(String refName:refMaps)
            {
                JSONObject json= refs.get(refName);
                // An entry's reference list also holds the entry's own name, which has a refs
                // record only if a base-data property has the same name; that is why the null test
                // is needed.
                if(json!=null)
                {
                    String refNames= json.getString("name");
                    String ref= json.getString("ref");
                    Field field = new Field();
                    field.setName(refName);
                    field.setDesc(refNames);
                    field.setType("Reference to " + ref);
                    fieldList.add(field);
                }

            }


        }

            // Header tables get the same reference rows, then one row for each published entry,
            // which links the header to its entries. Sub-entry tables get no reference rows.
            for (Map.Entry<String, List<Field>> entry : entityFieldListMap.entrySet())
            {
                String mapKey = entry.getKey();
                String[] maps=mapKey.split("\\|");
                List<Field> fieldList = entry.getValue();
                String name=maps[0];
                String disPlayName=maps[1];
                List<String> refMaps= refListMap.get(name);
                if(refMaps!=null) {
                    for (String refName : refMaps) {
                        JSONObject json = refs.get(refName);
                        String refNames = json.getString("name");
                        String ref = json.getString("ref");
                        Field field = new Field();
                        field.setName(refName);
                        field.setDesc(refNames);
                        field.setType("Reference to " + ref);
                        fieldList.add(field);

                    }
                }
                // Each entry row uses the entry name as both code and type and the display part as
                // its description, and it is added to every header list written in this call.
                for (Map.Entry<String, List<Field>> entry1 : entityListMap.entrySet())
                {
                    String[] nameAndDesc=entry1.getKey().split("\\|");
                    Field field = new Field();
                    field.setName(nameAndDesc[0]);
                    field.setType(nameAndDesc[0]);
                    field.setDesc(nameAndDesc[1]);
                    fieldList.add(field);


                }
            }

            logger.info(String.format("appId:%s", mainEntityType.getAppId()));
            // Each map is serialised to JSON and rendered with convertJsonToMarkdown. Only
            // array-valued keys become tables, and the Field lists serialise as arrays.
            result=convertJsonToMarkdown(JSONObject.toJSONString(baseEntityFieldListMap))+"\r\n"+convertJsonToMarkdown(JSONObject.toJSONString(entityFieldListMap))+"\r\n"+convertJsonToMarkdown(JSONObject.toJSONString(subEntityFieldListMap))+"\r\n"+convertJsonToMarkdown(JSONObject.toJSONString(entityListMap));


        return result;
    }

    /**
     * Parses a JSON object and renders every key whose value is an array as one Markdown table, in
     * the object's key order. Other values are skipped, and an empty object gives an empty string.
     */
    public static String convertJsonToMarkdown(String json) {
        // 将JSON字符串转换为JSONObject
        JSONObject rootObject = JSON.parseObject(json);

        // 存储Markdown内容
        StringBuilder markdownBuilder = new StringBuilder();

        // 遍历根对象的每个key
        Set<Map.Entry<String, Object>> entries = rootObject.entrySet();

        for (Map.Entry<String, Object> entry : entries) {
            String tableName = entry.getKey();
            Object value = entry.getValue();

            // 处理value为JSONArray类型
            if (value instanceof JSONArray) {
                JSONArray items = (JSONArray) value;
                markdownBuilder.append(generateMarkdownTable(tableName, items));
            }


        }

        return markdownBuilder.toString();
    }

    /**
     * Same rendering as convertJsonToMarkdown: the same input gives identical output.
     */
    public static String convertSelectedToFiled(String json) {


        JSONObject rootObject = JSON.parseObject(json);


        // 存储Markdown内容
        StringBuilder markdownBuilder = new StringBuilder();

        // 遍历根对象的每个key
        Set<Map.Entry<String, Object>> entries = rootObject.entrySet();

        for (Map.Entry<String, Object> entry : entries) {
            String tableName = entry.getKey();
            Object value = entry.getValue();

            // 处理value为JSONArray类型
            if (value instanceof JSONArray) {
                JSONArray items = (JSONArray) value;
                markdownBuilder.append(generateMarkdownTable(tableName, items));
            }


        }

        return markdownBuilder.toString();
    }

    /**
     * Writes a '### name' heading and a three-column table. Each array element must be a JSON
     * object; its desc, name and type values fill the Property Name, code and Type columns. A
     * missing value becomes an empty cell, and rows keep the array's order.
     */
    private static String generateMarkdownTable(String tableName, JSONArray items) {
        StringBuilder tableBuilder = new StringBuilder();

        // 表格标题
        tableBuilder.append("### ").append(tableName).append("\n\n");


        // 表头
        tableBuilder.append("| Property Name | code | Type |\n");
        tableBuilder.append("|--------|------|------|\n");

        // 遍历items数组的每一行
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);

            String name = item.getString("name");
            String type = item.getString("type");
            String desc = item.getString("desc");

            tableBuilder.append("| ")
                    .append(desc != null ? desc : "")
                    .append(" | ")
                    .append(name != null ? name : "")
                    .append(" | ")
                    .append(type != null ? type : "")
                    .append(" |\n");
        }

        tableBuilder.append("\n");

        return tableBuilder.toString();
    }

    /**
     * 如果没有实体信息，返回的entities为空
     *
     * @param bizAppId 应用编码
     * @return 实体元数据
     */
    public static JSONObject getEntityInfosByAppId(String bizAppId) {

        // Entity records come from the bos_entityobject form, filtered on the app number; only the
        // listed columns are loaded.
        String bosEntityobject = "bos_entityobject";
        QFilter qFilter = new QFilter("bizappid.number", "=", bizAppId);
        JSONObject application = new JSONObject();
        QFilter[] qFilters = {qFilter};

        String selectFields = "id,name,number,bizappid.name,bizappid.id,bizappid.number";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(bosEntityobject, selectFields, qFilters);
        JSONArray entities = new JSONArray();

        // For each record the metadata is loaded by id to add 'desc'. The LocaleString display
        // name is stored as an object and left to JSON serialisation.
        for (DynamicObject dynamicObject : dynamicObjects) {
            JSONObject entity = new JSONObject();
            String entityId = dynamicObject.getString("id");
            String entityName = dynamicObject.getString("name");
            entity.put("id", entityId);
            entity.put("name", entityName);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
            entity.put("desc", mainEntityType.getDisplayName());
            entities.add(entity);
        }


        // The application data comes from the first business app whose number equals bizAppId,
        // ignoring case, and fullname is 'cloud.app'. Without a match the result holds only
        // 'entities'.
        DynamicObjectCollection allBizAppList = BizAppServiceHelp.getAllBizApps();
        if ((allBizAppList != null) && !allBizAppList.isEmpty()) {
            for (DynamicObject bizAppDo : allBizAppList) {
                String name = bizAppDo.getString("name");
                String desc = bizAppDo.getString("description");
                String cloudId = bizAppDo.getString("bizcloud");
                String number = bizAppDo.getString("number");
                if (number.equalsIgnoreCase(bizAppId)) {
                    // 应用
                    DynamicObject cloud = BizCloudServiceHelp.getBizCloudByID(cloudId);
                    application.put("id", number);
                    application.put("name", name);
                    application.put("fullname", cloud.getString("name") + "." + name);
                    break;
                }
            }
        }
        application.put("entities", entities);

        return application;
    }

    /**
     * 查询应用下的实体元数据(包括实体的基本信息)
     *
     * @param bizApps 应用编码列表
     * @return 实体信息
     */
    public static JSONArray entityInfos(List<String> bizApps) {
        // Returns one {"application": ...} object per app code, in input order. Unlike cloudApps
        // and entityMetaQuery, a null list gives an empty array rather than null.
        JSONArray jsonArray = new JSONArray();
        if (bizApps != null) {
            for (int i = 0; i < bizApps.size(); i++)
            {   JSONObject json= new JSONObject();
                JSONObject application = getEntityInfosByAppId(bizApps.get(i));
                json.put("application",application);
                jsonArray.add(json);


            }
        }
        logger.info("###entityInfos###" + jsonArray.toJSONString());
        return jsonArray;
    }

    /**
     * @param json levelId: 0: 云信息,1:应用信息,2:实体元数据信息,3:字段实体元数据信息; objectIds: 上一层级的标识列表
     * @return json
     */
    public static JSONArray getEntiyMetaInfos(JSONObject json) {


        // Dispatches on levelId: '0' lists the clouds, '1' the apps of the given clouds, '2' the
        // entities of the given apps, and '3' the field metadata of the given entities. objectIds
        // holds ids from the level before and must be present for every level except 0.
        JSONArray result = null;
        List<String> params = null;
        String levelId = json.getString("levelId");
        // parseIndex returns 0 for an unknown or missing level, so such requests fall back to the
        // cloud list.
        int index = EntityInfos.parseIndex(levelId);
        JSONArray objects = json.getJSONArray("objectIds");
        if (index != 0) {
            // objectIds is turned into a list of strings by parsing its JSON text again.
            params = JSONArray.parseArray(objects.toString(), String.class);
        }
        switch (index) {
            case 0:
                result = cloudInfos();
                break;
            case 1:
                result = cloudApps(params);
                break;
            case 2:
                result = entityInfos(params);
                break;
            case 3:
                result = entityMetaQuery(params);
                break;
            default:
                logger.info("");
        }

        return result;


    }

    /**
     * 查询云下的应用元字段信息(不包含实体元数据信息，如需实体信息调用实体元信息服务，entityInfos)
     *
     * @param clouds 云ID列表
     * @return 云及其应用信息
     */
    public static JSONArray cloudApps(List<String> clouds) {

        // A null list returns null. Each cloud id yields {"cloud": {id, name, applications}},
        // where each app entry holds its number as id, its name and its description as desc. The
        // key is absent when the cloud has no apps.
        JSONArray jsonArray=new JSONArray();

        if (clouds == null) {
            return null;
        }
        for (int i = 0; i < clouds.size(); i++)
        {
            DynamicObject bizCloud = BizCloudServiceHelp.getBizCloudByID(clouds.get(i));
            String cloudName=bizCloud.getString("name");
            JSONObject cloudInfo=new JSONObject();
            cloudInfo.put("id",clouds.get(i));
            cloudInfo.put("name",cloudName);
            JSONObject cloud= new JSONObject();
            // The cloud object is added to the result before its apps are attached; because it is
            // the same object, the later 'applications' entry still shows in the result.
            cloud.put("cloud",cloudInfo);
            jsonArray.add(cloud);

            DynamicObjectCollection allBizAppList = BizAppServiceHelp.getAllBizAppsByCloudID(clouds.get(i));
            if ((allBizAppList != null) && !allBizAppList.isEmpty()) {

                JSONArray applications=new JSONArray();
                cloudInfo.put("applications",applications);

                for (DynamicObject bizAppDo : allBizAppList) {
                    JSONObject json= new JSONObject();
                    String name = bizAppDo.getString("name");
                    String description = bizAppDo.getString("description");
                    String number = bizAppDo.getString("number");
                    json.put("id",number);
                    json.put("name",name);
                    json.put("desc",description);
                    applications.add(json);
                }

            }


        }



        logger.info("###cloudApps###" + jsonArray.toJSONString());
        return jsonArray;
    }


    /**
     * 查询云字段信息
     *
     * @return 云信息
     */
    public static JSONArray cloudInfos() {

        // Returns an array with one object whose 'clouds' key lists {id, name} for every business
        // cloud; the list stays empty when none are returned.
        JSONArray jsonArray=new JSONArray();
        JSONObject cloud=new JSONObject();
        JSONArray clouds=new JSONArray();
        // The list is attached before it is filled, and entries added later still show because the
        // same array object is shared.
        cloud.put("clouds",clouds);
        jsonArray.add(cloud);

        DynamicObjectCollection allBizCloudList = BizCloudServiceHelp.getAllBizClouds();
        if ((allBizCloudList != null) && !allBizCloudList.isEmpty()) {
            for (DynamicObject bizCloud : allBizCloudList) {

                JSONObject json= new JSONObject();
                String cloudId=bizCloud.getString("id");
                String name = bizCloud.getString("name");
                json.put("id",cloudId);
                json.put("name",name);
                clouds.add(json);
            }
        }



        logger.info("###cloudInfos###" + jsonArray.toJSONString());
        return jsonArray;
    }

    /**
     * enum 实体元数据信息信息关系枚举
     */
    public enum EntityInfos {
        /*
         * 0:云信息
         * 1:应用信息
         * 2:实体元数据信息
         * 3:字段实体元数据信息
         */
        clouds("0", "云信息", 0),
        apps("1", "应用信息", 1),
        entities("2", "实体信息", 2),
        fileds("3", "字段信息", 3);
        /**
         * Each level carries the code sent as levelId, a display label, and the switch index used
         * by getEntiyMetaInfos. For all four constants the index equals the numeric value of the
         * code.
         */
        private String level;
        private String name;
        private int index;

        /**
         * This constructor leaves index at its default of 0.
         */
        EntityInfos(String level, String name) {
            this.name = name;
            this.level = level;
        }

        EntityInfos(String level, String name, int index) {
            this.level = level;
            this.name = name;
            this.index = index;
        }

        /**
         * Looks up the label by code, ignoring case; returns null when no level matches.
         */
        public static String parseName(String level) {
            String name = null;
            for (EntityInfos item : EntityInfos.values()) {
                if (StringUtils.equalsIgnoreCase(item.getLevel(), level)) {
                    name = item.getName();
                    break;
                }
            }
            return name;
        }

        /**
         * Looks up the switch index by code, ignoring case; an unknown or null code returns 0, the
         * same as the clouds level.
         */
        public static int parseIndex(String level) {
            int index = 0;
            for (EntityInfos item : EntityInfos.values()) {
                if (StringUtils.equalsIgnoreCase(item.getLevel(), level)) {
                    index = item.getIndex();
                    break;
                }
            }
            return index;
        }

        /**
         * True when some level has this code, ignoring case. It lets a caller tell an unknown code
         * apart from '0', which parseIndex cannot do.
         */
        public static boolean contains(String level) {
            boolean flag = false;
            for (EntityInfos item : EntityInfos.values()) {
                if (StringUtils.equalsIgnoreCase(item.getLevel(), level)) {
                    flag = true;
                    break;
                }
            }
            return flag;
        }

        public String getLevel() {
            return level;
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }
    }
}
