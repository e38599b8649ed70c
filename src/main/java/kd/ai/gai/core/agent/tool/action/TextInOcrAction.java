/*
 * Implements the textInOcr GPT action. It reads appId and secretCode from the configParams JSON
 * and turns the document named by fileUrl into bytes. It then posts those bytes as an octet-stream
 * body to a remote PDF-to-Markdown service, with the credentials in request headers. The raw
 * response text comes back under the single key "data", and its code and message are parsed only
 * for logging. downloadFile looks the file up by numeric id, else in the attachment file service,
 * else in the temp file cache. Each failure, including an unknown action or missing credentials,
 * surfaces as a KDBizException with a localized message.
 */
package kd.ai.gai.core.agent.tool.action;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.util.GaiFileUtils;
import kd.ai.gai.core.agent.tool.util.HttpXmlUtils;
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

public class TextInOcrAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(TextInOcrAction.class);

    //预置方法
    private static final String TextInOcrAction = "textInOcr";

    //请求的服务
    private static final String TextInOcrPdf2MarkdownUrl = "https://api.textin.com/ai/service/v1/pdf_to_markdown";
    //默认超时时间
    private static final int DEFAULT_READ_TIMEOUT = 600000;
    //默认连接超时时间
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;


    /**
     * 调用合合复杂文档解析服务
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> param) {
        // Holds only the "data" entry, which is filled after the remote call returns.
        Map<String, String> result = new HashMap<>(1);
        // Only the parameter keys are logged, so values such as configParams do not appear in this
        // line.
        logger.info("textInOcr,当前预置操作：{},请求参数:{}", action, param == null ? null : param.keySet());
        // The match ignores case, so "TEXTINOCR" is accepted; any other action falls to the
        // exception at the end of the method.
        if (TextInOcrAction.equalsIgnoreCase(action)) {
            //获取appId和secretCode
            String configParams = param.get("configParams");
            // configParams must be a JSON object string carrying appId and secretCode; both are
            // checked for emptiness before any file is read.
            JSONObject cp = JSONObject.parseObject(configParams);
            String appId = cp.getString("appId");
            String secretCode = cp.getString("secretCode");
            //严格校验，不能其一为空
            if ((!StringUtils.isEmpty(appId) && !StringUtils.isEmpty(secretCode)) || (!StringUtils.isEmpty(appId) && !StringUtils.isEmpty(secretCode))) {
                //获取超时时间
                String timeout = param.get("timeout");
                int[] numTimeOuts = new int[1];
                // The timeout is in seconds. A blank or non-numeric timeout falls back to DEFAULT_READ_TIMEOUT
                // (600000 ms, ten minutes). isNumeric accepts digits only, so "-1" or "30.5" also fall back.
                if(!StringUtils.isEmpty(timeout)){
                    if(StringUtils.isNumeric(timeout)){
                        // Seconds are converted to milliseconds here; for example "45" becomes
                        // 45000.
                        numTimeOuts[0] = Integer.parseInt(timeout) * 1000;
                    }else{
                        numTimeOuts[0] = DEFAULT_READ_TIMEOUT;
                    }
                }else{
                    numTimeOuts[0] = DEFAULT_READ_TIMEOUT;
                }
                //获取文件路径
                String fileUrl = param.get("fileUrl");
                // The whole file is loaded into memory and sent as the request body; downloadFile
                // throws when the file cannot be found or read, so no request is made in that
                // case.
                byte[] data = downloadFile(fileUrl);
                Map<String, String> headers = new HashMap<>();
                headers.put("x-ti-app-id", appId);
                headers.put("x-ti-secret-code", secretCode);
                headers.put("Content-Type", "application/octet-stream");
                String content = null;
                try {
                    // The connect timeout is 10 s. The read timeout is the timeout above, ten minutes by
                    // default, because document parsing can run long.
                    content = HttpXmlUtils.postOctStreamRequest(TextInOcrPdf2MarkdownUrl, headers, data, DEFAULT_CONNECTION_TIMEOUT, numTimeOuts[0]);
                    logger.info("合合复杂文档解析调用结果:{}", content);
                    // The service's code and message are only logged; content is returned as-is
                    // whatever code it carries, so callers must inspect it themselves.
                    if(!StringUtils.isEmpty(content)){
                        JSONObject obj = JSONObject.parseObject(content);
                        int code = obj.getIntValue("code");
                        String message = obj.getString("message");
                        logger.info("合合复杂文档解析调用code:{},message:{}", code, message);
                    }
                } catch (IOException e) {
                    logger.error("调用合合复杂文档解析失败，错误信息：{}",e.getMessage());
                    // Network failures are rethrown as KDBizException carrying only the
                    // IOException message.
                    throw new KDBizException(e.getMessage());
                }
                result.put("data", content);
                return result;
            } else {//appId和secretCode有为空
                // Reached when appId or secretCode is null or empty.
                throw new KDBizException(ResManager.loadKDString("从工具配置参数中获取的appId或者secretCode为空，请检查后重试。", "TextInOcrAction_1", "ai-gai-core"));
            }
        } else {//action不等于textInOcr
            logger.error("操作action错误，请检查后重试。");
            throw new KDBizException(ResManager.loadKDString("操作action错误，请检查后重试。", "TextInOcrAction_5", "ai-gai-core"));
        }
    }

    /**
     * 下载文件字节流
     */
    private byte[] downloadFile(String fileUrl) {
        // Starts empty; each branch below either replaces it or throws.
        byte[] bytes = new byte[0];
        // An all-digit fileUrl such as "1024" is taken as a long file id; StringUtils.isNumeric
        // returns false for null or empty input, so those go to the lookup branch.
        if (StringUtils.isNumeric(fileUrl)) {
            logger.info("合合复杂文档解析 fileUrl:{} is long file id", fileUrl);
            bytes = GaiFileUtils.downloadFile(Long.parseLong(fileUrl));
        } else {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The attachment store is checked first; the temp file cache is consulted only when
            // the attachment does not exist.
            boolean attaExist = fileService.exists(fileUrl);
            boolean tempExist = false;
            try {
                if (!attaExist) {
                    tempExist = tempFileCache.exists(fileUrl);
                }
            } catch (KDException e) {
                ErrorCode errorCode = e.getErrorCode();
                // These two error codes are logged and leave tempExist false, which leads to the
                // not-found exception below; any other KDException aborts with a generic check
                // failure.
                if (errorCode == BosErrorCode.downloadFailed || errorCode == BosErrorCode.fileIsExistFailed) {
                    logger.error("传递的文件url无法校验通过临时文件", e);
                } else {
                    throw new KDBizException(ResManager.loadKDString("校验文件异常，请联系管理员处理。", "TextInOcrAction_2", "ai-gai-core"));
                }

            } catch (Exception ex) {
                logger.error("传递的文件url无法校验通过临时文件", ex);
                throw new KDBizException(ResManager.loadKDString("校验文件异常，请联系管理员处理。", "TextInOcrAction_2", "ai-gai-core"));
            }
            InputStream is = null;
            try {
                // When the attachment exists it wins and the temp cache is not read.
                if (attaExist || tempExist) {
                    if (attaExist) {
                        // The stored url is resolved to a real path and the stream is opened from
                        // that path; fileName is computed only for the log line.
                        String realPath = fileService.getFileServiceExt().getRealPath(fileUrl);
                        String fileName = realPath.substring(realPath.lastIndexOf("/")+1);
                        logger.info("文档解析获取的文件 realPath:{},fileName:{}", realPath, fileName);
                        is = fileService.getInputStream(realPath);
                        bytes = IOUtils.toByteArray(is);
                    } else {
                        is = tempFileCache.getInputStream(fileUrl);
                        bytes = IOUtils.toByteArray(is);
                    }
                } else {// 附件和临时文件都不存在，抛异常
                    throw new KDBizException(ResManager.loadKDString("待提取文件不存在或不支持，请重新尝试或者联系管理员处理。", "TextInOcrAction_3", "ai-gai-core"));
                }
            } catch (IOException e) {
                // Only read failures land here; the not-found KDBizException above passes through
                // unchanged.
                throw new KDBizException(ResManager.loadKDString("下载文件失败，请重新尝试或者联系管理员处理。", "TextInOcrAction_4", "ai-gai-core"));
            } finally {
                // The stream is closed on every path; a failure while closing is ignored, so it
                // cannot replace the method's result or exception.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        is = null;
                    }
                }
            }
        }

        return bytes;
    }
}
