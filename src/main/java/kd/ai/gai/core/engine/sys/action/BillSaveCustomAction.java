/*
 * Saves bills that an AI filled in. invokeAction reads a JSON string from the "param" entry and,
 * when its status is true, walks every form under data.bizOutput. For each form, the field data
 * goes through the remote convertData service of the form's app, which yields a DynamicObject or a
 * list of errors. Errors end that form; otherwise the object is saved with the "save" operation.
 * formatResult turns each save outcome into a string map, and addResult folds it into the one map
 * that is returned, so the order of the forms decides which url and text survive.
 */
package kd.ai.gai.core.engine.sys.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.gptas.webapi.ConversionResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class BillSaveCustomAction implements IGPTAction {


    /**
     * Instance logger: the raw param is logged at warn level and the saved ids at info level.
     */
    private Log logger = LogFactory.getLog(BillSaveCustomAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {

        String data = map.get("param");
        logger.warn("param:{}",data);
        // Collects the merged results of all forms; it stays empty when the status is false or
        // bizOutput has no entries.
        Map<String, String> resultMap = new HashMap<>(1);
        // 解析param json字段
        Map<String, Object> apiData = JSONObject.parseObject(data);
        // 获取AI回填数据
        boolean success = (boolean) apiData.get("status");
        if (success) {
            Map<String, Object> dataMap = (Map<String, Object>) apiData.get("data");
            Map<String, Object> bizOutPutMap = (Map<String, Object>) dataMap.get("bizOutput");
            // Only the entry value is used, since the key just looks it up again, so each value
            // must be a map holding bizFormId, bizAppId and data.
            for (Map.Entry<String,Object> formData : bizOutPutMap.entrySet()) {
                Map<String,Object> billData = (Map<String, Object>) bizOutPutMap.get(formData.getKey());
                String bizFormId = (String) billData.get("bizFormId");
                String bizAppId = (String) billData.get("bizAppId");
                // 获取data字段
                Map<String, Object> billDataMap = (Map<String, Object>) billData.get("data");
                // An empty or missing id takes the first branch; with an id, the same conversion
                // is called with the id placed before the field data, and both branches then save
                // the same way.
                String pkId = (String) billDataMap.get("id");
                if (StringUtils.isEmpty(pkId)) {
                    // The call is dispatched by app id to that app's IGPTService, which invokes
                    // convertData of the named web API service class with the form id, app id and
                    // field data.
                    ConversionResult result = (ConversionResult) DispatchServiceHelper.invokeBOSService(bizAppId, "IGPTService", "invokeGptAction",
                            new Object[]{"kd.bos.gptas.webapi.WebApiDataConvertService", "convertData",
                                    new Object[]{bizFormId, bizAppId, billDataMap}});
                    // 转换有错误时不保存该表单
                    if (!result.getErrors().isEmpty()) {
                        addResult(resultMap, conversionFailed(result));
                        // continue skips the save, so a form with conversion errors adds one
                        // failure and no bill.
                        continue;
                    }
                    // 执行保存
                    OperationResult operateResult = SaveServiceHelper.saveOperate("save", bizFormId,
                            new DynamicObject[]{ result.getData()});
                    addResult(resultMap, formatResult(operateResult,bizFormId,bizAppId));

                }else {
                    ConversionResult result = (ConversionResult) DispatchServiceHelper.invokeBOSService(bizAppId, "IGPTService", "invokeGptAction",
                            new Object[]{"kd.bos.gptas.webapi.WebApiDataConvertService", "convertData",
                                    new Object[]{bizFormId, bizAppId, pkId,billDataMap}});
                    // 转换有错误时不保存该表单
                    if (!result.getErrors().isEmpty()) {
                        addResult(resultMap, conversionFailed(result));
                        continue;
                    }
                    // 执行保存
                    OperationResult operateResult = SaveServiceHelper.saveOperate("save", bizFormId,
                            new DynamicObject[]{ result.getData()});
                    addResult(resultMap, formatResult(operateResult,bizFormId,bizAppId));
                }

            }


        }

        return resultMap;
    }


    /**
     * The result of a form whose AI data the conversion refused: nothing is saved, and the
     * conversion's errors are the message.
     */
    private static Map<String, String> conversionFailed(ConversionResult result) {
        Map<String, String> resultMap = new HashMap<>(8);
        JSONObject messageJson = new JSONObject();
        messageJson.put("info", result.getErrors());
        resultMap.put("message", messageJson.toJSONString());
        resultMap.put("status", "false");
        resultMap.put("successCount", "0");
        resultMap.put("failCount", "1");
        // An empty JSON array keeps the data value parseable when addResult joins it with the
        // bills of later forms.
        resultMap.put("data", "[]");
        return resultMap;
    }

    /**
     * Adds one form's save result to those of the forms before it: the status holds only if every
     * save succeeded, the counts add up, the saved bills and the messages are kept together, and
     * url and text point at the latest saved bill.
     */
    private static void addResult(Map<String, String> resultMap, Map<String, String> formResult) {
        // merge stores a key as is the first time and only combines values from the second form
        // on; for example, statuses true and false give false, success counts 1 and 0 give 1, and
        // two data arrays of one bill each give an array of two.
        formResult.forEach((key, value) -> resultMap.merge(key, value, (before, now) -> {
            switch (key) {
                case "status":
                    return String.valueOf(Boolean.parseBoolean(before) && Boolean.parseBoolean(now));
                case "successCount":
                case "failCount":
                    return String.valueOf(Integer.parseInt(before) + Integer.parseInt(now));
                case "data":
                    JSONArray bills = JSONArray.parseArray(before);
                    bills.addAll(JSONArray.parseArray(now));
                    return bills.toJSONString();
                // Forms without a message add nothing here, because only failed conversions and
                // failed saves set this key.
                case "message":
                    return before + "\n" + now;
                // url and text, which are set only for saved bills, take the newest form's value.
                default:
                    return now;
            }
        }));
    }

    public Map<String,String> formatResult(OperationResult operateResult,String entityName,String appId){

        Map<String, String> resultMap = new HashMap<>(1);

        boolean saveOperate = operateResult.isSuccess();

        List<Object> succcessPkIds = operateResult.getSuccessPkIds();

        int billCounts = operateResult.getBillCount();

        int successCount = succcessPkIds.size();

        // Bills the operation counted but did not save; for example, a bill count of 1 with no
        // success ids gives a failCount of 1.
        int failedCount = billCounts - successCount;

        // The message is built only for a failed save, so a successful save sends no message key.
        if (!saveOperate) {


            ValidateResultCollection resultCollection = operateResult.getValidateResult();
            List<ValidateResult> errors = resultCollection.getValidateErrors();
            JSONObject messageJson = new JSONObject();
            for (ValidateResult error : errors) {
                List<OperateErrorInfo> errorInfos = error.getAllErrorInfo();
                List<String> infoMessage = new ArrayList<>(errorInfos.size());
                for(OperateErrorInfo errorInfo : errorInfos){
                    String errorMessage = errorInfo.getMessage();
                    infoMessage.add(errorMessage);
                }

                // Each validate result replaces info, so the JSON keeps the messages of the last
                // result in the list, together with the operation's own message under error.
                messageJson.put("info",infoMessage);

            }
            messageJson.put("error",operateResult.getMessage());
            resultMap.put("message",messageJson.toJSONString());
        }

        JSONArray dataArray = new JSONArray();

        logger.info("bill save successIds:{}",succcessPkIds);

        for (Object id: succcessPkIds){

            // Each success id is read through its string form as a long and the bill is reloaded
            // to get its number; an id that is not numeric makes parseLong throw.
            DynamicObject successDynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(String.valueOf(id)), entityName);
            JSONObject dataJson = new JSONObject();
            String billNo = "";

            // The first matching branch picks the field: number for basedata, billno for entry and
            // bill types; any other type keeps the empty number.
            IDataEntityType dataEntityType = successDynamicObject.getDataEntityType();
            if(dataEntityType instanceof BasedataEntityType){
                billNo = successDynamicObject.getString("number");
            }else if(dataEntityType instanceof EntryType){
                billNo = successDynamicObject.getString("billno");
            }else if(dataEntityType instanceof BillEntityType){
                billNo = successDynamicObject.getString("billno");
            }


            dataJson.put("id",id);
            dataJson.put("billNo",billNo);
            dataArray.add(dataJson);

            // The bizAction link carries the app id, form id and bill id as a JSON parameter and
            // uses the bill number as its title; because url and text are written inside the loop,
            // only the last saved bill's link is kept.
            String url = String.format("bizAction://currentPage?gaiShow=1&gaiAction=showBillForm&gaiParams={\"appId\":\"%s\",\"billFormId\":\"%s\",\"billPkId\":\"%s\"}&title=%s&iconType=web&method=bizAction"
                    ,appId,entityName,id,billNo);
            String text = "回填成功，已为您生成新的单据，您可点击下方单据编码跳转至单据页面.";


            resultMap.put("url",url);
            resultMap.put("text",text);
        }

        // These four keys are always set, as conversionFailed also sets them, so addResult can
        // parse them for every form.
        resultMap.put("status",String.valueOf(saveOperate));
        resultMap.put("successCount",String.valueOf(successCount));
        resultMap.put("failCount",String.valueOf(failedCount));
        resultMap.put("data",dataArray.toJSONString());


        return resultMap;
    }
}
