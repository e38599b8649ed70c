package kd.ai.gai.core.service;

import kd.bos.url.UrlService;

public class FilePreviewService {

    public static String getPreviewUrl(String filePath) {
        return UrlService.getAttachmentPreviewUrl(filePath);
    }

    public static String getDownloadUrl(String filePath) {
        String domainUrl = UrlService.getDomainContextUrl();
        // Without a configured domain context URL no absolute download link can be built, so this
        // fails fast.
        if (domainUrl == null) {
            throw new RuntimeException("domain.contextUrl is empty");
        }
        return domainUrl + "/attachment/download.do?path=" + filePath;
    }
}
