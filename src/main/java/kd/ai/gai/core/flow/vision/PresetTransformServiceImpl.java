/*
 * Converts a preset-template recognition response into a template output and a business output.
 * transform splits data into plain bill fields and row-grouped entry fields. businessDataParse
 * then resolves mapping descriptions through PresetTransformEnum to data keys and copies those raw
 * values under the business field names. formatBillData with buildMapHelper turns a dotted key
 * into nested JSON objects, and buildPresetKeyValueMap loads a cvp_template record by id and picks
 * a builder by its number.
 */
package kd.ai.gai.core.flow.vision;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.vision.PresetTransformEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <p>预置模板字段提取结果转换实现类</p>
 */
public class PresetTransformServiceImpl implements TransformService {

    private Log logger = LogFactory.getLog(PresetTransformServiceImpl.class);

    /**
     * 将预置模板的识别结果转换为模板输出与业务字段输出。
     * data 中非数组的值直接作为单据字段；数组中的各项按 row 分组，以 word 作为字段值，组装为 entryentity 分录。
     *
     * @param result     信息提取结果
     * @param bizMapping 业务字段映射关系
     * @return 模板输出结果格式示例
     * {
     *     "entryentity": [
     *         {
     *             "name": "..."
     *         }
     *     ],
     *     "issued_date": "...",
     *     "remark": "..."
     * }
     */
    @Override
    public Map<String, Object> transform(String result, JSONObject bizMapping, String templateNumber) {
        logger.info("预置模板结果转换开始...，data:{}, bizJson:{} , templateNumber:{}", result, bizMapping, templateNumber);
        // Stays empty when the result is blank, so callers then get neither templateOutput nor
        // bizOutput.
        Map<String, Object> resultMap = new HashMap<>();
        if (StringUtils.isNotEmpty(result)) {
            JSONObject parseJson = new JSONObject();
            JSONObject resultJson = JSON.parseObject(result);
            JSONObject dataObject = resultJson.getJSONObject("data");
            // 解析出单据上的字段
            for (String key : dataObject.keySet()) {
                Object value = dataObject.get(key);
                // Only non-array values are bill fields; arrays are grouped into entries in the
                // second pass.
                if (!(value instanceof JSONArray)) {
                    parseJson.put(key, value);
                }
            }
            Map<String, JSONObject> rowMap = new HashMap<>();
            // 按字段名称与行号进行分录字段的分组
            for (String key : dataObject.keySet()) {
                Object value = dataObject.get(key);
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    for (Object item : array) {
                        JSONObject itemObj = (JSONObject) item;
                        String row = itemObj.getString("row");
                        String word = itemObj.getString("word");
                        // Items that share a row value merge into one entry object, with one key
                        // per array: name [{row 1, word A}] and qty [{row 1, word 2}] give the
                        // entry {name:A, qty:2}. A later item with the same key and row overwrites
                        // the earlier word.
                        JSONObject rowData = rowMap.computeIfAbsent(row, k -> new JSONObject());
                        rowData.put(key, word);
                    }
                }
            }
            // 批量回填
            JSONArray entryEntity = new JSONArray();
            // Entries follow HashMap iteration over the row strings, which does not promise
            // row-number order.
            rowMap.values().forEach(entryEntity::add);
            parseJson.put("entryentity", entryEntity);
            resultMap.put("templateOutput", parseJson);
            // The business output is built from the raw result, not from parseJson, so mapped
            // values are the original data values, arrays included.
            JSONObject bizJSON = businessDataParse(result, bizMapping);
            resultMap.put("bizOutput", bizJSON);
        }
        logger.info("预置模板结果转换...，result:{}", JSON.toJSONString(resultMap));
        return resultMap;
    }

    /**
     * 业务数据解析
     * bizMapperJSONObj 的 value 为映射数组，每项的键为模板字段描述，值为业务字段，如
     * {
     * "billno": "name",
     * "val": "name"
     * }
     *
     * @return 业务字段与模板字段值的对应关系，以json的方式返回
     */
    private JSONObject businessDataParse(String result, JSONObject bizMapperJSONObj) {

        JSONObject businessJSON = new JSONObject();
        JSONObject resultJSON = new JSONObject();

        if (StringUtils.isNotEmpty(result)) {
            resultJSON = JSON.parseObject(result);
        }

        JSONObject resultData = resultJSON.getJSONObject("data");
        JSONArray fieldMappingArray = bizMapperJSONObj.getJSONArray("value");
        // Each mapping entry's key is a field description, resolved to a data key through
        // PresetTransformEnum; descriptions with no code are skipped.
        for (int i = 0; i < fieldMappingArray.size(); i++) {
            JSONObject fieldMapping = fieldMappingArray.getJSONObject(i);
            Set<String> keys = fieldMapping.keySet();
            for (String describe : keys) {
                // 根据描述获取模板的映射字段
                String templateKey = PresetTransformEnum.getCodeByDescription(describe);
                if (templateKey != null) {
                    Object templateValue = resultData.get(templateKey);
                    String bizKey = fieldMapping.getString(describe);
                    // Stores the value as found in data, so an entry field yields its whole array
                    // of row and word items, and a key absent from data stores null.
                    businessJSON.put(bizKey, templateValue);
                }
            }
        }
        return businessJSON;
    }

    /**
     * 处理单据分录
     */
    private JSONObject formatBillData(String splitKey, Object templateValue) {
        // Splits on every dot and nests from the first segment outward through buildMapHelper.
        String[] splitKeys = splitKey.split("\\.");
        // 构建数据格式 billentry.name
        JSONObject rstJSONObject = new JSONObject();
        JSONObject billEntryJSONObj = buildMapHelper(splitKeys, 0, templateValue);
        return billEntryJSONObj;
    }


    /**
     * Wraps the value in one object per key, recursing until the last key, which holds the value.
     * For keys [billentry, name] and value "A", index 0 builds {billentry:{name:"A"}}.
     */
    private static JSONObject buildMapHelper(String[] keys, int index, Object value) {
        if (index == keys.length - 1) {
            JSONObject leaf = new JSONObject();
            leaf.put(keys[index], value);
            return leaf;
        }
        JSONObject node = new JSONObject();
        node.put(keys[index], buildMapHelper(keys, index + 1, value));
        return node;
    }

    /**
     * 构建预置模板字段映射关系
     */
    private Map<String, Object> buildPresetKeyValueMap(String result, String templateId, JSONObject bizJSONObj) {
        Map<String, Object> map = new HashMap<>(16);
        // templateId must parse as a long; the record is loaded with only its id and number.
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(templateId), "cvp_template", "id,number");
        // A missing template record aborts with the template-not-exist error.
        if (templateObj == null) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.VISION_FLOW_CVP_TEMPLATE_NOT_EXIST));
        }
        String templateNumber = templateObj.getString("number");
        // The payment-record number and the listed certificate and card numbers share the common
        // builder; any other number leaves the empty map created above.
        switch (templateNumber) {
            case "OPM-PaymentRecord": //付款记录
                map = buildKeyValuePairForCommonTemplate(result);
                break;
            case "OPM-Invoice": //智能识别发票
                map = buildKeyValuePairForInvoice(result);
                break;
            case "OPM-GeneralSpotting": //通用票据
                map = buildKeyValuePairForGS(result);
                break;
            case "OPM-BankReceipt": //银行回单
                map = buildKeyValuePairForBR(result);
                break;
            case "OPM-DrivingLicenseFront": //驾驶证
            case "OPM-Passport": //中国护照
            case "OPM-IdCardBack": //身份证反面
            case "OPM-IDCardFront": //身份证正面
            case "OPM-BankCard": //银行卡
            case "OPM-CertificateOfDegree": //学位证书
            case "OPM-CertificateOfResignation": //离职证明
            case "OPM-Diploma": //毕业证书
                map = buildKeyValuePairForCommonTemplate(result);
                break;
        }
        return map;
    }

    private Map<String, Object> buildKeyValuePairForBR(String result) {
        return null;
    }

    private Map<String, Object> buildKeyValuePairForGS(String result) {
        return null;
    }

    private Map<String, Object> buildKeyValuePairForInvoice(String result) {
        return null;
    }

    private Map<String, Object> buildKeyValuePairForCommonTemplate(String result) {
        return null;
    }


}
