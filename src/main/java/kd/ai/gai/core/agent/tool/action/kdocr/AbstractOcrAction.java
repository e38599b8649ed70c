/*
 * Runs a platform OCR service with one fixed template and returns the recognized data as text.
 * invokeAction first rewrites the caller's parameter map in place: it fills in a default business
 * object and turns a numeric fileUrl into a file path through GaiFileUtils. It then dispatches to
 * the cvp OcrService method distinguishOcrByUrl, parses the JSON reply and throws KDBizException
 * on a nonzero errorCode. On success it returns a one-entry map under "data". Subclasses only
 * supply getOcrTemplateNumber, which picks the template.
 */
package kd.ai.gai.core.agent.tool.action.kdocr;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.util.GaiFileUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 封装BOS自带的OCR服务
 */
public abstract class AbstractOcrAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(AbstractOcrAction.class);

    /**
     * 具体OCR模板编码
     * @return String-模板编码
     */
    public abstract String getOcrTemplateNumber();

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> paramMap) {
        logger.info("开始调用OCR服务，OCR模板编码：{}, 当前预置操作：{}, 请求参数：{}", getOcrTemplateNumber(), action, paramMap);
        // 参数校验(如果没有填写业务对象，默认给一个)
        this.paramMapValidator(paramMap);
        // 获取模板业务对象编号
        String businessObject = paramMap.get("businessObject");
        // 获取预置的OCR模板编码
        String templateNumber = this.getOcrTemplateNumber();
        // 获取已解析的文件地址
        String fileUrl = paramMap.get("fileUrl");
        // The service is looked up at runtime by app and service name, so the argument order here
        // (business object, template number, file URL) must match what distinguishOcrByUrl
        // expects.
        String resultStr = (String)DispatchServiceHelper.invokeBizService("ai", "cvp","OcrService",
                "distinguishOcrByUrl", new Object[] { businessObject, templateNumber, fileUrl});

        // 返回结果解析
        JSONObject jsonObject = JSONObject.parseObject(resultStr);
        // 判断结果
        this.resultValidator(jsonObject);

        // data直接作为字符串返回
        String data = jsonObject.getString("data");
        // The "data" field is passed on as raw JSON text without parsing, and it is null when the
        // reply has no such field.
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("data", data);
        return resultMap;
    }

    /**
     * 参数校验
     * @param paramMap 请求参数
     */
    private void paramMapValidator(Map<String, String> paramMap){
        String businessObject = paramMap.get("businessObject");
        // 填写默认值
        if (StringUtils.isBlank(businessObject)){
            // A null, empty or blank value becomes "cvp_template". Because the map is changed in
            // place, the caller sees this default after the call.
            paramMap.put("businessObject", "cvp_template");
        }
        String fileUrl = paramMap.get("fileUrl");
        // 解析fileUrl（兼容附件ID）
        paramMap.put("fileUrl", this.fileUrlParser(fileUrl));
    }

    /**
     * A blank value throws KDBizException (resource key OcrAction_4). A value such as "123456"
     * that StringUtils.isNumeric accepts is treated as an attachment ID and becomes
     * GaiFileUtils.getGaiFilePath(123456L). Any other string, such as a URL, is returned
     * unchanged.
     */
    private String fileUrlParser(String fileUrl){
        if(StringUtils.isBlank(fileUrl)){
            throw new KDBizException(ResManager.loadKDString("fileUrl参数不存在，请检查后重试。", "OcrAction_4", "ai-gai-core"));
        }
        //如果是数字则认为是附件id
        if(StringUtils.isNumeric(fileUrl)){
            logger.info("OCR服务 fileId：{}", fileUrl);
            fileUrl = GaiFileUtils.getGaiFilePath(Long.parseLong(fileUrl));
            logger.info("OCR服务 fileUrl：{}", fileUrl);
        }
        // 其他格式原样返回
        return fileUrl;
    }

    /**
     * 结果检查
     * @param jsonObject 响应结果
     */
    private void resultValidator(JSONObject jsonObject){
        // fastjson's getIntValue yields 0 when errorCode is missing, so a reply without that field
        // is treated as success. On failure, the requestId, code and description are concatenated
        // into the localized error text.
        int errorCode = jsonObject.getIntValue("errorCode");
        if(errorCode != 0){
            String message = jsonObject.getString("description");
            String requestId = jsonObject.getString("requestId");
            throw new KDBizException(ResManager.loadKDString("调用OCR服务失败，请检查后重试。requestId：" + requestId + "，错误码：" + errorCode + "，错误信息：" + message, "OcrAction_0", "ai-gai-core"));
        }
    }



}
