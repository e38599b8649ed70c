/*
 * Runs a vision flow node: reads the node's attachment input, sends the file to the remote
 * "ai"/"cvp" OCR service, maps the recognition result onto template fields and writes a status map
 * to the node's "output" parameter. Preset and custom templates are read in one synchronous call,
 * while "ie" templates submit a task and poll until it finishes. When back-fill is on, the current
 * user's save permission is checked first and a fresh business object id is generated for the
 * service to use. Progress, success and failure statuses are pushed to the chat session, stored in
 * chat history and saved as VISION messages.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.VisionAction;
import kd.ai.gai.core.engine.message.VisionMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.flow.TemplateTypeCodeEnum;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.vision.CustomTempTransformServiceImpl;
import kd.ai.gai.core.flow.vision.IeTransformServiceImpl;
import kd.ai.gai.core.flow.vision.PresetTransformServiceImpl;
import kd.ai.gai.core.flow.vision.TransformService;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.bos.dataentity.resource.ResManager;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Vision node for one VisionAction, using the context and flow passed to the superclass.
 */
public class VisionNodeApplicationImpl extends AbstractNodeApplication<VisionAction> {

    private static final Log log = LogFactory.getLog(VisionNodeApplicationImpl.class);
    private static final String LOG_PREFIX = "vision-VisionNodeApplicationImpl";

    /**
     * Method name on OcrService for the synchronous preset/custom template recognition in
     * getOcrResult.
     */
    private static final String DiSTINGUISH_OCR_IMAGE = "distinguishOcrByUrl";     //通用ocr

    private static final String OCR_SERVICE = "OcrService";     //ocr接口
    /**
     * Creates an "ie" parsing task; the response's data.taskId is then polled with
     * QUERY_TIE_TASK_RESULT in getTaskResult.
     */
    private static final String CREATE_TIE_TASK = "createTieTask";    //提交图文理解解析任务
    private static final String QUERY_TIE_TASK_RESULT = "queryTieTaskResult";       //查询图文理解解析结果

    /**
     * Shared Jackson mapper used by the instance methods; customTemplateTransTool builds its own.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public VisionNodeApplicationImpl(Context context, Flow gaiFlow, VisionAction action) {
        super(context, gaiFlow, action);
    }


    @Override
    protected void onApplicationInvoke(Execution e) {

        // The message must be built first, because both the input log and the service call read
        // from it.
        log.info(LOG_PREFIX + "vision node application invoke");

        // 1.设置输入参数
        VisionMessage message = buildVisionMessage(context, gaiFlow, action, e);

        // 2.日志记录
        getLog(e).logInput("message", message);

        // 3.执行 vision 计算
        executeVisionService(e, message);
    }

    /**
     * vision信息封装
     */
    private VisionMessage buildVisionMessage(Context context, Flow flow, VisionAction action, Execution e) {

        // Node settings are copied from the action; the business object id set here is replaced
        // below when back-fill is on.
        VisionMessage message = new VisionMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(gaiFlow.getId());
        message.setNodeId(action.getId());
        message.setBusinessObjectNumber(action.getBusinessObjectNumber());
        message.setTemplateName(action.getTemplateName());
        message.setTemplateNumber(action.getTemplateNumber());
        message.setTemplateType(action.getTemplateType());
        message.setTemplateId(action.getTemplateId());
        message.setBackFill(action.isBackFill()); // 代表是否回填业务对象
        message.setBusinessObjectId(action.getBusinessObjectId());
        message.setShowStatus(action.isShowStatus());

        // The value must be non-null because it is stringified; the string is used as the
        // attachment primary key everywhere below.
        Object attachments = getParamManager().getParamValue(e, action.getId(), "attachments", ParamDirection.INPUT);
        message.setAttachmentId(attachments.toString());

        // 如果是回填，则创建一个业务对象以生成单据id
        if (message.isBackFill()) {
            // The business object is created only to draw a new id from DB.genLongId for that
            // entity; nothing here saves it. The id is passed to the "ie" task in getOcrResult.
            message.setAppId(action.getAppId());
            String billDomainPkId = message.getBusinessObjectNumber();  // 业务模型id
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(billDomainPkId);
            dynamicObject.set("id", DB.genLongId(billDomainPkId));
            // 这里为了获取到单据id
            message.setBusinessObjectId(dynamicObject.getLong("id"));
            message.setMapId(action.getMapId());
        }
        return message;
    }

    /**
     * vision，ocr接口
     */
    private void executeVisionService(Execution e, VisionMessage message) {

        // The processing status goes out before any remote call; the attachment is looked up for
        // its file name even when showStatus is false, because arguments are evaluated before
        // sendMsg checks the flag.
        sendMsg(message.isShowStatus(), FileStatus.processing, getAttachmentDto(message.getAttachmentId())
                .getFilename(), message.getAttachmentId());

        String data = "";
        String setValueResult = "";
        // Starts as true so the non-back-fill path counts as permitted in setOutputParameter and
        // in the final status.
        boolean savePermission = true;

        // 1.校验是否有保存权限
        if (message.isBackFill()) {
            // If denied, no OCR call is made, data and setValueResult stay empty, and
            // setOutputParameter writes the refusal output instead of parsing.
            savePermission = validSaveApiPermission(message.getAppId(), message.getBusinessObjectNumber());
            if (savePermission) {
                data = getOcrResult(message, message.getTemplateType(), message.getTemplateNumber(),
                        message.getBusinessObjectNumber(), message.getBusinessObjectId());
                log.info("get ocr result end,backFilldata: {}", data);
                // On the back-fill path the business object number is the bizFormId for field
                // mapping; the plain path below passes null.
                setValueResult = transferResultToNode(data, String.valueOf(message.getTemplateId()),
                        message.getTemplateType(), message.getTemplateNumber(), message.getBusinessObjectNumber(),
                        message.getMapId());
            }
        } else {
            // 2.直接调ocr接口
            data = getOcrResult(message, message.getTemplateType(), message.getTemplateNumber(),
                    message.getBusinessObjectNumber(), message.getBusinessObjectId());
            log.info("get ocr result end, data: {}", data);
            setValueResult = transferResultToNode(data, String.valueOf(message.getTemplateId()),
                    message.getTemplateType(), message.getTemplateNumber(), null, message.getMapId());
        }

        log.info("transferResultToNode result: {}", setValueResult);

        // False means a fail status was already pushed, so no second status is sent.
        boolean isSuccess = setOutputParameter(e, setValueResult, message, savePermission);

        // A status is sent here only when the output was written: success, or fail when the save
        // permission was refused; other failure statuses have already been pushed inside
        // setOutputParameter.
        if (isSuccess) {
            sendMsg(message.isShowStatus(), savePermission ? FileStatus.success : FileStatus.fail,
                    getAttachmentDto(message.getAttachmentId()).getFilename(), message.getAttachmentId());
        }
    }

    /**
     * 设置节点数据output
     */
    private boolean setOutputParameter(Execution e, String result, VisionMessage message, boolean savePermission) {
        // The node must declare an output parameter named "output" in its output group, or a
        // RuntimeException stops the node.
        ParamDefinition outputParam = action.getParamByName(action.getOutputParamGroup(), "output")
                .orElseThrow(() -> new RuntimeException("setOutputParameter error, can't find result"));

        Map<String, Object> output = new HashMap<>(4);
        Map<String, Object> data = new HashMap<>(4);

        // Refusal output: status false, with savePermission false so later nodes can tell a
        // permission refusal apart from a failed recognition.
        if (message.isBackFill() && !savePermission) {

            output.put("status", false);
            output.put("message", "not authorized to save the documen");
            output.put("savePermission", false);
            output.put("isBackFill", message.isBackFill());
        } else {

            Map<String, Object> ocrData;
            try {
                // The mapped JSON must parse; if it does not, a fail status is pushed and the node
                // aborts with a cast error.
                ocrData = objectMapper.readValue(result, Map.class);
            } catch (JsonProcessingException ex) {
                sendMsg(message.isShowStatus(), FileStatus.fail, getAttachmentDto(message.getAttachmentId()).getFilename(),
                        message.getAttachmentId());
                throw new KDException(BosErrorCode.canNotCast, ex);
            }

            // The code must be present and equal 0, and it is cast to int as Jackson parses it.
            // For example {"code":1} pushes fail and returns false without writing any output.
            if (ocrData.get("code") == null || (int) ocrData.get("code") != 0) {
                sendMsg(message.isShowStatus(), FileStatus.fail, getAttachmentDto(message.getAttachmentId()).getFilename(),
                        message.getAttachmentId());
                return false;
            }

            // templateOutput is always copied when data is non-empty; bizOutput only on the
            // back-fill path.
            Map<String, Object> resultMap = (Map<String, Object>) ocrData.get("data");

            if (resultMap != null && !resultMap.isEmpty()) {
                Map<String, Object> templateOutput = (Map<String, Object>) resultMap.get("templateOutput");
                data.put("templateOutput", templateOutput);
            }

            if (message.isBackFill() && resultMap != null && !resultMap.isEmpty()) {
                Map<String, Object> bizOutput = (Map<String, Object>) resultMap.get("bizOutput");
                data.put("bizOutput", bizOutput);
            }

            // Successful output has the form {isBackFill, data:{templateOutput[, bizOutput]},
            // status:true, message:"success", savePermission}.
            output.put("isBackFill", message.isBackFill());
            output.put("data", data);
            output.put("status", true);
            output.put("message", "success");
            output.put("savePermission", savePermission);
        }

        getParamManager().setParamValue(e, action, outputParam, output);

        // The value is read back only for the log.
        Object paramValue = getParamManager().getParamValue(e, action, outputParam);
        log.info(paramValue.toString());

        return true;
    }

    /**
     * 通用模板、图文理解  任务的调度入口
     * <p>
     * attachmentId 文件附件表主键 ID
     * templateType    识别模板编码
     * method          识别模板编号
     *
     * @return ocr识别结果
     */
    private String getOcrResult(VisionMessage message, String templateType, String method, String businessObject, long billId) {
        // Dispatches on templateType, which must be non-null: "preset" and "custom" call
        // distinguishOcrByUrl with the business object, template number and file path; "ie" goes
        // through the task API; any other type returns "".
        log.info("start getOcrResult:  templateType:{}, templateNumber:{}, businessObjectNumber:{},businessObjectId:{}",
                templateType, method, businessObject, message.getBusinessObjectNumber(), billId);
        if (templateType.equals("preset") || templateType.equals("custom")) {
            // ocr预置模板  自定义模板
            String result = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", OCR_SERVICE, DiSTINGUISH_OCR_IMAGE,
                    new Object[]{businessObject, method, getFileUrl(message.getAttachmentId())});
            log.info("distinguishOcrByUrl result:{}", result);
            // A custom result is reshaped into the {"code","data":{"templateOutput":...}} form
            // that setOutputParameter and the transform step read.
            if (templateType.equals("custom")) {
                return customTemplateTransTool(result, message.getTemplateNumber());
            }
            return result;
        } else if (templateType.equals("ie")) {
            //图文分析模板

            String pageListStr = "all";
            String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", OCR_SERVICE, CREATE_TIE_TASK,
                    new Object[]{getFileUrl(message.getAttachmentId()), pageListStr, method, businessObject, String.valueOf(billId)});

            try {
                Map<String, Object> result = objectMapper.readValue(resultStr, Map.class);
                // A non-zero errorCode pushes fail and returns "", which then makes
                // transferResultToNode throw its parameter error because the result is empty.
                if ((int) result.get("errorCode") != 0) {
                    sendMsg(message.isShowStatus(), FileStatus.fail, getAttachmentDto(message.getAttachmentId()).getFilename(),
                            message.getAttachmentId());
                    return "";
                } else {
                    // data is converted to a map and its taskId parsed as a long, so a missing
                    // taskId or a non-numeric one throws here.
                    return getTaskResult(Long.parseLong(((Map<String, Object>) objectMapper.convertValue(result.get("data"), Map.class))
                            .get("taskId").toString()));
                }
            } catch (JsonProcessingException e) {
                // A response that cannot be parsed pushes fail and falls through to the empty
                // result below.
                sendMsg(message.isShowStatus(), FileStatus.fail, getAttachmentDto(message.getAttachmentId()).getFilename(),
                        message.getAttachmentId());
            }
        }
        return "";
    }

    /**
     * Polls the task every 2000 ms for up to 600000 ms (10 minutes), so about 300 queries at most.
     * It returns the raw response string on "success", throws on "cancel" or "error", and keeps
     * waiting on any other status, missing status or non-zero errorCode.
     */
    private String getTaskResult(long taskId) {
        long timeout = 600000;
        long interval = 2000; // 查询间隔，单位为毫秒
        long startTime = System.currentTimeMillis();
        Map<String, Object> result;
        while (System.currentTimeMillis() - startTime <= timeout) {
            String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", OCR_SERVICE, QUERY_TIE_TASK_RESULT,
                    new Object[]{String.valueOf(taskId)});
            log.info("queryTieTaskResult data: {}", resultStr);

            // Reset for each poll so no earlier response is reused.
            result = new HashMap<>();
            try {
                result = objectMapper.readValue(resultStr, Map.class);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }

            // An empty response aborts at once instead of being retried.
            if (result == null || result.isEmpty()) {
                throw new KDException(BosErrorCode.nullError, "ocr result is null");
            }

            // errorCode must be present; a non-zero value is treated as not ready and polled
            // again.
            int errCode = (int) result.get("errorCode");

            if (errCode == 0) {
                Map<String, Object> datamap = (Map<String, Object>) result.get("data");
                if (datamap.get("status") != null) {
                    switch (datamap.get("status").toString()) {
                        // 任务成功，返回结果
                        case "success":
                            return resultStr;
                        case "cancel":
                        case "error":
                            // 任务异常，获取异常原因，报错
                            throw new KDException(new ErrorCode("", datamap.get("progress").toString()));
                        default:
                            // 任务执行中，等待间隔后再查
                            break;
                    }
                }
            }

            try {
                // Sleeping blocks the calling thread; an interrupt ends polling with a
                // RuntimeException.
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("Task timeout");
    }

    /**
     * 附件资源路径，确保以/开头
     *
     * @return 附件资源路径
     */
    private String getFileUrl(String fileId) {
        // The attachment must exist and have a resource path. For example "a/b.pdf" becomes
        // "/a/b.pdf", while "/a/b.pdf" is returned unchanged.
        AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(fileId);
        String resourcePath = attachmentDto.getResourcePath();
        if (!resourcePath.startsWith("/")) {
            resourcePath = "/" + resourcePath;
        }
        return resourcePath;
    }

    private AttachmentDto getAttachmentDto(String fileId) {
        // Each call queries the attachment service again; status pushes call it once per message.
        return AttachmentServiceHelper.getAttachmentInfoByAttPk(fileId);
    }

    private void sendMsg(Map<String, Object> wsMsg) {
        // 推送消息并保存历史消息
        pushMessage(context, wsMsg, String.valueOf(System.currentTimeMillis()), true, 0);
    }

    private void sendMsg(boolean showStatus, FileStatus fileStatus, String fileName, String taskId) {
        // Nothing is pushed, stored or saved when the node hides status.
        if (!showStatus) {
            return;
        }

        Map<String, Object> wsMsg = new HashMap<>(4);
        // A single message line: the file name, the localized "file:" label, then the status text,
        // such as the name followed by the extraction-failed text.
        List<Map<String, String>> msgList = Collections.singletonList(Collections.singletonMap("msg",
                fileName + ResManager.loadKDString("文件：", "VisionNodeApplicationImpl_3", "ai-gai-core") + fileStatus.getMsg()));

        wsMsg.put("status", fileStatus.getStatus());
        wsMsg.put("msgList", msgList);
        // The attachment id is sent as the task id, so every status for one file shares it.
        wsMsg.put("taskId", taskId);
        wsMsg.put("model", "docParse");

        sendMsg(wsMsg);
    }

    /**
     * 推送消息
     */
    private void pushMessage(Context context, Map<String, Object> messageMap, String taskId, boolean end, int index) {
        // The same map is pushed to the client under the vision action type, then serialized once
        // and stored in both chat history and the message table for the session.
        PushMsgService.pushResult(context, ResultActionType.vision.toString(), messageMap);
        String message = JSONObject.toJSONString(messageMap);
        ChatHistoryService.save(
                context.getChatSessionId(),
                0L,
                Collections.singletonList(
                        new ChatItem(1, message, null)));

        MessageService.insertMessage(context.getChatSessionId(), message,
                null, null, context.getCurrentSkill(), ChatMessageTypeEnum.VISION, EnableEnum.YES, context.getTraceId());
    }


    /**
     * 保存权限校验
     */
    private boolean validSaveApiPermission(String keyAppId, String entityNum) {
        log.info("接口保存权限验证,appId:{} ,entityNum:{}", keyAppId, entityNum);
        // The permission check uses the current request's user.
        long currUserId = RequestContext.get().getCurrUserId();
        // The configured key is resolved to the real app id through the metadata cache; an unknown
        // key makes this lookup fail.
        String appId = AppMetadataCache.getAppInfo(keyAppId).getAppId();

        // Checks the user against the entity with a fixed permission item string; only true lets
        // back-fill continue.
        return PermissionServiceHelper.checkPermission(currUserId, appId, entityNum,
                "0=KX5+QVF5+R");
    }


    /**
     * Pushed statuses: the localized msg is shown to the user, and the status code string ("1",
     * "0" or "-1") goes in the message's status field.
     */
    private enum FileStatus {
        success(ResManager.loadKDString("抽取成功", "VisionNodeApplicationImpl_0", "ai-gai-core"), "1"),
        fail(ResManager.loadKDString("抽取失败", "VisionNodeApplicationImpl_1", "ai-gai-core"), "-1"),
        processing(ResManager.loadKDString("文档提取中", "VisionNodeApplicationImpl_2", "ai-gai-core"), "0");

        private final String msg;
        private final String status;

        FileStatus(String msg, String status) {
            this.msg = msg;
            this.status = status;
        }

        public String getMsg() {
            return msg;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * ocr 结果 转 指定节点json
     * 返回json字符串
     */
    private String transferResultToNode(String result, String templateId, String templateType,
            String templateNumber, String bizFormId, long mapId) {

        // 合法性校验
        if (StringUtils.isEmpty(result) || StringUtils.isEmpty(templateId) || StringUtils.isEmpty(templateType)) {
            // 异常
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.VISION_FLOW_PARAM_ERROR));
        }

        // 将ocr 结果 转 抽取键值对
        Map<String, Object> resultMap = getExtractKeyValuePair(
                result, templateId, templateNumber, templateType, mapId);
        // 模板抽取字段映射 对象获取
        String nodeStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "AgentFlowService", "getTemplateAndMappingFields"
                , new Object[]{templateId, templateType, bizFormId, String.valueOf(mapId)});
        // The mapping service returns JSON with code and message, built from template id, type,
        // bizFormId (null outside back-fill) and mapId as a string.
        log.info("getTemplateAndMappingFields: {}", nodeStr);
        if (StringUtils.isNotEmpty(nodeStr)) {

            JSONObject jsonObject = JSON.parseObject(nodeStr);
            if (jsonObject != null) {
                // code must be present, because it is unboxed into an int.
                int code = jsonObject.getInteger("code");
                log.info("code:{}", code);
                // 异常处理
                if (code != 0) {
                    // The service's own message becomes the business exception text.
                    String errorMsg = jsonObject.getString("message");
                    throw new KDBizException(errorMsg);
                }

                // 填充抽取数据
                CvpFlowUtils.fillData(jsonObject, resultMap);
                // The mapping object is returned with the extracted key-value map passed into
                // CvpFlowUtils.fillData.
                return jsonObject.toJSONString();
            }
            log.error("jsonObject is null");
        }
        log.error("node str is null");
        // Reached when the service returns an empty string or JSON that parses to null.
        return null;
    }

    /**
     * 将ocr 结果 转 抽取键值对
     */
    private Map<String, Object> getExtractKeyValuePair(String result, String templateId, String templateNumber,
            String templateType, long mapId) {

        // 根据模板类型 获取对应模板的业务模型id
        TemplateTypeCodeEnum enumByCode = TemplateTypeCodeEnum.getEnumByCode(templateType);
        // A template type with no TemplateTypeCodeEnum entry is rejected before any data load.
        if (enumByCode == null) {
            throw new KDBizException(
                    GaiExceptionUtil.buildErr(GaiErrorCode.VISION_FLOW_PARAM_ERROR));
        }
        // 模板关联业务模型id
        String relateFormId = enumByCode.getRelateFormid();
        // The fields to load and the config field name depend on the enum: OCR templates read
        // templateconfig, IE plans read relateconfig, and other values keep empty strings.
        String properties = "";
        String config = "";
        if (enumByCode == TemplateTypeCodeEnum.OCR_TEMPLATE) {
            properties = "id,number,templateconfig";
            config = "templateconfig";
        } else if (enumByCode == TemplateTypeCodeEnum.IE_PLAN) {
            properties = "id,billno,relateconfig";
            config = "relateconfig";
        }
        // 获取模板配置 json
        DynamicObject bizObj = getBizRelateObj(properties, mapId, relateFormId);

        // Stays null when mapId is 0, when no record is found or when the config has no entry for
        // this template; the transform then receives null config.
        JSONObject bizJSONObj = null;
        if (bizObj != null) {
            bizJSONObj = getBizConfigJsonObject(bizObj, config, templateId);
        }

        // 抽取数据转换
        TransformService transformService = null;
        // 获取模板类型
        switch (templateType) {
            // The transformer is chosen by the raw type string, so a type known to the enum but
            // not listed here fails with the not-supported error.
            case "preset":
                transformService = new PresetTransformServiceImpl();
                break;
            case "custom":
                transformService = new CustomTempTransformServiceImpl();
                break;
            case "ie":
                transformService = new IeTransformServiceImpl();
                break;
            default:
                throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.VISION_FLOW_NOT_SUPPORT_TEMPLATE));
        }

        // The raw OCR result, optional field config and template number go to the transformer,
        // which yields the extracted key-value map.
        return transformService.transform(result, bizJSONObj, templateNumber);
    }

    /**
     * 从业务对象配置中获取 json 对象
     */
    private JSONObject getBizConfigJsonObject(DynamicObject bizObj, String config, String templateId) {
        // 配置 json 获取
        String configStr = bizObj.getString(config);
        // The config holds one JSON object per template id. For example {"123":{...}} with
        // templateId "123" returns the inner object; an empty config or an absent key returns
        // null.
        if (StringUtils.isNotEmpty(configStr)) {
            // 获取配置信息
            JSONObject jsonObject = JSON.parseObject(configStr);
            if (jsonObject.containsKey(templateId)) {
                return jsonObject.getJSONObject(templateId);
            }
        }
        return null;
    }

    /**
     * 获取模板关联业务模型信息
     * properties: 获取的字段信息
     * mapId: 业务对象主键id
     * relateFormId: 模板关联业务模型标识
     */
    private DynamicObject getBizRelateObj(String properties, long mapId, String relateFormId) {
        // A mapId of 0 means no mapping record, so loading is skipped.
        if (mapId == 0) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(mapId, relateFormId, properties);
    }

    /**
     * The input is a JSON array whose first element is itself a JSON string. A non-zero errorCode
     * returns that inner string unchanged. Otherwise the result has the form
     * {"code":0,"data":{"templateOutput":{templateNumber:{"data":{...}}}}}, where the key-value
     * areas and every table, if any, share one map.
     */
    private static String customTemplateTransTool(String jsonInput, String templateNumber) {

        // Starts at -1 so a failure before the inner errorCode is read returns {"code":-1}.
        Map<String, Object> result = new HashMap<>(2);
        result.put("code", -1);

        try {
            ObjectMapper mapper = new ObjectMapper();

            Map<String, Object> resultData = new HashMap<>(8);
            // 将输入的JSON字符串解析为List
            List<String> outerList = mapper.readValue(jsonInput, List.class);
            String jsonStr = outerList.get(0);

            // 使用Jackson库将JSON字符串解析为Map
            Map<String, Object> parsedJson = mapper.readValue(jsonStr, Map.class);

            // The code is copied before the check, so a later exception returns this code instead
            // of -1.
            int errorCode = (int) parsedJson.get("errorCode");
            result.put("code", errorCode);
            if (errorCode != 0) {
                return jsonStr;
            }

            Map<String, Object> data = (Map<String, Object>) parsedJson.get("data");
            // 获取键值对map
            Map<String, String> recognitionArea = (Map<String, String>) data.get("recognitionArea");
            // 获取表格数据
            Map<String, Object> table = (Map<String, Object>) data.get("table");


            // 将键值对存放到resultData中
            resultData.putAll(recognitionArea);

            // For each table, row 0 holds the headers, and each later row becomes a header-to-cell
            // map in header order. Short rows are padded with "" and cells beyond the headers are
            // dropped, so [["name","qty"],["a"]] becomes [{"name":"a","qty":""}]. A table whose
            // name matches a key-value key replaces it.
            table.forEach((k, v) -> {
                List<List<String>> tableAll = (List<List<String>>) v;
                List<String> headers = tableAll.get(0);

                List<Map<String, String>> tableData = new ArrayList<>(1);
                for (int i = 1; i < tableAll.size(); i++) {
                    List<String> row = tableAll.get(i);
                    Map<String, String> rowMap = new LinkedHashMap<>();

                    for (int j = 0; j < headers.size(); j++) {
                        rowMap.put(headers.get(j), j < row.size() ? row.get(j) : "");
                    }

                    tableData.add(rowMap);
                }
                resultData.put(k, tableData);
            });
            // Wraps the merged map as templateOutput.<templateNumber>.data.
            Map<String, Object> templete = new HashMap<>(4);
            templete.put("data", resultData);
            Map<String, Map<String, Object>> template = Collections.singletonMap(templateNumber, templete);
            Map<String, Map<String, Map<String, Object>>> templateOutput = Collections.singletonMap("templateOutput",
                    template);
            result.put("data", templateOutput);
        } catch (Exception e) {
            // Any parsing or cast exception, such as a missing recognitionArea or table, ends here
            // and returns the code set so far.
            log.error("ClassCastException");
            return JSON.toJSONString(result);
        }
        return JSON.toJSONString(result);
    }

}
