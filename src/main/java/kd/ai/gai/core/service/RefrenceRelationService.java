/*
 * Keeps rows of "gai_refrence_relation", each linking one bill (formid, dataid) to one referenced
 * record (refrenceformid, refrenceid), and reads them back as plain field maps. saveRelation makes
 * the stored links for one referenced record and bill form match a given id set. deleteAllRelation
 * drops links for several referenced ids at once. queryRefrenceDetailDatas validates the input and
 * loads the links through queryRefrenceRelation. It then groups the referenced ids by form,
 * fetches each form's rows in one query through queryDynamicObjects, and joins them back under
 * each dataid. No state is kept between calls.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.domain.dto.refrence.QueryRefrenceParam;
import kd.ai.gai.core.domain.dto.refrence.RefrenceRelation;
import kd.ai.gai.core.domain.dto.refrence.SaveRefrenceParam;
import kd.ai.gai.core.util.OperationResultUtil;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RefrenceRelationService {

    public static void saveRelation(SaveRefrenceParam param) {
        // dataIds is the caller's set and is changed in place: ids that are already stored are
        // removed from it further down, so after the call it holds only the ids that were newly
        // inserted.
        Set<Long> dataIds = param.getDataIds();
        //先删除 关联平台表单没有传入的关联数据
        QFilter qFilter = new QFilter("refrenceformid", "=", param.getRefrenceFormId());
        // The three equality conditions are and-ed into the one qFilter. Both the delete and the
        // query below reuse it, so they touch only links of this referenced record and bill form.
        qFilter.and(new QFilter("refrenceid", "=", param.getRefrenceId()));
        qFilter.and(new QFilter("formid", "=", param.getFormId()));
        //移除 不在传入列表中的单据
        DeleteServiceHelper.delete("gai_refrence_relation", new QFilter[]{
                qFilter, new QFilter("dataid", "not in", dataIds)
        });
        //从新过滤 仅保留需要插入的
        DynamicObjectCollection dObjRelations = QueryServiceHelper.query("gai_refrence_relation",
                "dataid", new QFilter[]{
                        qFilter, new QFilter("dataid", "in", dataIds)
                });
        // Worked example: with dataIds {1,2,3} and stored links {2,5}, the delete removes 5 and
        // the query returns 2. The set becomes {1,3}, and only those two rows are inserted.
        dObjRelations.forEach(dObjRelation -> dataIds.remove(dObjRelation.getLong("dataid")));
        //仅仅更新需要插入的
        if (dataIds.isEmpty()) { //全都重复 不需要插入
            // Returns when every passed id already has a link, so no empty save is attempted.
            return;
        }

        List<DynamicObject> newRelationList = new ArrayList<>(dataIds.size());
        dataIds.forEach(dataId -> {
            DynamicObject dObjNewRelation = BusinessDataServiceHelper.newDynamicObject("gai_refrence_relation");
            dObjNewRelation.set("refrenceformid", param.getRefrenceFormId());
            dObjNewRelation.set("refrenceid", param.getRefrenceId());
            dObjNewRelation.set("formid", param.getFormId());
            dObjNewRelation.set("dataid", dataId);
            newRelationList.add(dObjNewRelation);
        });
        OperationResult operationResult = SaveServiceHelper.saveOperate(
                "gai_refrence_relation",
                newRelationList.toArray(new DynamicObject[0]),
                OperateOption.create());
        // A failed save is turned into a KDBizException that carries the message built by
        // OperationResultUtil.
        if (!operationResult.isSuccess()) {
            // 插入数据出错
            throw new KDBizException(OperationResultUtil.getOperationResultMessage(operationResult));
        }
    }

    /**
     * Deletes every link whose refrenceformid matches and whose refrenceid is in the set, whatever
     * its bill form or dataid.
     */
    public static void deleteAllRelation(String refrenceFormId, Set<Long> refrenceIds) {
        QFilter[] qFilters =new QFilter[] {
                new QFilter("refrenceformid", "=", refrenceFormId),
                new QFilter("refrenceid", "in", refrenceIds)};
        // 删除所有匹配的关联记录
        DeleteServiceHelper.delete("gai_refrence_relation", qFilters);
    }

    /**
     * Returns the links for the given bill ids, limited to one referenced form only when
     * specifiedRefrenceFormId is non-empty. Returns an empty list when nothing matches.
     */
    private static List<RefrenceRelation> queryRefrenceRelation(String formId,
                                                                List<Long> dataIds, String specifiedRefrenceFormId) {
        List<QFilter> qFilterList = new ArrayList<>();
        qFilterList.add(new QFilter("formid", "=", formId));
        qFilterList.add(new QFilter("dataid", "in", dataIds));
        if (StringUtils.isNotEmpty(specifiedRefrenceFormId)) {
            qFilterList.add(new QFilter("refrenceformid", "=", specifiedRefrenceFormId));
        }
        //先判断有无
        boolean bExists = QueryServiceHelper.exists("gai_refrence_relation",
                qFilterList.toArray(new QFilter[0]));
        // The exists check lets a miss return the immutable Collections.emptyList without opening
        // a DataSet, so callers must not add to the result.
        if (!bExists) {
            return Collections.emptyList();
        }
        //有再去查询
        String selectFields = String.format("%s,%s,%s,%s,%s",
                "id", "formid", "dataid", "refrenceformid", "refrenceid");
        // Gives "refrenceformid,refrenceid desc": rows come grouped by referenced form, and ids
        // are descending only within each form. This order carries through to the list order per
        // dataid in queryRefrenceDetailDatas.
        String orderBy = String.format("%s,%s desc",
                "refrenceformid", "refrenceid");//按关联表单排序 方便后续分组
        try (DataSet dataset = QueryServiceHelper.queryDataSet(
                "AlgoKey_RefrenceRelationService_queryRefrenceRelation",
                "gai_refrence_relation",
                selectFields, qFilterList.toArray(new QFilter[0]), orderBy)) {
            List<RefrenceRelation> refrenceRelations = new ArrayList<>(1);
            while (dataset.hasNext()) {
                Row row = dataset.next();
                RefrenceRelation relation = new RefrenceRelation(
                        row.getString("formid"),
                        row.getLong("dataid"),
                        row.getString("refrenceformid"),
                        row.getLong("refrenceid"));
                refrenceRelations.add(relation);

            }
            return refrenceRelations;
        } finally {
            Algo.closeAllDataSet();
        }
    }

    /**
     * Returns a map keyed by String.valueOf(dataId). For example, bill 10 linked to record 7 of
     * form F gives {"10": [{formId: F, id: 7, number, name, enable}]}, with one map per linked
     * record that was found.
     */
    public static Map<String, List<Map<String, Object>>> queryRefrenceDetailDatas(QueryRefrenceParam param) {
        verifyParams(param);
        //返回结果
        Map<String, List<Map<String, Object>>> mapResult = new HashMap<>(param.getDataIds().size());
        //先查 关联关系表 获取单据id 与 关联基础数据id
        List<RefrenceRelation> refrenceRelations = queryRefrenceRelation(
                param.getFormId(),
                param.getDataIds(), param.getRefrenceFormId());
        //按基础数据表单分组 方便去查
        Map<String, Set<Long>> mapRefrenceIdSet = new HashMap<>();
        refrenceRelations.forEach(relation -> {
            Set<Long> setRefrenceIds = mapRefrenceIdSet.computeIfAbsent(
                    relation.getRefrenceFormId(), k -> new HashSet<>(1));
            setRefrenceIds.add(relation.getRefrenceId());
        });
        //支持动态查询
        String detailFields = "";
        // Custom select fields are honoured only when a single referenced form is requested,
        // because queryDynamicObjects applies the same field list to every form. Otherwise the
        // defaults id, number, name and enable are used.
        if (StringUtils.isNotEmpty(param.getRefrenceFormId())
                && StringUtils.isNotEmpty(param.getSelectFields())) {
            detailFields = param.getSelectFields();
        }
        if (StringUtils.isEmpty(detailFields)) {
            detailFields = String.format("%s,%s,%s,%s", "id", "number", "name", "enable");
        }
        Map<String, Map<Long, DynamicObject>> mapRefrenceDynamicObjets = queryDynamicObjects(mapRefrenceIdSet, detailFields);
        String[] fields = detailFields.split(",");
        refrenceRelations.forEach(relation -> {
            // The list is created before the lookups below, so a bill whose referenced form or
            // record is not found still appears in the result, with a list that may be empty.
            List<Map<String, Object>> list = mapResult.computeIfAbsent(String.valueOf(relation.getDataId()),
                    k -> new ArrayList<>(1));
            Map<String, Object> mapRow = new HashMap<>(fields.length);
            //基础数据表单
            Map<Long, DynamicObject> mapFormDynamicObjets = mapRefrenceDynamicObjets.get(relation.getRefrenceFormId());
            // A missing form or record skips only this link, and the result leaves out that
            // record's row.
            if (mapFormDynamicObjets == null) {//有错
                return;
            }
            //找到匹配的单据
            DynamicObject dObjRefrenceDataRow = mapFormDynamicObjets.get(relation.getRefrenceId());
            if (dObjRefrenceDataRow == null) { //有错
                return;
            }
            mapRow.put("formId", relation.getRefrenceFormId());
            for (String field : fields) {
                mapRow.put(field, dObjRefrenceDataRow.get(field));
            }
            list.add(mapRow);
        });
        return mapResult;
    }

    /**
     * Runs one query per referenced form for the requested fields plus "id". The fields go through
     * a set, so duplicates are dropped and their order may change. Rows are indexed by id so the
     * caller can look them up by refrenceid.
     */
    private static Map<String, Map<Long, DynamicObject>> queryDynamicObjects(
            Map<String, Set<Long>> mapRefrenceIdSet,
            String selectFields) {
        Set<String> fields = new HashSet<>(1);
        fields.addAll(Arrays.asList(selectFields.split(",")));
        fields.add("id"); //保证id
        selectFields = String.join(",", fields);
        Map<String, Map<Long, DynamicObject>> mapRefrenceDynamicObjets = new HashMap<>(mapRefrenceIdSet.size());
        for (Map.Entry<String, Set<Long>> entry : mapRefrenceIdSet.entrySet()) {
            String formId = entry.getKey();
            //分组 查询各自的单据信息
            DynamicObjectCollection rows = QueryServiceHelper.query(formId, selectFields, new QFilter[]{
                    new QFilter("id", "in", mapRefrenceIdSet.get(formId))
            });
            Map<Long, DynamicObject> mapdObjs = new HashMap<>(rows.size());
            rows.forEach(row -> mapdObjs.put(row.getLong("id"), row));
            mapRefrenceDynamicObjets.put(formId, mapdObjs);
        }
        return mapRefrenceDynamicObjets;
    }

    /**
     * Requires a non-empty formId and a non-empty dataIds, and otherwise throws a KDBizException
     * with an empty message. refrenceFormId and selectFields may be left empty.
     */
    private static void verifyParams(QueryRefrenceParam queryRefrenceParam) {
        if (StringUtils.isEmpty(queryRefrenceParam.getFormId())) {
            throw new KDBizException("");
        }

        if (queryRefrenceParam.getDataIds() == null
                || queryRefrenceParam.getDataIds().isEmpty()) {
            throw new KDBizException("");
        }
    }
}
