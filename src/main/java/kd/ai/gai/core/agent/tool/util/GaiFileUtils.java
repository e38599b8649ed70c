/*
 * Resolves a gai file id to a FileInfo through FileService, then either downloads the file's bytes
 * or reads the path query parameter from its URL. Both public methods log the id and the FileInfo
 * before doing anything else. URL-parsing and I/O failures become KDBizException with localized
 * messages, so callers never handle a checked exception. Apart from the logger, no state is kept
 * between calls.
 */
package kd.ai.gai.core.agent.tool.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.service.agent.FileService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

public class GaiFileUtils {
  private static final Log logger = LogFactory.getLog(GaiFileUtils.class);

  public static byte[] downloadFile(Long fileId) {
    // 通过gai文件id获取文件url，下载到临时文件后读取文件内容
    logger.info("gai file id:{}", fileId);
    FileInfo fileInfo = FileService.queryFileUrl(fileId);
    logger.info("gai fileInfo:{}", JSONObject.toJSONString(fileInfo));
    String url = fileInfo.getFileUrl();

    try {
      URL uri = new URL(url);
      String fileType = fileInfo.getFileType();
      String suffix = "";
      // A type with a slash, such as image/png, gives the suffix .png; an empty type or one
      // without a slash leaves the suffix empty, so the temp file has no extension.
      if (!StringUtils.isEmpty(fileType) && fileType.contains("/")) {
        suffix = "." + fileType.substring(fileType.lastIndexOf("/") + 1);
      }
      // The millisecond prefix only makes the name vary; createTempFile adds its own unique part,
      // so concurrent calls get distinct files.
      File tmpFile = File.createTempFile(String.format("tmp_%s", System.currentTimeMillis()), suffix);
      try {
        // The file is copied to disk and then read back whole into memory; the finally block
        // deletes the temp file whether the copy or the read succeeds or throws.
        FileUtils.copyURLToFile(uri, tmpFile);
        return FileUtils.readFileToByteArray(tmpFile);
      } finally {
        FileUtils.deleteQuietly(tmpFile);
      }
    } catch (MalformedURLException e) {
      throw new KDBizException(ResManager.loadKDString("通过gai文件id获取文件url出现异常。", "GaiFileUtils_1", "ai-gai-core", new Object[0]));
    } catch (IOException exp) {
      throw new KDBizException(ResManager.loadKDString("通过gai文件id下载文件出现异常。", "GaiFileUtils_2", "ai-gai-core", new Object[0]));
    }
  }

  public static String getGaiFilePath(Long fileId) {
    // 通过gai文件id获取文件url，并取出url中的path参数
    logger.info("gai file id:{}", fileId);
    FileInfo fileInfo = FileService.queryFileUrl(fileId);
    logger.info("gai fileInfo:{}", JSONObject.toJSONString(fileInfo));
    // Without this check, a missing file record would fail later on getFileUrl with no business
    // message.
    if (fileInfo == null) {
      throw new KDBizException(ResManager.loadKDString("无法找到gai文件id对应的文件url。", "GaiFileUtils_4", "ai-gai-core", new Object[0]));
    }

    String url = fileInfo.getFileUrl();
    String path = "";
    try {
      URIBuilder builder = new URIBuilder(url);
      List<NameValuePair> pairList = builder.getQueryParams();
      // For a URL ending in ?path=a/b.txt&x=1 this returns a/b.txt. Names match ignoring case and
      // the first match wins. A URL without a path parameter, or with no query at all, returns the
      // empty string rather than throwing.
      if (pairList != null && !pairList.isEmpty()) {
        for (NameValuePair pair : pairList) {
          String name = pair.getName();
          String value = pair.getValue();
          if (StringUtils.equalsIgnoreCase(name, "path")) {
            path = value;
            break;
          }
        }
      }
    } catch (URISyntaxException exp) {
      throw new KDBizException(ResManager.loadKDString("通过gai文件id获取文件url出现异常。", "GaiFileUtils_3", "ai-gai-core", new Object[0]));
    }
    logger.info("gai file id:{},path:{}", fileId, path);
    return path;
  }
}
