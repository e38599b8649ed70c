/*
 * Reads and writes structured knowledge-base records through the platform's business-data
 * services. It covers three kinds of record: repository definitions ("gai_struct_repo") with their
 * field entries, table rows ("gai_table_repo") and tree rows ("gai_repo_treedata"). Each field
 * entry becomes a StructRepoField whose physical column name is built from the entry's index, and
 * the row queries select that column or its "_tag" companion by that name. Status updates build
 * one new object per id, set only the id and changed properties, and send them to
 * SaveServiceHelper.update in one call. Tree queries load each hit, the rows whose number matches
 * a segment of its long number, and its direct children, then assemble per hit its values, its
 * root-first parent path and its child list.
 */
package kd.ai.gai.core.repo.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.entity.StructRepoData;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.index.param.structured.StructuredNodeData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 结构化知识库, 数据实体操作Helper
 */
public class GaiStructRepoHelper {
    /**
     * Only queryRepoDataList writes to this logger.
     */
    private static final Log logger = LogFactory.getLog(GaiStructRepoHelper.class);


    /**
     * 获取知识库字段
     *
     * @param repoId
     * @return
     */
    public static List<StructRepoField> queryStructRepoFields(long repoId) {
        // An id that loads nothing yields this empty list rather than null.
        List<StructRepoField> list = new ArrayList<>(0);
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_struct_repo");
        if (repo != null) {
            DynamicObjectCollection fields = repo.getDynamicObjectCollection("entryentity");
            // Sorting the entries in place by "seq" gives the returned list, and every row query
            // built from it, the entries' sequence order.
            fields.sort(Comparator.comparingInt(o -> o.getInt("seq")));
            if (fields != null && !fields.isEmpty()) {
                for (int i = 0; i < fields.size(); i++) {
                    DynamicObject field = (DynamicObject) fields.get(i);
                    String name = field.getString("fieldname");
                    String srcFieldKey = field.getString("srcfieldkey");
                    Long index = field.getLong("fieldindex");
                    long entryId = field.getLong("id");
                    Boolean isEmbeddingIndex = field.getBoolean("embedindex");
                    Boolean isFullIndex = field.getBoolean("fullindex");
                    String dataType = field.getString("datatype");
                    StructRepoField item = new StructRepoField();
                    item.setDataType(dataType);
                    item.setId(entryId);
                    item.setName(name);
                    item.setSourceFieldKey(srcFieldKey);
                    item.setEmbeddingIndex(isEmbeddingIndex);
                    item.setFullIndex(isFullIndex);
                    item.setSeq(field.getInt("seq"));
                    // Indexes below 10 get a leading zero so every name has at least two digits:
                    // fieldindex 3 gives "datafield03", fieldindex 12 gives "datafield12".
                    if (index < 10) {
                        item.setFieldName(String.format("datafield0%s", index));
                    } else {
                        item.setFieldName(String.format("datafield%s", index));
                    }
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * 获取知识库对象信息
     *
     * @param repoId
     * @return
     */
    public static StructRepo queryStructRepo(long repoId) {
        // Stays null when no repository loads for the id, so callers must check the result.
        StructRepo structRepo = null;
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_struct_repo");

        if (repo != null) {
            structRepo = new StructRepo();
            structRepo.setRepoId(repo.getLong("id"));
            structRepo.setRepoType(repo.getString("repotype"));
            structRepo.setRepoNumber(repo.getString("reponumber"));
            structRepo.setName(repo.getString("name"));
            structRepo.setNumber(repo.getString("number"));
            structRepo.setVectorModel(repo.getString("vectormodel"));

            // The source business object is optional; without it both source name and number stay
            // unset.
            DynamicObject dObjBizObject = repo.getDynamicObject("srcbizobject");
            if (dObjBizObject != null) {
                structRepo.setSourceBizObjectName(dObjBizObject.getLocaleString("name"));
                structRepo.setSourceBizObjectNumber(dObjBizObject.getString("number"));
            }

            List<StructRepoField> structRepoFields = new ArrayList<>(0);
            // Unlike queryStructRepoFields, these entries are not sorted and seq is not copied, so
            // field order follows the collection as loaded.
            DynamicObjectCollection fields = repo.getDynamicObjectCollection("entryentity");
            if (fields != null && !fields.isEmpty()) {
                for (int i = 0; i < fields.size(); i++) {
                    DynamicObject field = (DynamicObject) fields.get(i);
                    String name = field.getString("fieldname");
                    String srcFieldKey = field.getString("srcfieldkey");
                    Long index = field.getLong("fieldindex");
                    long entryId = field.getLong("id");
                    Boolean isEmbeddingIndex = field.getBoolean("embedindex");
                    Boolean isFullIndex = field.getBoolean("fullindex");
                    String dataType = field.getString("datatype");
                    StructRepoField item = new StructRepoField();
                    item.setDataType(dataType);
                    item.setId(entryId);
                    item.setName(name);
                    item.setSourceFieldKey(srcFieldKey);
                    item.setEmbeddingIndex(isEmbeddingIndex);
                    item.setFullIndex(isFullIndex);
                    if (index < 10) {
                        item.setFieldName(String.format("datafield0%s", index));
                    } else {
                        item.setFieldName(String.format("datafield%s", index));
                    }
                    structRepoFields.add(item);
                }
            }
            structRepo.setFields(structRepoFields);
        }
        return structRepo;
    }

    /**
     * 获取知识库对象信息
     *
     * @param repoNumber
     * @return
     */
    public static StructRepo queryStructRepoByRepoNumber(String repoNumber) {
        StructRepo structRepo = null;
        QFilter filter = new QFilter("number", "=", repoNumber);
        // Matches on "number" and reads through the cache; only header properties are mapped, so
        // fields and source business object stay unset on the result.
        DynamicObject repo = BusinessDataServiceHelper.loadSingleFromCache("gai_struct_repo", new QFilter[]{filter});
        if (repo != null) {
            structRepo = new StructRepo();
            structRepo.setRepoId(repo.getLong("id"));
            structRepo.setRepoType(repo.getString("repotype"));
            structRepo.setRepoNumber(repo.getString("reponumber"));
            structRepo.setName(repo.getString("name"));
            structRepo.setNumber(repo.getString("number"));
            structRepo.setVectorModel(repo.getString("vectormodel"));
        }
        return structRepo;
    }

    /**
     * 批量更新表格知识库的索引数据状态
     *
     * @param dataIdList
     * @param dataStatus
     */
    public static void batchUpdateTableDataStatus(List<Long> dataIdList, String dataStatus) {
        // Each new object carries only the id and datastatus, and the whole batch is written by
        // one update call; an empty id list passes an empty array.
        List<DynamicObject> updateEntrys = new ArrayList<>(0);
        for (Long dataId : dataIdList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gai_table_repo");
            dynamicObject.set("id", dataId);
            dynamicObject.set("datastatus", dataStatus);
            updateEntrys.add(dynamicObject);
        }
        SaveServiceHelper.update(updateEntrys.toArray(new DynamicObject[]{}));
    }

    /**
     * 批量数据状态更新
     *
     * @param dataIdList
     * @param dataStatus
     * @param errorMsg
     */
    public static void batchUpdateTableDataStatus(List<Long> dataIdList, String dataStatus, String errorMsg) {
        List<DynamicObject> updateEntrys = new ArrayList<>(0);
        for (Long dataId : dataIdList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gai_table_repo");
            dynamicObject.set("id", dataId);
            dynamicObject.set("datastatus", dataStatus);
            // The detail text is cut by handlerMsgLength, so at most 999 characters are stored.
            dynamicObject.set("errormsgdetail", handlerMsgLength(errorMsg, 1000));
            updateEntrys.add(dynamicObject);
        }
        SaveServiceHelper.update(updateEntrys.toArray(new DynamicObject[]{}));
    }

    /**
     * 批量更新数据状态，同时清空错误信息
     *
     * @param dataIdList 知识库dataId
     * @param dataStatus 数据状态
     */
    public static void batchUpdateTableDataStatusWithMessage(List<Long> dataIdList, String dataStatus) {
        List<DynamicObject> updateEntrys = new ArrayList<>(0);
        for (Long dataId : dataIdList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gai_table_repo");
            dynamicObject.set("id", dataId);
            dynamicObject.set("datastatus", dataStatus);
            // Both error fields are overwritten with a single space.
            dynamicObject.set("errormsg", " ");
            dynamicObject.set("errormsgdetail", " ");
            updateEntrys.add(dynamicObject);
        }
        SaveServiceHelper.update(updateEntrys.toArray(new DynamicObject[]{}));
    }

    /**
     * 处理长度
     *
     * @param message
     * @param maxLength
     * @return
     */
    private static String handlerMsgLength(String message, int maxLength) {
        // Null and empty messages both come back as "".
        if (StringUtils.isEmpty(message)) {
            return "";
        }
        int length = message.length();
        // A message of exactly maxLength characters is cut too: with maxLength 1000, a
        // 1000-character message becomes its first 999, while a 999-character one is returned
        // unchanged, so the result never exceeds maxLength - 1.
        if (length >= maxLength) {
            return message.substring(0, maxLength - 1);
        }
        return message;
    }


    /**
     * 批量获取表格知识库数据
     *
     * @param repoId
     * @param dataIdList
     * @return
     */
    public static List<StructRepoData> batchQueryTableRepoData(Long repoId, List<Long> dataIdList) {
        // Column names from the repository definition drive both the projection and the keys of
        // each row's data map.
        List<StructRepoField> fields = queryStructRepoFields(repoId);

        // 找到需要查询的数据字段
        List<String> dataFields = fields.stream().map(new Function<StructRepoField, String>() {
            @Override
            public String apply(StructRepoField structRepoField) {
                return structRepoField.getFieldName();
            }
        }).collect(Collectors.toList());

        // Ids that match no row are simply absent from the result; no error is raised.
        QFilter filter = new QFilter("id", "in", dataIdList);
        List<String> queryList = new ArrayList<>(0);
        queryList.add("id");
        queryList.add("datastatus");
        List<String> propertyList = new ArrayList<>(0);
        propertyList.addAll(dataFields);
        // For one field "datafield01" the projection becomes
        // "datafield01,datafield01_tag,id,datastatus": plain columns, then their tag columns, then
        // the two fixed ones.
        dataFields.forEach(f -> propertyList.add(String.format("%s_tag", f)));
        propertyList.addAll(queryList);
        String properties = StringUtils.join(propertyList, ",");
        // A null or empty load leaves the returned list empty.
        DynamicObject[] datas = BusinessDataServiceHelper.load("gai_table_repo", properties, new QFilter[]{filter});

        List<StructRepoData> structRepoData = new ArrayList<>(0);
        if (datas != null && datas.length > 0) {
            for (DynamicObject data : datas) {
                StructRepoData sd = new StructRepoData();
                sd.setId(data.getLong("id"));
                sd.setDataStatus(data.getString("datastatus"));
                sd.setRepoId(repoId);
                // 构建数据
                Map<String, Object> tableData = new HashMap<>(0);
                for (String field : dataFields) {
                    // The key is the plain column name, but the value is read from its "_tag"
                    // column.
                    tableData.put(field, data.getString(String.format("%s_tag", field)));
                }
                sd.setData(tableData);
                structRepoData.add(sd);
            }
        }
        return structRepoData;
    }

    /**
     * 在数据库中查询关联的数据
     *
     * @param repoSchema 知识库的结构
     * @param dataIdList 数据ID列表
     * @return
     */
    public static List<Map<String, Object>> queryRepoData(RepoSchemaDTO repoSchema, List<Long> dataIdList) {
        long repoId = repoSchema.getRepoId();
        String repoType = repoSchema.getRepoType();
        // The type match ignores case; a null or any other type reaches the KDBizException below.
        if (StringUtils.equalsIgnoreCase(repoType, RepoConstant.RepoType.TABLE.getType())) {
            return queryRepoDataList(repoId, "gai_table_repo", dataIdList);
        } else if (StringUtils.equalsIgnoreCase(repoType, RepoConstant.RepoType.LEVEL.getType())) {
            return queryRepoDataList(repoId, "gai_repo_treedata", dataIdList);
        }
        throw new KDBizException("查询知识库数据错误，type不是指定的知识库类型。");
    }

    public static List<Map<String, Object>> queryRepoData(RepoSchemaDTO repoSchema, Long[] dataIdList) {
        // Arrays.asList gives a fixed-size list view of the array, which is only read downstream.
        return queryRepoData(repoSchema, Arrays.asList(dataIdList));
    }

    /**
     * 在数据库中查询关联的数据
     *
     * @param repoId
     * @param entryNumber
     * @param dataIdList
     * @return
     */
    public static List<Map<String, Object>> queryRepoDataList(Long repoId, String entryNumber, List<Long> dataIdList) {
        logger.info("查询结构化知识库数据，repoId:{},entryNumber:{},dataIdList:{}", repoId, entryNumber, dataIdList);
        List<Map<String, Object>> dataList = new ArrayList<>(0);
        List<StructRepoField> fields = queryStructRepoFields(repoId);

        // 找到需要查询的数据字段
        List<String> dataFields = fields.stream().map(new Function<StructRepoField, String>() {
            @Override
            public String apply(StructRepoField structRepoField) {
                // Here the names already carry the "_tag" suffix, so only tag columns plus id are
                // selected.
                return String.format("%s_tag", structRepoField.getFieldName());
            }
        }).collect(Collectors.toList());

        QFilter filter = new QFilter("id", "in", dataIdList);
        List<String> queryList = new ArrayList<>(0);
        queryList.add("id");
        List<String> propertyList = new ArrayList<>(0);
        propertyList.addAll(dataFields);
        propertyList.addAll(queryList);
        String properties = StringUtils.join(propertyList, ",");
        DynamicObject[] datas = BusinessDataServiceHelper.load(entryNumber, properties, new QFilter[]{filter});
        if (datas != null && datas.length > 0) {
            for (DynamicObject data : datas) {
                Map<String, Object> tableData = new HashMap<>(0);
                for (String field : dataFields) {
                    // The key is restored by cutting at the first "_tag": "datafield05_tag"
                    // becomes "datafield05", matching the keys of batchQueryTableRepoData.
                    tableData.put(field.substring(0, field.indexOf("_tag")), data.getString(field));
                }
                // The id goes in as a Long under "id"; a field column named "id" would be
                // overwritten here.
                tableData.put("id", data.getLong("id"));
                dataList.add(tableData);
            }
        }
        logger.info("查询结构化知识库数据返回:{}", dataList);
        return dataList;
    }

    public static List<StructuredNodeData> queryLevelData(RepoSchemaDTO repoSchema, List<Long> pkIds) {
        long structRepoId = repoSchema.getRepoId();
        // 查询检索到的数据
        Map<Object, DynamicObject> dataNumLevels = BusinessDataServiceHelper.loadFromCache("gai_repo_treedata", "id,longnumber,level",
                new QFilter[]{new QFilter("id", "in", pkIds)});
        // 将所有的目标数据的父级编码找出来
        Set<String> setParentNumbers = new HashSet<>();
        // A long number such as "A.A01.A0102" adds "A", "A01" and "A0102", so the hit's own number
        // is included; empty segments from doubled or edge dots are skipped.
        dataNumLevels.forEach((dataPkId, data) -> {
            String longNumber = data.getString("longnumber");
            String[] parentNumbers = longNumber.split("\\.");
            for (String number : parentNumbers) {
                if (StringUtils.isNotEmpty(number)) {
                    setParentNumbers.add(number);
                }
            }
        });
        // 查询出所有需要的数据
        QFilter qFilter = new QFilter("number", "in", setParentNumbers);
        // The OR widens the set to direct children of each hit, which buildRelationLevelData needs
        // for its child list.
        qFilter.or(new QFilter("parent", "in", pkIds));
        List<Object> allDataPkIds = QueryServiceHelper.queryPrimaryKeys("gai_repo_treedata", new QFilter[]{qFilter}, null, -1);
        // 查询所有的字段
        List<StructRepoField> fields = GaiStructRepoHelper.queryStructRepoFields(structRepoId);
        StringBuilder sbSelectField = new StringBuilder();

        // parent.id feeds the upward walk and the child match, and level is copied into every row
        // map, so these columns must stay in the projection.
        sbSelectField.append(String.format("%s,", "id"));
        sbSelectField.append(String.format("%s,", "name"));
        sbSelectField.append(String.format("%s,", "number"));
        sbSelectField.append(String.format("%s,", "longnumber"));
        sbSelectField.append(String.format("%s.%s,", "parent", "id"));
        sbSelectField.append(String.format("%s,", "level"));
        fields.forEach(f -> sbSelectField.append(String.format("%s,", f.getFieldName())));
        // Removes the trailing comma; the fixed columns guarantee the builder is never empty here.
        sbSelectField.deleteCharAt(sbSelectField.length() - 1);
        // 构建返回数据
        List<StructuredNodeData> listResult = new ArrayList<>();
        Map<Object, DynamicObject> mapAllData = BusinessDataServiceHelper.loadFromCache("gai_repo_treedata", sbSelectField.toString(),
                new QFilter[]{new QFilter("id", "in", allDataPkIds)});

        // Only the original hits produce results, one entry per hit, and a hit missing from the
        // second load adds a null entry.
        dataNumLevels.forEach((dataPkId, data) -> {
            StructuredNodeData mapRelationData = buildRelationLevelData(dataPkId, mapAllData, fields);
            listResult.add(mapRelationData);
        });
        return listResult;
    }

    /**
     * Builds one hit's view from rows already loaded in mapAllData, so ancestors or children
     * outside that map are silently left out.
     */
    private static StructuredNodeData buildRelationLevelData(Object dataPkId, Map<Object, DynamicObject> mapAllData, List<StructRepoField> repoFields) {
        StructuredNodeData mapResult = new StructuredNodeData();
        // 目标数据
        DynamicObject targetObj = mapAllData.getOrDefault(dataPkId, null);
        // A hit not present in the second load returns null instead of an empty node.
        if (targetObj == null) {
            return null;
        }
        // 构造target数据
        Map<String, Object> mapTarget = buildLevelDataByAlgoRow(targetObj, repoFields);
        mapResult.setTarget(mapTarget);
        // 父级路径
        List<Map<String, Object>> parents = new ArrayList<>();
        String parentIdField = String.format("%s.%s", "parent", "id");
        // The walk stops at a parent id of zero or less, or at a parent not loaded. For C under B
        // under A it inserts B, then A at the front, giving [A, B].
        long curParentId = targetObj.getLong(parentIdField);
        while (curParentId > 0) {
            DynamicObject parentObj = mapAllData.getOrDefault(curParentId, null);
            if (parentObj == null) {
                break;
            }
            // 当前父级数据
            Map<String, Object> mapParent = buildLevelDataByAlgoRow(parentObj, repoFields);
            // 添加到第一个，保证是树的路径
            parents.add(0, mapParent);

            // 继续下一层循环
            curParentId = parentObj.getLong(parentIdField);
        }
        mapResult.setFatherPath(parents);
        // 子级索引
        List<Map<String, Object>> nextLevelChilds = new ArrayList<>();
        mapAllData.forEach((key, value) -> {
            // Every loaded row is scanned; a row counts as a child when its parent id equals the
            // hit's id, and children keep the map's iteration order.
            if (dataPkId.equals(value.getLong(parentIdField))) {
                Map<String, Object> mapChild = buildLevelDataByAlgoRow(value, repoFields);
                nextLevelChilds.add(mapChild);
            }
        });
        mapResult.setSonIndex(nextLevelChilds);
        return mapResult;
    }

    /**
     * Keys are each field's display name, not its column name, plus "id" and "level"; two fields
     * with the same name keep only the later value.
     */
    private static Map<String, Object> buildLevelDataByAlgoRow(DynamicObject row, List<StructRepoField> repoFields) {
        Map<String, Object> rowData = new HashMap<>();
        rowData.put("id", row.getLong("id"));
        rowData.put("level", row.getInt("level"));
        repoFields.forEach(field -> {
            rowData.put(field.getName(), row.getString(field.getFieldName()));
        });
        return rowData;
    }
}
