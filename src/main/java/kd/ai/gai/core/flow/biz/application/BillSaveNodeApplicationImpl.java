/*
 * Saves a business bill from a flow node's inputs. onApplicationInvoke gathers the node's input
 * parameter values into a message. BillSaveOperate removes null and empty rows from the entry and
 * sub-entry lists of that input map. It then sends the map to the GPT service's convertData to get
 * a DynamicObject and runs the "save" operation on it. formatResult turns the OperationResult into
 * a map with status, message and data. setOutputParams writes those three keys to the node's
 * output parameters of the same names.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.BillSaveAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.BillSaveMessage;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.gptas.webapi.ConversionResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BillSaveNodeApplicationImpl extends AbstractNodeApplication<BillSaveAction> {

    private Log logger = LogFactory.getLog(BillSaveNodeApplicationImpl.class);


    public BillSaveNodeApplicationImpl(Context context, Flow gaiFlow, BillSaveAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        // 构建 BillSaveMessage 对象
        BillSaveMessage message = buildBillSaveMessage(context, gaiFlow, action, e);
        // The map is keyed by input parameter name, as filled by buildBillSaveMessage, and is the
        // same object that BillSaveOperate prunes in place.
        Map<String,Object> inputMap = message.getInputParams();
        // The action's appId is passed as the bill's application and its bizId as the form
        // identifier used for metadata, conversion, save and reload.
        Map<String, Object> resultMap = BillSaveOperate(inputMap,action.getAppId(),action.getBizId());
        setOutputParams(resultMap,e);
    }

    /**
     * @param resultMap 其中包含 status(true or false) message data
     */
    private void setOutputParams(Map<String, Object> resultMap,Execution e){
        // 根据name获取对应ParamDefinition对象
        ParamDefinition statusParam = action.getParamByName(action.getOutputParamGroup(), "status").get();
        // Each lookup ends in Optional.get, so the output group must define parameters named
        // status, data and message, or a NoSuchElementException is thrown before any value is set.
        ParamDefinition dataParam = action.getParamByName(action.getOutputParamGroup(), "data").get();
        ParamDefinition messageParam = action.getParamByName(action.getOutputParamGroup(), "message").get();
        // 根据 output 参数设置相应的值
        getParamManager().setParamValue(e, action, statusParam, resultMap.get("status"));
        getParamManager().setParamValue(e, action, dataParam, resultMap.get("data"));
        getParamManager().setParamValue(e, action, messageParam, resultMap.get("message"));
    }

    /**
     * 依据 GPT服务与外界进行交互 convertData 进行单据保存操作
     * @param billDataMap 保存的单据实体
     * @param bizAppId 单据所属应用的标识
     * @param bizFormId 单据所属模型的标识
     * @return status:... message:... data:...
     */
    public Map<String, Object> BillSaveOperate(Map<String, Object> billDataMap,String bizAppId,String bizFormId){
        Map<String, Object>  resultMap = new HashMap<>(1);
        // String.valueOf on a missing or null id gives the text "null", and that text sends the
        // method down the create branch below. Any other value is treated as the key of an
        // existing bill.
        String pkId = String.valueOf(billDataMap.get("id"));
        // getAllEntities returns every entity of the form, keyed by entity name. For entries that
        // key is also the key of the row list in billDataMap, and for sub-entries it is the key
        // inside each parent row.
        Map<String, EntityType> dataEntityTypeMap = MetadataServiceHelper.getDataEntityType(bizFormId).getAllEntities();
        for(Map.Entry<String, EntityType> entry : dataEntityTypeMap.entrySet()){
            if(entry.getValue() instanceof SubEntryType){
                // Sub-entry rows sit inside each row of the parent entry, so they are reached
                // through the parent's list looked up by the parent entity name.
                String parentEntityName = entry.getValue().getParent().getName();
                List<Map<String, Object>> parentList = (List<Map<String, Object>>)billDataMap.get(parentEntityName);
                if (parentList == null){
                    continue;
                }
                Iterator<Map<String, Object>> iterator = parentList.iterator();
                while(iterator.hasNext()){
                    Map<String, Object> map = iterator.next();
                    // An empty parent row has no sub-entry list to prune, so it is skipped here
                    // and left in place.
                    if(map.isEmpty()){
                        continue;
                    }
                    List<Map<String, Object>> subMap = (List<Map<String, Object>>)map.get(entry.getKey());
                    if(subMap == null){
                        continue;
                    }
                    Iterator<Map<String, Object>> subIterator = subMap.iterator();
                    while(subIterator.hasNext()){
                        Map<String, Object> subEntryMap = subIterator.next();
                        // Null and empty sub-entry rows are dropped through the iterator, which
                        // changes the caller's nested lists, so those lists must allow removal.
                        if(subEntryMap == null){
                            subIterator.remove();
                            continue;
                        }
                        if(subEntryMap.isEmpty()){
                            subIterator.remove();
                        }
                    }
                }
            }else if(entry.getValue() instanceof EntryType){
                // Top-level entry rows are pruned the same way: null and empty maps are removed so
                // that blank rows are not converted.
                List<Map<String, Object>> data = (List<Map<String, Object>>)billDataMap.get(entry.getKey());
                if(data == null){
                    continue;
                }
                Iterator<Map<String, Object>> iterator = data.iterator();
                while(iterator.hasNext()){
                    Map<String, Object> map = iterator.next();
                    if(map == null){
                        iterator.remove();
                        continue;
                    }
                    if(map.isEmpty()){
                        iterator.remove();
                    }
                }
            }
        }
        // With no id, convertData gets the form, app and data. With an id, pkId is inserted before
        // the data so conversion targets the existing bill.
        if (pkId.equals("null")){
            // The call is dispatched to the app's IGPTService.invokeGptAction, which is given the
            // convert service class name, the method name convertData and its argument array.
            ConversionResult result = (ConversionResult) DispatchServiceHelper.invokeBOSService(bizAppId,
                    "IGPTService", "invokeGptAction",
                    new Object[] {"kd.bos.gptas.webapi.WebApiDataConvertService","convertData", new Object[] {bizFormId, bizAppId,
                            billDataMap}});
            Map<Integer, List<String>> converMap = result.getErrors();
            // Only the messages under key 0 are joined, each followed by a newline. For example,
            // {0:["a","b"]} gives "a\nb\n". The method returns status false with that message and
            // no data, and no save is attempted.
            if (!converMap.isEmpty()) {
                StringBuilder errorBuilder = new StringBuilder();
                List<String> errorList = converMap.get(0);
                for(String errorStr : errorList){
                    errorBuilder.append(errorStr).append("\n");
                }
                resultMap.put("status",false);
                resultMap.put("message",errorBuilder.toString());
                return resultMap;
            }
            // The single converted DynamicObject is saved, and its OperationResult is turned into
            // the status/message/data map.
            OperationResult operateResult = SaveServiceHelper.saveOperate("save", bizFormId,
                    new DynamicObject[] {result.getData()});
            resultMap = formatResult(operateResult, bizFormId, bizAppId);
        }else {
            // Same flow as the create branch, with pkId added so the converted object represents
            // the bill with that key.
            ConversionResult result = (ConversionResult) DispatchServiceHelper.invokeBOSService(bizAppId,
                    "IGPTService", "invokeGptAction",
                    new Object[] {"kd.bos.gptas.webapi.WebApiDataConvertService","convertData", new Object[] {bizFormId, bizAppId,pkId,
                            billDataMap}});
            Map<Integer, List<String>> converMap = result.getErrors();

            if (!converMap.isEmpty()) {
                StringBuilder errorBuilder = new StringBuilder();
                List<String> errorList = converMap.get(0);
                for(String errorStr : errorList){
                    errorBuilder.append(errorStr).append("\n");
                }
                resultMap.put("status",false);
                resultMap.put("message",errorBuilder.toString());
                return resultMap;
            }

            OperationResult operateResult = SaveServiceHelper.saveOperate("save", bizFormId,
                    new DynamicObject[] {result.getData()});
            resultMap = formatResult(operateResult, bizFormId, bizAppId);
        }
        return resultMap;
    }

    /**
     * 根据更新结果内容进行逻辑处理
     * @param operateResult 操作结果
     * @return Map集合
     */
    public Map<String, Object> formatResult(OperationResult operateResult,String entityName,String appId){
        Map<String, Object> resultMap = new HashMap<>(1);
        boolean saveOperate = operateResult.isSuccess();
        List<Object> succcessPkIds = operateResult.getSuccessPkIds();
        // billCount and the size of the success list describe how many of the submitted bills were
        // saved.
        int billCounts = operateResult.getBillCount();
        int successCount = succcessPkIds.size();
        int failedCount = billCounts - successCount;

        // On failure the message is a JSON string. "info" is replaced on each pass, so it ends
        // with the messages of the last ValidateResult, and "error" holds the operation's own
        // message.
        if(!saveOperate){
            ValidateResultCollection resultCollection = operateResult.getValidateResult();
            List<ValidateResult> errors = resultCollection.getValidateErrors();

            JSONObject messageJson = new JSONObject();
            for(ValidateResult error : errors){
                List<OperateErrorInfo> errorInfos = error.getAllErrorInfo();
                List<String> infoMessage = new ArrayList<>(errorInfos.size());
                for (OperateErrorInfo errorInfo : errorInfos){
                    String errorMessage = errorInfo.getMessage();
                    infoMessage.add(errorMessage);
                }
                messageJson.put("info",infoMessage);
            }
            messageJson.put("error",operateResult.getMessage());
            resultMap.put("message",messageJson.toJSONString());
        }
        // Successful ids are still reported when isSuccess is false, so a partly failed save can
        // carry both a message and data.
        List<Map<String, Object>> dataArray = new ArrayList<>(1);
        logger.info("bill save successIds:{}", succcessPkIds);
        for(Object id : succcessPkIds){
            // Each id is converted through its string form to a long before the bill is reloaded,
            // so success ids must be numeric.
            DynamicObject successDynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(String.valueOf(id)), entityName);
            Map<String, Object> dataMap = new HashMap<>();
            String billNo = "";
            IDataEntityType dataEntityType = successDynamicObject.getDataEntityType();
            // Base data uses the "number" field and entry or bill types use "billno". Any other
            // type leaves billNo as the empty string.
            if(dataEntityType instanceof BasedataEntityType){
                billNo = successDynamicObject.getString("number");
            }else if(dataEntityType instanceof EntryType){
                billNo = successDynamicObject.getString("billno");
            }else if(dataEntityType instanceof BillEntityType){
                billNo = successDynamicObject.getString("billno");
            }
            dataMap.put("id", id);
            dataMap.put("billNo", billNo);
            dataArray.add(dataMap);
            // data is always the first collected entry, so with several saved ids only the first
            // is reported. The key stays absent when no id succeeded.
            resultMap.put("data",dataArray.get(0));
        }
        // status mirrors isSuccess and is set on every path through formatResult.
        resultMap.put("status",saveOperate);
        return resultMap;
    }

    /**
     * Copies the session, flow, node and biz ids into the message and reads every input
     * parameter's current value from the execution. A repeated parameter name keeps the last value
     * read.
     */
    private BillSaveMessage buildBillSaveMessage(Context context, Flow gaiFlow, BillSaveAction action, Execution e) {
        // 设置消息的基本信息
        BillSaveMessage billSaveMessage = new BillSaveMessage();
        billSaveMessage.setChatSessionId(context.getChatSessionId());
        billSaveMessage.setFlowId(gaiFlow.getId());
        billSaveMessage.setNodeId(action.getId());
        billSaveMessage.setBizId(action.getBizId());
        Map<String, Object> inputMap=new HashMap<>(1);
        List<ParamDefinition> inputParams = action.getInputParams();
        for(ParamDefinition inputParam:inputParams){
            Object paramValue = getParamManager().getParamValue(e, action, inputParam);
            inputMap.put(inputParam.getName(), paramValue);
        }
        billSaveMessage.setInputParams(inputMap);
        return billSaveMessage;
    }
}
