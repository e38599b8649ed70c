/*
 * Pushes selected source bills into a target bill type through the BOTP conversion service and
 * returns the outcome as JSON strings. invokeAction first checks the three required inputs. It
 * then builds PushArgs from the JSON id list, calls pushAndSave, and can reload the saved target
 * bills to return a few summary fields. Every exit puts the serialized ConvertOperationResult
 * under "convertResult"; "targetBillList" is added only on request and only when the detail lookup
 * completes.
 */
package kd.ai.gai.core.agent.tool.action;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * botp引擎相关接口Action封装
 */
public class BOTPAction implements IGPTAction {
    private static final Logger log = LoggerFactory.getLogger(BOTPAction.class);

    /**
     * Candidate summary fields. A field is read only when the target entity type defines it, so a
     * type without "billstatus" simply omits that key.
     */
    private static final String[] fields = { "id", "name", "billno", "number", "status", "billstatus", "enable" };

    /**
     * @param action
     *            当前预置操作动作
     * @param map
     *            入参数据：
     *            <ul>
     *            <li>srcFormId:源单表单标识</li>
     *            <li>targetFormId:目标单表单标识</li>
     *            <li>srcBillIdList:源单数据ID列表,数组</li>
     *            <li>returnTargetBillDetail:是否返回目标单简要信息,true|false,默认false</li>
     *            <li>ruleId:转单规则标识</li>
     *            </ul>
     * @return 返回如下信息：
     *         <ul>
     *         <li>convertResult:botp引擎转换结果</li>
     *         <li>targetBillList:目标单信息列表</li>
     *         </ul>
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        Map<String, String> resultMap = new HashMap<>(Collections.emptyMap());
        // Starts as success so each check below can flip it. When several inputs are empty, only
        // the last failing check's message survives: missing both srcFormId and srcBillIdList
        // yields the id-list message.
        ConvertOperationResult convertResult = new ConvertOperationResult();
        convertResult.setSuccess(true);

        String srcFormId = map.get("srcFormId");
        String targetFormId = map.get("targetFormId");
        String srcBillIdListStr = map.get("srcBillIdList");
        String returnTargetBillDetail = map.getOrDefault("returnTargetBillDetail", "false");
        String ruleId = map.get("ruleId");

        if (StringUtils.isEmpty(srcFormId)) {
            convertResult.setSuccess(false);
            convertResult.setMessage("源单据标识不能为空");
        }
        if (StringUtils.isEmpty(targetFormId)) {
            convertResult.setSuccess(false);
            convertResult.setMessage("目标单据标识不能为空");
        }
        if (StringUtils.isEmpty(srcBillIdListStr)) {
            convertResult.setSuccess(false);
            convertResult.setMessage("源单据数据ID列表不能为空");
        }

        if (!convertResult.isSuccess()) {
            resultMap.put("convertResult", JSONObject.toJSONString(convertResult));
            return resultMap;
        }

        // 解析数据
        List<Object> srcBillIdList = JSONObject.parseArray(srcBillIdListStr, Object.class);

        // The parse just above sits outside the try, so a srcBillIdList that is not a JSON array
        // throws to the caller instead of becoming a failed convertResult.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcFormId);
        pushArgs.setTargetEntityNumber(targetFormId);
        pushArgs.setHasRight(false);
        pushArgs.setAppId("");
        if (StringUtils.isNotEmpty(ruleId)) {
            pushArgs.setRuleId(ruleId);
        }
        // The conversion report is requested and auto-save is on, so pushAndSave both converts and
        // persists, and its result carries the target ids read below.
        pushArgs.setBuildConvReport(true);
        pushArgs.setAutoSave(true);
        // Each parsed id becomes one selected row keyed by that value; for example "[1001,1002]"
        // gives two rows.
        List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>(srcBillIdList.size());
        for (Object srcBillId : srcBillIdList) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(srcBillId);
            selectedRows.add(row);
        }
        pushArgs.setSelectedRows(selectedRows);

        try {
            convertResult = ConvertServiceHelper.pushAndSave(pushArgs);
            // Matches "true" in any case; any other value, including the default "false", skips
            // the reload.
            if ("true".equalsIgnoreCase(returnTargetBillDetail)) {
                List<Map<String, Object>> targetBillList = new ArrayList<>(2);
                Set<Object> targetBillIds = convertResult.getTargetBillIds();
                // Reloads the saved target bills by id, using the entity type of a fresh empty
                // object of targetFormId.
                DynamicObject[] targetDoArr = BusinessDataServiceHelper.load(targetBillIds.toArray(new Object[0]),
                        BusinessDataServiceHelper.newDynamicObject(targetFormId).getDataEntityType());
                MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType(targetFormId);
                DataEntityPropertyCollection properties = targetEntityType.getProperties();
                for (Object itemObj : targetDoArr) {
                    Map<String, Object> valueMap = new HashMap<>(2);
                    DynamicObject itemDo = (DynamicObject)itemObj;
                    for(String field:fields) {
                        if(properties.containsKey(field)) {
                            valueMap.put(field, itemDo.get(field));
                        }
                    }
                    targetBillList.add(valueMap);
                }
                resultMap.put("targetBillList", JSONObject.toJSONString(targetBillList));
            }
        } catch (Exception e) {
            // Reached by a failed push and also by a failure while loading details. In the latter
            // case the pushAndSave result is kept but flipped to failed, and no targetBillList is
            // added.
            convertResult.setSuccess(false);
            convertResult.setMessage(e.getMessage());
            convertResult.setSourceEntityNumber(srcFormId);
            convertResult.setTargetEntityNumber(targetFormId);
            log.info("BOTPAction exception:{}", e.getMessage(), e);
        }

        resultMap.put("convertResult", JSONObject.toJSONString(convertResult));
        return resultMap;
    }

}
