/*
 * Runs the "complexDocExtract" GPT action, which sends a document to LkeClient.complexDocExtract
 * and returns its parsed content as a string map. invokeAction first checks the credentials from
 * configParams. validateRequestParams then checks fileUrl, the page numbers and the timeout, and
 * downloadFile replaces the URL with the Base64 file content. handlerComplexDocResult turns the
 * returned JSON into either an error Code/Message pair or the extracted paragraphs, images and
 * decoded Markdown. Validation runs before the timeout is parsed and before any file is read, so
 * bad input fails with a business error rather than a parse or I/O failure.
 */
package kd.ai.gai.core.agent.tool.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.tms.LkeClient;
import kd.ai.gai.core.agent.tool.tms.entity.ComplexDocExtractRequest;
import kd.ai.gai.core.agent.tool.tms.entity.ReconstructDocumentConfig;
import kd.ai.gai.core.agent.tool.util.GaiFileUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class TencentComplexDocExtractAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(TencentComplexDocExtractAction.class);

    private static final String ComplexDocExtractAction = "complexDocExtract";

    /**
     * Ten minutes in milliseconds; used as the read timeout when the caller gives no timeout
     * parameter.
     */
    private static final int DEFAULT_READ_TIMEOUT = 600000;

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> param) {
        // A copy without configParams is logged so the credential values stay out of the log.
        Map<String, String> logParam = param == null ? null : new HashMap<>(param);
        if (logParam != null) {
            logParam.remove("configParams");
        }
        logger.info("complexDocExtract,当前预置操作：{},请求参数:{}", action, logParam);
        Map<String, String> result = new HashMap<>(0);
        // The action name is matched case-insensitively; any other value is rejected with a
        // business error.
        if (ComplexDocExtractAction.equalsIgnoreCase(action)) {
            String configParams = param.get("configParams");
            JSONObject cp = JSONObject.parseObject(configParams);
            String secretId = cp.getString("secretId");
            String secretKey = cp.getString("secretKey");
            if (StringUtils.isEmpty(secretId) || StringUtils.isEmpty(secretKey)) {
                throw new KDBizException(ResManager.loadKDString("从工具配置参数中获取的secretId或者secretKey为空，请检查后重试。",
                        "TencentComplexDocExtractAction_7", "ai-gai-core", new Object[0]));
            }
            LkeClient client = new LkeClient(secretId, secretKey);
            ComplexDocExtractRequest validate = validateRequestParams(param);
            logger.info("腾讯文档解析参数校验结果:{}", JSONObject.toJSONString(validate));

            // The timeout parameter is in seconds and has already been checked as numeric by
            // validateRequestParams: "120" gives 120000 ms, and an absent value falls back to
            // 600000 ms.
            String timeout = param.get("timeout");
            Integer time = 0;
            if (!StringUtils.isEmpty(timeout)) {
                time = Integer.parseInt(timeout) * 1000;
            } else {
                time = DEFAULT_READ_TIMEOUT;
            }
            logger.info("腾讯文档解析超时时间：{}", time);
            // Reads the file and returns the same request object with its content encoded, so the
            // validated request and the sent request are one instance.
            ComplexDocExtractRequest request = downloadFile(validate);

            // 10000 is the connection timeout in milliseconds; the read timeout is the value
            // computed above.
            String content = client.complexDocExtract(request, 10000, time);
            logger.info("腾讯文档解析接口调用结果:{}", content);
            Map<String, String> resData = handlerComplexDocResult(content);
            logger.info("腾讯文档解析返回结果:{}", JSONObject.toJSONString(resData));
            result.putAll(resData);
            return result;
        } else {
            logger.error("操作action错误，请检查后重试。");
            throw new KDBizException(ResManager.loadKDString("操作action错误，请检查后重试。", "TencentComplexDocExtractAction_8",
                    "ai-gai-core", new Object[0]));
        }
    }

    /**
     * Returns an empty map when the content is empty or has no Response object. Otherwise it
     * returns exactly one of two shapes: Code and Message for an error, or the extraction fields.
     */
    private Map<String, String> handlerComplexDocResult(String data) {
        Map<String, String> result = new HashMap<>(0);
        if (!StringUtils.isEmpty(data)) {
            JSONObject ocrRes = JSONObject.parseObject(data);
            //先判断异常错误信息，接口返回格式为{"Response": {"Error": {"Code": "...","Message": "..."}}}
            JSONObject response = ocrRes.getJSONObject("Response");
            if (response != null) {
                if (response.containsKey("Error")) {
                    JSONObject error = response.getJSONObject("Error");
                    String code = error.getString("Code");
                    String message = error.getString("Message");
                    result.put("Code", code);
                    result.put("Message", message);
                } else {
                    //DocumentRecognizeInfo 对应解析出来的段落内容
                    JSONArray documentRecognizeInfo = response.getJSONArray("DocumentRecognizeInfo");
                    // The paragraph array is re-serialized to a JSON string, since the result map
                    // only holds strings.
                    result.put("DocumentRecognizeInfo", JSONArray.toJSONString(documentRecognizeInfo));
                    //InsetImagePackage 对应图片的Base64编码
                    result.put("InsetImagePackage", response.getString("InsetImagePackage"));
                    //对应Markdown的Base64 编码，解码后返回
                    String markdownBase64 = response.getString("MarkdownBase64");
                    String content = "";
                    // The Markdown arrives Base64-encoded and is decoded into text using the
                    // platform default charset; an empty or missing value is passed through as is.
                    if (!StringUtils.isEmpty(markdownBase64)) {
                        byte[] bData = Base64.getDecoder().decode(markdownBase64);
                        content = new String(bData);
                    } else {
                        content = markdownBase64;
                    }
                    result.put("MarkdownBase64", content);
                    //requestId
                    result.put("RequestId", response.getString("RequestId"));
                }
            }
        }
        return result;
    }

    private ComplexDocExtractRequest downloadFile(ComplexDocExtractRequest request) {
        // 数字视为文件id，否则从附件服务或临时文件缓存读取文件
        String fileUrl = request.getFileUrl();
        byte[] bytes = null;
        // A purely numeric fileUrl, such as "123456", is taken as a file id and fetched through
        // GaiFileUtils. Anything else is looked up as a path, first in the attachment service and
        // then in the temporary file cache.
        if (StringUtils.isNumeric(fileUrl)) {
            logger.info("腾讯文档解析 fileUrl:{} is long file id", fileUrl);
            bytes = GaiFileUtils.downloadFile(Long.parseLong(fileUrl));
        } else {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            boolean attaExist = fileService.exists(fileUrl);
            boolean tempExist = false;
            try {
                // The temporary cache is consulted only when the attachment service does not have
                // the path.
                if (!attaExist) {
                    tempExist = tempFileCache.exists(fileUrl);
                }
            } catch (KDException e) {
                ErrorCode errorCode = e.getErrorCode();
                // These two error codes are treated as "not in the cache": they are logged,
                // tempExist stays false and the missing-file error below is raised. Other
                // KDException codes and other exceptions fail at once.
                if (errorCode == BosErrorCode.downloadFailed || errorCode == BosErrorCode.fileIsExistFailed) {
                    logger.error("传递的文件url无法校验通过临时文件", e);
                } else {
                    throw new KDBizException(ResManager.loadKDString("校验文件异常，请联系管理员处理。", "TencentComplexDocExtractAction_4",
                            "ai-gai-core", new Object[0]));
                }
            } catch (Exception ex) {
                logger.error("传递的文件url无法校验通过临时文件", ex);
                throw new KDBizException(ResManager.loadKDString("校验文件异常，请联系管理员处理。", "TencentComplexDocExtractAction_4",
                        "ai-gai-core", new Object[0]));
            }
            InputStream is = null;
            try {
                if (attaExist || tempExist) {
                    if (attaExist) {
                        String realPath = fileService.getFileServiceExt().getRealPath(fileUrl);
                        // The file name is the part after the last slash of the real path and is
                        // only logged.
                        String fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
                        logger.info("腾讯复杂文档解析获取的文件 realPath:{},fileName:{}", realPath, fileName);
                        is = fileService.getInputStream(realPath);
                        bytes = IOUtils.toByteArray(is);
                    } else {
                        is = tempFileCache.getInputStream(fileUrl);
                        bytes = IOUtils.toByteArray(is);
                    }
                } else {
                    throw new KDBizException(ResManager.loadKDString("待提取文件不存在或不支持，请重新尝试或者联系管理员处理。",
                            "TencentComplexDocExtractAction_5", "ai-gai-core", new Object[0]));
                }
            } catch (IOException e) {
                throw new KDBizException(ResManager.loadKDString("下载文件失败，请重新尝试或者联系管理员处理。", "TencentComplexDocExtractAction_6",
                        "ai-gai-core", new Object[0]));
            } finally {
                // The stream is closed whichever branch opened it; a failure while closing is
                // swallowed so it does not replace the result or the earlier error.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        is = null;
                    }
                }
            }
        }
        // The outgoing request carries the Base64 content and no URL, since fileUrl is cleared
        // after encoding.
        String base64Str = Base64.getEncoder().encodeToString(bytes);
        request.setFileBase64(base64Str);
        request.setFileUrl(null);
        return request;
    }

    private ComplexDocExtractRequest validateRequestParams(Map<String, String> param) {
        ComplexDocExtractRequest request = new ComplexDocExtractRequest();
        //fileUrl不能为空
        String fileUrl = param.get("fileUrl");
        if (StringUtils.isEmpty(fileUrl)) {
            String message = ResManager.loadKDString("fileUrl参数不存在，请检查后重试。", "TencentComplexDocExtractAction_1", "ai-gai-core",
                    new Object[0]);
            logger.error(message);
            throw new KDBizException(message);
        } else {
            request.setFileUrl(fileUrl);
        }
        //fileStartPageNumber 可选，数值有效性校验
        String fileStartPageNumber = param.get("fileStartPageNumber");
        // Page numbers are optional and are checked only for being all digits; they are passed on
        // as given.
        if (!StringUtils.isEmpty(fileStartPageNumber)) {
            if (!StringUtils.isNumeric(fileStartPageNumber)) {
                throw new KDBizException(ResManager.loadKDString("fileStartPageNumber参数不是有效的数字，请检查后重试。",
                        "TencentComplexDocExtractAction_2", "ai-gai-core", new Object[0]));
            }
            request.setFileStartPageNumber(Integer.parseInt(fileStartPageNumber));
        }

        //fileEndPageNumber 可选，数值有效性校验
        String fileEndPageNumber = param.get("fileEndPageNumber");
        if (!StringUtils.isEmpty(fileEndPageNumber)) {
            if (!StringUtils.isNumeric(fileEndPageNumber)) {
                throw new KDBizException(ResManager.loadKDString("fileEndPageNumber参数不是有效的数字，请检查后重试。",
                        "TencentComplexDocExtractAction_3", "ai-gai-core", new Object[0]));
            }
            request.setFileEndPageNumber(Integer.parseInt(fileEndPageNumber));
        }
        //timeout 可选
        String timeout = param.get("timeout");
        if (!StringUtils.isEmpty(timeout)) {
            // timeout is only checked here, not stored on the request; invokeAction reads it again
            // to set the read timeout.
            if (!StringUtils.isNumeric(timeout)) {
                throw new KDBizException(ResManager.loadKDString("timeout参数不是有效的数字，请检查后重试。",
                        "TencentComplexDocExtractAction_9", "ai-gai-core", new Object[0]));
            }
        }
        //配置参数，其他参数如果要配置，可以使用参数传递
        String enableInsetImage = param.getOrDefault("enableInsetImage", "false");
        ReconstructDocumentConfig config = new ReconstructDocumentConfig();
        config.setEnableInsetImage(Boolean.parseBoolean(enableInsetImage));
        request.setConfig(config);
        return request;
    }
}
