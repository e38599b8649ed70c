/*
 * Stores files as records of the gai_file entity, keeps their content as attachments through the
 * platform attachment service, and builds signed access links for them. save numbers and persists
 * the record, sends the stream to the attachment file service through upload, then reads the
 * record back through queryFileUrl. queryFileList, queryAttPkIdList and queryAttachmentList each
 * read only the first attachment of a record, and every link they return passes through
 * encryptHttpUrlSession. uploadStringToCacheFile is separate: it writes text to the temporary file
 * cache and returns an attachment-style map. The methods take org, tenant, account and session
 * values from the current RequestContext.
 */
package kd.ai.gai.core.service.agent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.vo.Attachment;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.GuestUtiils;
import kd.bos.session.SessionManager;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class FileService {
    private static final Log logger = LogFactory.getLog(FileService.class);

    /**
     * Attachment panel key under which content is registered in upload and looked up by every
     * query; if the key differs between writing and reading, the queries find no attachments.
     */
    private static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";

    private static final String KEY_ENTITY = "gai_file";

    /**
     * 保存文件/附件
     * 优先判断是否从FileService过来的临时文件，如果是，从它那读流
     */
    public static FileInfo save(FileInfo fileInfo) {

        // Every input is read up front because fileInfo is later reassigned to the record that is
        // read back.
        String fileName = fileInfo.getName();
        Long fileSize = fileInfo.getFileSize();
        String source = fileInfo.getSource();
        Long sourceId = fileInfo.getSourceId();
        String fileType = fileInfo.getFileType();
        String description = fileInfo.getDescription();
        String purpose = fileInfo.getPurpose();
        String fileUrl = fileInfo.getFileUrl();

        RequestContext rc = RequestContext.get();
        long orgId = rc.getOrgId();

        // 保存附件到gai_file表
        DynamicObject attachmentDo = BusinessDataServiceHelper.newDynamicObject(KEY_ENTITY);
        // 获取编码
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(attachmentDo.getDataEntityType().getName(), attachmentDo, null);
        // The number comes from the entity's code rule and is generated before any field is set on
        // the new object.
        String number = CodeRuleServiceHelper.getNumber(codeRule, attachmentDo);
        // The same generated id is also written to masterid below.
        long id = ID.genLongId();
        attachmentDo.set("id", id);
        attachmentDo.set("number", number);
        attachmentDo.set("name", fileName);
        // 文件启用
        attachmentDo.set("enable", EnableEnum.YES.getKeyStr());
        attachmentDo.set("filetype", fileType);
        attachmentDo.set("filesize", fileSize);
        attachmentDo.set("purpose", purpose);
        attachmentDo.set("source", source);
        attachmentDo.set("sourceid", sourceId);
        // org, createorg and useorg all take the caller's current org.
        attachmentDo.set("org", orgId);
        attachmentDo.set("createorg", orgId);
        attachmentDo.set("useorg", orgId);
        attachmentDo.set("ctrlstrategy", "5");
        attachmentDo.set("creator", UserServiceHelper.getCurrentUser("id"));
        attachmentDo.set("masterid", id);

        InputStream in = null;
        try {
            in = fileInfo.getInputStream();
            // 优先判断是否从FileService过来的临时文件，如果是，从它那读流
            if (fileUrl != null && fileUrl.length() > 0) {
                // A non-empty fileUrl takes priority: the caller's stream is closed and replaced
                // by the temp-cache stream for that url.
                if (in != null) {
                    safeClose(in);
                }
                // 从临时文件服务器读取流
                in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(fileUrl);
            }
            in.available();
            attachmentDo.set("filesize", fileSize);

            // 保存
            SaveServiceHelper.save(new DynamicObject[]{attachmentDo});
            // The record is saved before the content is uploaded. If upload then fails, the saved
            // record stays in place and null is returned.
            BaseDataServiceHelper.baseDataAddnewHandler(attachmentDo, orgId);
            // upload reports any exception as false instead of throwing.
            boolean uploadSuccess = upload(attachmentDo, in, fileSize, fileName, description);
            if (!uploadSuccess) {
                return null;
            } else {
                // 保存成功则查询附件url返回
                fileInfo = queryFileUrl(id);
                return fileInfo;
            }
        } catch (IOException e) {
            // IOException from the temp cache or the stream is logged, and null is returned.
            logger.error("error:" + e.getMessage(), e);
            return null;
        } finally {
            // Closes whichever stream is current at this point, including a temp-cache stream that
            // replaced the caller's.
            if (in != null) {
                safeClose(in);
            }
        }
    }

    /**
     * Null is ignored and an IOException from close is swallowed, so a close failure never reaches
     * callers in finally blocks.
     */
    public static void safeClose(InputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 附件访问地址加密
     */
    private static String encryptHttpUrlSession(String url, int timeOut) {
        RequestContext rc = RequestContext.get();
        String visitorSessionid = GuestUtiils.getGuestUserSessionId();
        // The token is the guest session id, then "~~", then the current millis, Base64-encoded
        // from UTF-8 bytes. For example, "abc~~1000" becomes "YWJjfn4xMDAw".
        String value = visitorSessionid + "~~" + System.currentTimeMillis();
        Base64.Encoder encoder = Base64.getEncoder();
        try {
            String encodeValue = encoder.encodeToString(value.getBytes("UTF-8"));
            StringBuilder addition = new StringBuilder();
            // RevProxyUtil supplies, for this url, the joiner placed before the first added
            // parameter; the rest are joined with "&".
            addition.append(url).append(RevProxyUtil.getHttpParamCollectFlag(url));
            // URL-encoding is needed because Base64 output can contain "+", "/" and "=".
            addition.append("kdedcba").append("=").append(URLEncoder.encode(encodeValue, "UTF-8"));
            // The CSRF token of the global session and the account id are appended without
            // URL-encoding.
            String csrfTokenValue = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
            addition.append(String.format("&kd_cs_ticket=%s", csrfTokenValue));
            addition.append(String.format("&kdcdc=%s", rc.getAccountId()));
            return addition.toString();
        } catch (UnsupportedEncodingException e) {
            // Falls back to the unsigned url. UTF-8 is a charset every Java runtime must support,
            // so this branch is not reached in practice.
            return url;
        }
    }

    /**
     * 根据文件id列表查询文件列表
     */
    public static List<FileInfo> queryFileList(List<Long> fileIdList) {
        // 存放返回结果
        List<FileInfo> fileInfos = null;

        // qFilter
        QFilter qFilter = new QFilter("id", "in", fileIdList);
        QFilter[] qFilters = new QFilter[]{qFilter};
        // 查询字段
        String selectFields = "id,name,number,filesize,filetype,purpose";

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(KEY_ENTITY, selectFields, qFilters);
        // Null, not an empty list, is returned when the query yields no collection, so callers
        // must handle both null and empty.
        if (dynamicObjects == null) {
            return fileInfos;
        }

        fileInfos = new ArrayList<>();

        // Builds one FileInfo per stored row, in query order. Ids with no record are left out.
        for (DynamicObject dynamicObject : dynamicObjects) {
            FileInfo fileInfo = new FileInfo();

            String name = dynamicObject.getString("name");
            String number = dynamicObject.getString("number");
            Long fileSize = dynamicObject.getLong("filesize");
            String fileType = dynamicObject.getString("filetype");
            Long fileId = dynamicObject.getLong("id");

            // 查询附件
            List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments(KEY_ENTITY, fileId, KEY_ATTACHMENTPANELAP, false);
            // 预览链接
            String previewUrl = null;
            // 附件链接
            String url = null;
            //处理attachment文件附件较多,取第一张
            if (list.size() > 0) {
                // 属性值
                url = (String) list.get(0).get("url");
                // Only the first attachment is used, and its download link is signed with the
                // current session.
                url = encryptHttpUrlSession(url, 7200);
                // Only JPEG, PNG, PDF, plain text and xlsx files get a preview link; other types
                // fall back to the download link below.
                if ("image/jpeg".equals(fileType) || "image/png".equals(fileType)
                        || "application/pdf".equals(fileType)
                        || "text/plain".equals(fileType)
                        || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(fileType)) {
                    previewUrl = (String) list.get(0).get("previewurl");
                    if (previewUrl != null) {
                        previewUrl = encryptHttpUrlSession(previewUrl, 7200);
                    }
                }
            }
            fileInfo.setId(fileId);
            fileInfo.setName(name);
            fileInfo.setFileType(fileType);
            // The preview falls back to url, which is itself null when the record has no
            // attachment.
            fileInfo.setPreviewUrl(previewUrl == null ? url : previewUrl);
            fileInfo.setFileUrl(url);
            fileInfo.setFileSize(fileSize);
            fileInfo.setNumber(number);

            // 添加到响应结果中
            fileInfos.add(fileInfo);
        }
        return fileInfos;
    }

    /**
     * 根据文件id查询文件地址url
     */
    public static FileInfo queryFileUrl(Long fileId) {

        // 存放返回结果
        FileInfo fileInfo = null;
        // 文件对象
        DynamicObject dynamicObject = null;

        // qFilter
        QFilter qFilter = new QFilter("id", "=", fileId);
        QFilter[] qFilters = new QFilter[]{qFilter};
        // 查询字段
        String selectFields = "id,name,number,filesize,filetype,purpose";

        // Same per-record logic as queryFileList, but for one id; the result is null when no
        // record matches.
        dynamicObject = QueryServiceHelper.queryOne(KEY_ENTITY, selectFields, qFilters);

        if (dynamicObject == null) {
            return fileInfo;
        }

        fileInfo = new FileInfo();

        String name = dynamicObject.getString("name");
        String number = dynamicObject.getString("number");
        Long fileSize = dynamicObject.getLong("filesize");
        String fileType = dynamicObject.getString("filetype");

        // 查询附件
        List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments(KEY_ENTITY, fileId, KEY_ATTACHMENTPANELAP, false);
        // 预览链接
        String previewUrl = null;
        // 附件链接
        String url = null;
        //处理attachment文件附件较多,取第一张
        if (list.size() > 0) {
            // 属性值
            url = (String) list.get(0).get("url");
            url = encryptHttpUrlSession(url, 7200);
            if ("image/jpeg".equals(fileType) || "image/png".equals(fileType)
                    || "application/pdf".equals(fileType)
                    || "text/plain".equals(fileType)
                    || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(fileType)) {
                previewUrl = (String) list.get(0).get("previewurl");
                if (previewUrl != null) {
                    previewUrl = encryptHttpUrlSession(previewUrl, 7200);
                }
            }
        }

        // The id is taken from the argument, not the query row.
        fileInfo.setId(fileId);
        fileInfo.setName(name);
        fileInfo.setFileType(fileType);
        fileInfo.setPreviewUrl(previewUrl == null ? url : previewUrl);
        fileInfo.setFileUrl(url);
        fileInfo.setFileSize(fileSize);
        fileInfo.setNumber(number);

        return fileInfo;
    }


    /**
     * BOS上传文件作为实体附件
     */
    private static boolean upload(DynamicObject attachmentDo, InputStream inputStream, Long size, String fileName, String desc) {
        RequestContext rc = RequestContext.get();
        boolean uploadSuccess = false;
        try {
            // 构建上传路径
            String today = DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd");
            String uploadPath = String.format("%s/%s/%s/%s/%s", rc.getTenantId(), rc.getAccountId(), today,
                    attachmentDo.getPkValue(), fileName);
            kd.bos.fileservice.FileService fs = FileServiceFactory.getAttachmentFileService();
            FileItem fi = new FileItem(fileName, uploadPath, inputStream);
            // The content must be written first, because the attachment registered below points at
            // uploadPath.
            fs.upload(fi);

            // The size is whatever the caller passed; it is not measured from the stream.
            Map uploadFileMap = new HashMap();
            uploadFileMap.put("entityNum", attachmentDo.getDynamicObjectType().getName());
            uploadFileMap.put("billPkId", attachmentDo.get("id"));
            uploadFileMap.put("lastModified", KDDateUtils.now().getTime());
            uploadFileMap.put("name", fileName);
            uploadFileMap.put("url", uploadPath);
            uploadFileMap.put("size", size);
            uploadFileMap.put("description", desc);
            uploadFileMap.put("status", "success");
            List<Map<String, Object>> attachments = new ArrayList<>();
            attachments.add(uploadFileMap);
            // Registers the uploaded file on this record's attachment panel, which is what the
            // query methods read back.
            AttachmentServiceHelper.upload(attachmentDo.getDynamicObjectType().getName(), attachmentDo.getPkValue(), KEY_ATTACHMENTPANELAP, attachments);
            uploadSuccess = true;
        } catch (Exception e) {
            // Any exception from either step gives false. If only the registration fails, the
            // stored file remains.
            uploadSuccess = false;
            logger.error("error:" + e.getMessage(), e);
        }

        return uploadSuccess;
    }

    /**
     * 根据文件id获取附件的attPkId
     */
    public static List<Long> queryAttPkIdList(List<String> fileIdList) {
        // 存放结果
        List<Long> attPkIdList = new ArrayList<>();

        // 查询所有附件
        if (CollectionUtils.isNotEmpty(fileIdList)) {
            for (String fileId : fileIdList) {
                List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments(GaiFormIdEnum.GAI_FILE.getId(),
                        fileId, KEY_ATTACHMENTPANELAP, false);
                if (CollectionUtils.isEmpty(list)) {
                    continue;
                }
                // 获取单条数据
                Map<String, Object> attrMap = list.get(0);
                // 获取主键id
                long attPkId = (Long) attrMap.get("attPkId");
                attPkIdList.add(attPkId);
            }
        }
        return attPkIdList;
    }

    /**
     * 提取出获取附件文件的逻辑
     */
    public static List<Attachment> queryAttachmentList(List<String> fileIdList) {
        // 存放结果
        List<Attachment> attachmentList = new ArrayList<>();

        // 查询所有附件
        if (CollectionUtils.isNotEmpty(fileIdList)) {
            // Each id with an attachment yields one Attachment built from its first entry; ids
            // without one are skipped.
            for (String fileId : fileIdList) {
                List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments(GaiFormIdEnum.GAI_FILE.getId(),
                        fileId, KEY_ATTACHMENTPANELAP, false);

                if (CollectionUtils.isNotEmpty(list)) {
                    // 获取数据
                    Map<String, Object> attrMap = list.get(0);
                    // 获取文件链接并加密
                    String fileUrl = (String) list.get(0).get("url");
                    fileUrl = encryptHttpUrlSession(fileUrl, 7200);
                    Attachment attachment = new Attachment();

                    // 获取主键id
                    Object attPkId = attrMap.get("attPkId");
                    // String.valueOf turns a missing attPkId into the text "null".
                    attachment.setAttPk(String.valueOf(attPkId));
                    attachment.setFileName((String) attrMap.get("name"));
                    attachment.setFileType((String) attrMap.get("type"));
                    attachment.setFileSize((Long) attrMap.get("size"));
                    attachment.setFileUrl(fileUrl);

                    // 获取路径
                    AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(attPkId);
                    attachment.setFilePath(attachmentDto.getResourcePath());
                    attachmentList.add(attachment);
                }
            }
        }
        return attachmentList;
    }

    /**
     * 将字符串内容上传至临时文件服务器，返回附件相关信息
     */
    public static Map<String, Object> uploadStringToCacheFile(String fileName, String content) {

        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        int size = 0;
        Map<String, Object> attaMap = new HashMap<>();
        try {
            // The text is encoded as UTF-8, so size is a byte count: "héllo" is 6, not 5.
            InputStream in = IOUtils.toInputStream(content, StandardCharsets.UTF_8);
            size = in.available();
            // The cache returns a relative url; 7200 is passed as its lifetime argument.
            String url = cache.saveAsUrl(fileName, in, 7200);
            String prefix = RequestContext.get().getClientFullContextPath();
            // Adds a slash when the context path lacks one, so "ctx" and "tmp/x" give "ctx/tmp/x".
            if (!prefix.endsWith("/")) {
                prefix = prefix + "/";
            }
            url = prefix + url;
            logger.info("文件 " + fileName + " 已上传至临时文件服务器, 其临时存储路径: " + url);
            attaMap.put("name", fileName);
            attaMap.put("size", size);
            String fileType = "";
            // The type is the text after the last dot: "a.final.txt" gives "txt". A name with no
            // dot, such as "readme", leaves the type empty and logs an error.
            String[] fileNames = fileName.trim().split("\\.");
            if (fileNames.length < 2) {
                logger.error("获取文件类型失败");
            } else {
                fileType = fileNames[fileNames.length - 1];
            }
            attaMap.put("type", fileType);
            // The uid joins the current millis with a random number from 0 to 999.
            attaMap.put("uid", "rc-upload-" + new Date().getTime() + "-" + RandomUtils.nextInt(0, 1000));
            // 附件链接
            attaMap.put("url", url);
            attaMap.put("status", "success");
            // The entity number recorded is the process form id, not gai_file.
            attaMap.put("entityNum", GaiFormIdEnum.GAI_PROCESS.getId());
            attaMap.put("client", "web");
            long time = new Date().getTime();
            attaMap.put("createdate", time);
            attaMap.put("lastModified", time);
        } catch (FileNotFoundException e) {
            // On failure nothing is thrown; the map is returned with whatever keys were set before
            // the error.
            logger.error("文件不存在:{},", e.getMessage(), e);
        } catch (IOException e) {
            logger.error("上传文件异常:{},", e.getMessage(), e);
        }
        return attaMap;
    }

}
