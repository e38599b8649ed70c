/*
 * Copies a preset agent avatar image into the image file service and returns its stored URL tagged
 * with the account id. getPictureByAgentName picks the image path from SystemAgentEnum, or the
 * common avatar when the name matches no entry. It prefixes that path with the domain context URL
 * and passes it to uploadPresetPicture2ImageServer, which reads the image over HTTP and stores it
 * under a tenant, account and date path.
 */
package kd.ai.gai.core.service.agent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.SystemAgentEnum;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * @Description 用于处理系统预置的Agent头像图片上传至图片服务器的处理类
 *
 */
public class PictureAvatarService {

    private static final Log log = LogFactory.getLog(PictureAvatarService.class);

    /**
     * 根据Agent的名字获取对应的图片信息
     */
    public static String getPictureByAgentName(final String agentName) {
        SystemAgentEnum systemAgentEnum = SystemAgentEnum.fromAgentName(agentName);
        String picture = "/kingdee/gai/images/pc/agent/avatar/common_agent.png";
        if(systemAgentEnum != null){
            picture = systemAgentEnum.getPicture();
        }
        String pictureUrl =  getDomainContextUrl() + picture;
        return uploadPresetPicture2ImageServer(pictureUrl);
    }

    public static String getDomainContextUrl() {
        String host = UrlService.getDomainContextUrl();
        if(StringUtils.endsWithIgnoreCase(host,"/")){
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * 上传系统预置的图标至图片服务器
     */
    public static String uploadPresetPicture2ImageServer(String pictureUrl) {
        String pic = null;
        try {
            String host = getDomainContextUrl();
            // A relative path such as "/kingdee/gai/..." is prefixed with the host; a URL that
            // already starts with "http" is kept as is.
            if(!StringUtils.startsWithIgnoreCase(pictureUrl,"http")){
                pictureUrl = String.format("%s%s", host, pictureUrl);
            }
            InputStream inputStream = new URL(pictureUrl).openStream();
            RequestContext rc = RequestContext.get();
            // The host is stripped off again after the stream is opened, so the remaining relative
            // path names the file and is appended to the storage path.
            pictureUrl = pictureUrl.replace(host, "");
            FileService imageFileService = FileServiceFactory.getImageFileService();
            String fileName = pictureUrl.substring(pictureUrl.lastIndexOf('/') + 1);
            String month = DateFormatUtils.format(KDDateUtils.now(), "yyyyMM");
            String day = DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd");
            // Produces "/<tenant>/<account>/<yyyyMM>/<yyyyMMdd>/gai/<agent form id>/images"
            // followed by the relative path, for example ending in
            // ".../images/kingdee/gai/images/pc/agent/avatar/common_agent.png".
            String path = String.format("/%s/%s/%s/%s/gai/%s/images%s", rc.getTenantId(), rc.getAccountId(), month, day, GaiFormIdEnum.GAI_AGENT.getId(),  pictureUrl);
            FileItem fileItem = new FileItem(fileName, path, inputStream);
            pictureUrl = imageFileService.upload(fileItem);
            // The returned stored path gets "?kdcdc=" plus the account id appended.
            pic = String.format("%s%s%s",pictureUrl, "?kdcdc=", rc.getAccountId());
        } catch (IOException e) {
            // On a read or upload IOException the error is logged and the method returns null.
            log.error("error:" + e.getMessage(), e);
        }
        return pic;
    }
}
