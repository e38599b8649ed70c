/*
 * Builds URLs for an attachment path: the preview URL comes from the platform, and the download
 * URL joins the domain context URL with the UTF-8 URL-encoded path, throwing when no context URL
 * exists.
 */
package kd.ai.gai.core.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.url.UrlService;

public class FilePreviewService {

    public static String getPreviewUrl(String filePath) {
        return UrlService.getAttachmentPreviewUrl(filePath);
    }

    public static String getDownloadUrl(String filePath) {
        String domainUrl = UrlService.getDomainContextUrl();
        if (domainUrl == null) {
            throw new RuntimeException("domain.contextUrl is empty");
        }
        try {
            return domainUrl + "/attachment/download.do?path=" + URLEncoder.encode(filePath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
