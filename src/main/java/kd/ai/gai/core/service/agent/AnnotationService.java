/*
 * Pulls the custom bracket tags such as [gaiimg]…[/gaiimg] out of chat message text and turns them
 * into annotation objects for display, or strips or rewrites them. parseMessageAnnotations scans
 * the text once: link, iframe, form and reference tags become annotations at once, while file,
 * image and repository-document ids are only collected. Those ids are then looked up through
 * FileService, RepoService and ChunkService after the scan. Other public helpers remove tags, read
 * the message config, list the raw tags, add the chat session id to iframe URLs, open a list view
 * for a form annotation and collect attached file ids. Every method is static and shares only the
 * logger.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.dto.agent.GaiMsgConfig;
import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.FileAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.FormAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.IframeAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.ImgAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.ImgUrlAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.RepoDocAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.UrlAnnotation;
import kd.ai.gai.core.domain.vo.ChunkData;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.AttType;
import kd.ai.gai.core.enuz.agent.GaiTagEnum;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.util.EntityUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * 注解解析服务
 *
 */
public class AnnotationService {

    /**
     * Shared by the parsing methods and showFormByAnnotation for info and error output.
     */
    private static final Log log = LogFactory.getLog(AnnotationService.class);

    /**
     * 清除消息的标签, 即[*]和[/*]及内部的自定义内容
     *
     * @param contentTag 消息内容
     * @return 清除特殊标签后的消息内容
     */
    public static String clearTags(String contentTag) {
        // Null and empty input are returned unchanged.
        if (StringUtils.isNotEmpty(contentTag)) {
            // Matches any word-named opening tag up to the nearest closing tag. The closing tag's
            // name does not have to match the opening one. Because "." stops at line breaks, a tag
            // pair split across lines is kept. Example: "a[gaiimg]5[/gaiimg]b" becomes "ab".
            String regex = "\\[\\w+].*?\\[/\\w+]";
            return contentTag.replaceAll(regex, "");
        }
        return contentTag;
    }

    /**
     * 消息配置解析
     *
     * @param contentTag 消息内容
     * @return 消息上的配置信息
     */
    public static GaiMsgConfig parseGaiMsgConfig(String contentTag) {
        // Returns null when the text is empty, has no config tag, or the tag body is not valid
        // JSON after unescaping.
        if (StringUtils.isNotEmpty(contentTag)) {
            String patternString = "\\[gaimsgconfig\\](.*?)\\[/gaimsgconfig\\]";
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(contentTag);
            // Only the first config tag is used; any later ones are ignored.
            if (matcher.find()) {
                String str = matcher.group(1);
                // Unescaping is applied twice so that JSON escaped in two layers is restored. For
                // example, \\\" becomes \" and then ".
                str = StringEscapeUtils.unescapeJson(str);
                str = StringEscapeUtils.unescapeJson(str);
                if (StringUtils.isNotEmpty(str) && StrUtils.isValidJson(str)) {
                    // Fields are bound onto GaiMsgConfig by fastjson.
                    return JSONObject.parseObject(str, GaiMsgConfig.class);
                }
            }
        }
        return null;
    }

    /**
     * 匹配出标签以及分别的内容
     *
     * @param contentTag 新消息
     * @return 标签及其内容列表
     */
    public static List<String> parseTagAndContentList(String contentTag) {
        List<String> gaitagAndContentList = new ArrayList<>();

        // Empty or null input yields an empty list, never null.
        if (StringUtils.isNotEmpty(contentTag)) {

            // 使用一个正则表达式匹配标签及其内容
            String regex =
                "\\[(gaimsgconfig|gaitag|gaiimg|gaiimgurl|gaifile|gaiurl|gaiiframe|gairepodoc|gaiform)](.*?)\\[/\\1]";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(contentTag);
            while (matcher.find()) {
                String tag = matcher.group(1);
                String tagContent = matcher.group(2);
                // Each match is rebuilt as "[tag]content[/tag]", which gives the same text that
                // matched. Tags are listed in the order they appear, and repeats are kept.
                gaitagAndContentList.add(String.format("[%s]%s[/%s]", tag, tagContent, tag));
            }
        }
        return gaitagAndContentList;
    }

    /**
     * iframe标签的url内容拼接chatSessionId
     *
     * @param contentTag    消息内容
     * @param chatSessionId 聊天会话id
     * @return url的内容拼接chatSessionId后的消息内容
     */
    public static String parseTagAndAppendChatSessionId(String contentTag, String chatSessionId, Long sessionId) {
        // Returns the input unchanged when it is empty or has no gaiiframe tag.
        if (StringUtils.isNotEmpty(contentTag)) {
            // 使用一个正则表达式匹配 gaiiframe 标签及其内容
            String regex = "\\[(gaiiframe)](.*?)\\[/\\1]";
            Pattern pattern = Pattern.compile(regex);
            // The matcher keeps scanning the original text, so reassigning contentTag inside the
            // loop does not shift later match positions.
            Matcher matcher = pattern.matcher(contentTag);
            while (matcher.find()) {
                String tag = matcher.group(1);
                String tagContent = matcher.group(2);
                String newTagContent = tagContent;
                // 判断 tagContent 是否已经包含了 "gaiChatSessionId"
                if (!StringUtils.contains(newTagContent, "gaiChatSessionId")) {
                    // 如果 newTagContent 存在 "?", 则直接拼接，否则先加 "?" 再拼接
                    if (StringUtils.contains(newTagContent, "?")) {
                        // Example: a body "/page?x=1" with session "s1" becomes
                        // "/page?x=1&gaiChatSessionId=s1", while "/page" becomes
                        // "/page?gaiChatSessionId=s1".
                        newTagContent = String.format("%s&%s=%s", newTagContent, "gaiChatSessionId", chatSessionId);
                    } else {
                        newTagContent = String.format("%s?%s=%s", newTagContent, "gaiChatSessionId", chatSessionId);
                    }
                    // StringUtils.replace swaps every occurrence of the whole tag. Identical
                    // iframe tags are therefore all rewritten on the first match. When the loop
                    // reaches them again, the match still comes from the original text, so their
                    // content lacks the id and the replace runs again on text where they have
                    // already been rewritten.
                    contentTag = StringUtils.replace(contentTag,
                        String.format("[%s]%s[/%s]", tag, tagContent, tag),
                        String.format("[%s]%s[/%s]", tag, newTagContent, tag));
                }
            }
        }
        return contentTag;
    }

    /**
     * 解析消息标签内容, 如引用的图片, 文件, url等
     *
     * @param contentTag 消息内容
     * @return 多媒体资源列表
     */
    public static List<BaseAnnotation> parseMessageAnnotations(String contentTag) {
        // The raw message is logged in full at info level on each call.
        log.info("对话annotation: {}", contentTag);

        // Output order: link, iframe, form and reference annotations come first in text order,
        // then files, images and repository documents.
        List<BaseAnnotation> annotations = new ArrayList<>();

        if (StringUtils.isNotEmpty(contentTag)) {

            // 使用一个正则表达式匹配标签及其内容
            String regex =
                    "\\[(gaimsgconfig|gaitag|gaiimg|gaiimgurl|gaifile|gaiurl|gaiiframe|gairepodoc|gaiform|gaireferenceurl)](.*?)\\[/\\1]";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(contentTag);

            // Ids are gathered during the scan so that each kind is fetched with one batched
            // lookup after the loop.
            List<Long> gaiimgFileIdList = new ArrayList<>();
            List<Long> gaifileIdList = new ArrayList<>();
            List<Long> gairepodocFileIdList = new ArrayList<>();
            List<Long> gairepodocChunkIdList = new ArrayList<>();
            Map<Long, Integer[]> gairepoChunkInfo = new LinkedHashMap<>();
            // These hold the session and task of the last repodoc tag that carries chunk details,
            // and they are passed to the repository lookups.
            String chatSessionId = "";
            String taskId = "";

            while (matcher.find()) {
                String tag = matcher.group(1);
                String tagContent = matcher.group(2);

                // Each tag name captured by the regex is turned into its GaiTagEnum constant.
                GaiTagEnum gaiTagEnum = GaiTagEnum.valueOf(tag);
                switch (gaiTagEnum) {
                    case gaiimg:
                        // Image and file tag bodies must be plain numeric ids. Any other text
                        // throws NumberFormatException, which ends the whole parse.
                        gaiimgFileIdList.add(Long.parseLong(tagContent));
                        break;
                    case gaiimgurl:
                        parseImgUrl(annotations, tagContent);
                        break;
                    case gaifile:
                        gaifileIdList.add(Long.parseLong(tagContent));
                        break;
                    case gaiurl:
                        parseUrl(annotations, tagContent);
                        break;
                    case gaiiframe:
                        parseIframe(annotations, tagContent);
                        break;
                    case gairepodoc:
                        // 格式: 文件id##分块id##分块序号##页码##聊天会话id##任务id
                        String[] repodocInfos = tagContent.split("##");
                        gairepodocFileIdList.add(Long.parseLong(repodocInfos[0]));
                        // A bare file id adds only the file. Once a second part is present, all
                        // six parts are read, and fewer parts throw
                        // ArrayIndexOutOfBoundsException.
                        if (repodocInfos.length > 1) {
                            gairepodocChunkIdList.add(Long.parseLong(repodocInfos[1]));
                            // Keyed by chunk id, so a repeated chunk keeps only its last order and
                            // page.
                            gairepoChunkInfo.put(Long.parseLong(repodocInfos[1]),
                                    new Integer[]{Integer.parseInt(repodocInfos[2]), Integer.parseInt(repodocInfos[3])});
                            chatSessionId = repodocInfos[4];
                            taskId = repodocInfos[5];
                        }
                        break;
                    case gaiform:
                        parseForm(annotations, tagContent);
                        break;
                    case gaireferenceurl:
                        parseReferenceUrl(annotations, tagContent);
                        // Nothing follows the switch in the loop body, so continue here has the
                        // same effect as break.
                        continue;
                    // gaimsgconfig and gaitag tags reach this empty branch and add no annotation.
                    default:
                }
            }

            // 将收集的 id 信息解析
            parseFile(annotations, gaifileIdList);
            parseImg(annotations, gaiimgFileIdList);
            parseRepoDoc(annotations, gairepodocFileIdList, gairepodocChunkIdList, gairepoChunkInfo, chatSessionId,
                    taskId);
        }

        return annotations;
    }

    private static void parseReferenceUrl(List<BaseAnnotation> annotations, String tagContent) {

        // 解析出url链接
        String urlRegex = "(?:<urlname>(.*?)</urlname>)?<urlhref>(.*?)</urlhref>?<urlorder>(.*?)</urlorder>";
        Pattern urlPattern = Pattern.compile(urlRegex);
        Matcher urlMatcher = urlPattern.matcher(tagContent);

        // 匹配
        if (urlMatcher.find()) {
            String urlName = urlMatcher.group(1);
            String urlHref = urlMatcher.group(2);
            String order = urlMatcher.group(3);

            RepoDocAnnotation repoDocAnnotation = new RepoDocAnnotation();
            repoDocAnnotation.setGaitag(GaiTagEnum.gaireferenceurl.name());
            repoDocAnnotation.setName(urlName);
            // The order text must be an integer, or Integer.valueOf throws NumberFormatException.
            repoDocAnnotation.setOrder(Integer.valueOf(order));
            repoDocAnnotation.setType(AttType.document.name());
            repoDocAnnotation.setContent(urlHref);
            // The link is the content itself and is marked not to be previewed by Cosmic.
            repoDocAnnotation.setPreviewByCosmic(false);
            annotations.add(repoDocAnnotation);
        }
    }

    private static void parseRepoDoc(List<BaseAnnotation> annotations, List<Long> fileIdList, List<Long> chunkIdList,
                                     Map<Long, Integer[]> chunkInfoMap, String chatSessionId, String taskId) {
        // The file and chunk lookups both pass the same session, task and cache label.
        List<RepoFileVO> repoFileVOList = RepoService.getFilesWithTaskCache(fileIdList, chatSessionId, taskId,
                "needcachedKnowledge");
        // Keyed by file id, so a file id that appears twice yields one annotation, and insertion
        // order follows the first occurrence.
        Map<Long, RepoDocAnnotation> tmpFileMap = new LinkedHashMap<>();
        // When the lookup returns nothing, no repository annotations are added and chunks are not
        // fetched.
        if (CollectionUtils.isNotEmpty(repoFileVOList)) {
            Map<Long, RepoFileVO> repoFileVOMap =
                    repoFileVOList.stream().collect(Collectors.toMap(RepoFileVO::getFileId, fileVO -> fileVO));
            for (Long fileId : fileIdList) {
                RepoFileVO repoFileVO = repoFileVOMap.get(fileId);
                log.info("查询到文件({}):{}.", fileId, JSON.toJSON(repoFileVO));
                if (repoFileVO == null) {
                    continue;
                }
                ContextData.Item item;
                // Order is 1-based and comes from the id's first position in the tag order.
                // Example: ids [7, 9, 7] give 7 the order 1 and 9 the order 2.
                int order = fileIdList.indexOf(fileId) + 1;

                // The source value picks the attachment type. doc, bill and code keep name and
                // path, and any other source uses title and URL.
                if ("doc".equals(repoFileVO.getSource())) {
                    String fileName = repoFileVO.getName();
                    String previewPath = repoFileVO.getPath();
                    item = new ContextData.Item(AttType.document, fileName, previewPath, order);
                } else if ("bill".equals(repoFileVO.getSource())) {
                    String fileName = repoFileVO.getName();
                    String previewPath = repoFileVO.getPath();
                    item = new ContextData.Item(AttType.bill, fileName, previewPath, order);
                } else if ("code".equals(repoFileVO.getSource())) {
                    String fileName = repoFileVO.getName();
                    String previewPath = repoFileVO.getPath();
                    item = new ContextData.Item(AttType.code, fileName, previewPath, order);
                } else {
                    String url = repoFileVO.getUrl();
                    // 如果url以占位符开头, 替换为当前域名上下文地址
                    boolean isNextCloud = url.startsWith("{domainContextUrl}");
                    if (isNextCloud) {
                        String domainContextUrl = UrlService.getDomainContextUrl();
                        url = url.replaceFirst("\\{domainContextUrl\\}", domainContextUrl);
                    }
                    item = new ContextData.Item(AttType.knowledge, repoFileVO.getTitle(), url, order);
                    // Knowledge items are opened by their URL instead of the Cosmic previewer.
                    item.setPreviewByCosmic(false);
                }

                if (item != null) {
                    RepoDocAnnotation repoDocAnnotation = new RepoDocAnnotation();
                    repoDocAnnotation.setGaitag(GaiTagEnum.gairepodoc.name());
                    repoDocAnnotation.setName(item.getName());
                    repoDocAnnotation.setOrder(item.getOrder());
                    repoDocAnnotation.setType(item.getType().name());
                    repoDocAnnotation.setContent(item.getContent());
                    // The annotation id is the requested file id as a string.
                    repoDocAnnotation.setId(String.valueOf(fileId));
                    repoDocAnnotation.setPreviewByCosmic(item.isPreviewByCosmic());
                    tmpFileMap.put(repoFileVO.getFileId(), repoDocAnnotation);
                }
            }

            if (CollectionUtils.isNotEmpty(chunkIdList)) {
                List<Chunk> chunks =
                        ChunkService.getByListWithTaskCache(chunkIdList, chatSessionId, taskId, "needcachedKnowledge");
                // Chunks whose file produced no annotation are skipped. The rest are added to that
                // file's superscript list in the order the chunk service returns them.
                for (Chunk chunk : chunks) {
                    Long chunkFileId = chunk.getFileId();
                    RepoDocAnnotation repoDocAnnotation = tmpFileMap.get(chunkFileId);
                    if (repoDocAnnotation != null) {
                        // Order and page come from the repodoc tag that named this chunk.
                        Integer[] chunkInfo = chunkInfoMap.get(chunk.getId());
                        Integer chunkOrder = chunkInfo[0];
                        Integer page = chunkInfo[1];
                        ChunkData chunkData = new ChunkData(chunkOrder, chunk.getChunk(), page);
                        repoDocAnnotation.getSuperscript().add(chunkData);
                    }
                }
            }

            // Repository annotations are added only after every chunk has been attached.
            annotations.addAll(tmpFileMap.values());
        }
    }

    private static void parseIframe(List<BaseAnnotation> annotations, String tagContent) {
        IframeAnnotation iFrameAnnotation = new IframeAnnotation();
        iFrameAnnotation.setGaitag(GaiTagEnum.gaiiframe.name());
        // The tag body is used as the URL as it stands, with no checking or session id added.
        iFrameAnnotation.setUrl(tagContent);
        annotations.add(iFrameAnnotation);
    }

    private static void parseImgUrl(List<BaseAnnotation> annotations, String tagContent) {
        ImgUrlAnnotation imgUrlAnnotation = new ImgUrlAnnotation();
        imgUrlAnnotation.setGaitag(GaiTagEnum.gaiimgurl.name());
        // The body is stored as the image URL without any change.
        imgUrlAnnotation.setUrl(tagContent);
        annotations.add(imgUrlAnnotation);
    }

    private static void parseUrl(List<BaseAnnotation> annotations, String tagContent) {
        // 解析出url链接
        String urlRegex = "(?:<urlname>(.*?)</urlname>)?<urlhref>(.*?)</urlhref>";
        Pattern urlPattern = Pattern.compile(urlRegex);
        Matcher urlMatcher = urlPattern.matcher(tagContent);

        // 匹配
        if (urlMatcher.find()) {
            String urlname = urlMatcher.group(1);
            String urlhref = urlMatcher.group(2);

            UrlAnnotation urlAnnotation = new UrlAnnotation();
            urlAnnotation.setGaitag(GaiTagEnum.gaiurl.name());
            urlAnnotation.setUrlname(urlname);
            urlAnnotation.setUrlhref(urlhref);
            annotations.add(urlAnnotation);
        }
    }

    private static void parseForm(List<BaseAnnotation> annotations, String tagContent) {
        // 解析出表单信息
        String urlRegex =
                "<formid>(.*?)</formid>" + ".*?" + "<formname>(.*?)</formname>" + ".*?" + "<billformid>(.*?)</billformid>" + ".*?"
                        + "<filters>(.*?)</filters>";
        Pattern urlPattern = Pattern.compile(urlRegex);
        Matcher urlMatcher = urlPattern.matcher(tagContent);

        // 匹配
        if (urlMatcher.find()) {
            String formId = urlMatcher.group(1);
            String formName = urlMatcher.group(2);
            String billFormId = urlMatcher.group(3);
            String filters = urlMatcher.group(4);

            FormAnnotation formAnnotation = new FormAnnotation();
            formAnnotation.setGaitag(GaiTagEnum.gaiform.name());
            formAnnotation.setFormId(formId);
            formAnnotation.setFormName(formName);
            formAnnotation.setBillFormId(billFormId);
            // Filters stay as raw text. showFormByAnnotation turns them into a query filter only
            // when the form is opened.
            formAnnotation.setFilters(filters);
            annotations.add(formAnnotation);
        }
    }

    /**
     * 解析出非图片文件信息.
     *
     * @param annotations 收集的所有annotaion
     * @param fileIdList  文件id列表
     */
    private static void parseFile(List<BaseAnnotation> annotations, List<Long> fileIdList) {
        // With no ids, FileService is not called at all.
        if (CollectionUtils.isNotEmpty(fileIdList)) {
            List<FileInfo> fileInfoLIst = FileService.queryFileList(fileIdList);
            if (CollectionUtils.isNotEmpty(fileInfoLIst)) {
                // One annotation is made per returned record, following the service's order rather
                // than the order of the tags.
                for (FileInfo fileInfo : fileInfoLIst) {
                    FileAnnotation fileAnnotation = new FileAnnotation();
                    fileAnnotation.setGaitag(GaiTagEnum.gaifile.name());
                    fileAnnotation.setFileType(fileInfo.getFileType());
                    fileAnnotation.setFileSize(fileInfo.getFileSize());
                    fileAnnotation.setFileUrl(fileInfo.getFileUrl());
                    fileAnnotation.setPreviewUrl(fileInfo.getPreviewUrl());
                    fileAnnotation.setName(fileInfo.getName());
                    fileAnnotation.setNumber(fileInfo.getNumber());
                    // StrUtils.longAsString turns the numeric id into the string id that
                    // annotations carry.
                    fileAnnotation.setId(StrUtils.longAsString(fileInfo.getId()));
                    annotations.add(fileAnnotation);
                }
            }
        }
    }

    /**
     * 解析出图片文件信息.
     *
     * @param annotations 收集的所有annotaion
     * @param fileIdList  图片id列表
     */
    private static void parseImg(List<BaseAnnotation> annotations, List<Long> fileIdList) {
        if (CollectionUtils.isNotEmpty(fileIdList)) {
            // Images are looked up through the same service as files and differ only in the
            // annotation class and gaitag.
            List<FileInfo> fileInfoLIst = FileService.queryFileList(fileIdList);
            if (CollectionUtils.isNotEmpty(fileInfoLIst)) {
                for (FileInfo fileInfo : fileInfoLIst) {
                    ImgAnnotation imgAnnotation = new ImgAnnotation();
                    imgAnnotation.setGaitag(GaiTagEnum.gaiimg.name());
                    imgAnnotation.setFileType(fileInfo.getFileType());
                    imgAnnotation.setFileSize(fileInfo.getFileSize());
                    imgAnnotation.setFileUrl(fileInfo.getFileUrl());
                    imgAnnotation.setPreviewUrl(fileInfo.getPreviewUrl());
                    imgAnnotation.setName(fileInfo.getName());
                    imgAnnotation.setNumber(fileInfo.getNumber());
                    imgAnnotation.setId(StrUtils.longAsString(fileInfo.getId()));
                    annotations.add(imgAnnotation);
                }
            }
        }
    }

    /**
     * Acts only when the form id is bos_list, ignoring case, and opens a 1200x700 modal lookup
     * list of the bill form. Any other form id does nothing.
     */
    public static void showFormByAnnotation(IFormView formView, FormAnnotation formAnnotation) {
        String formId = formAnnotation.getFormId();
        // 单据
        if (StringUtils.equalsIgnoreCase(formId, "bos_list")) {
            // 显示界面
            ListShowParameter lsp = new ListShowParameter();
            // 设置模型
            lsp.setBillFormId(formAnnotation.getBillFormId());
            // 单据id
            lsp.setFormId(formAnnotation.getFormId());
            // 弹出单据本身列表
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("700px");
            inlineStyleCss.setWidth("1200px");
            lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);

            // 是否为查找界面
            lsp.setLookUp(true);

            // 设置条件
            ListFilterParameter lfp = new ListFilterParameter();

            QFilter qFilter = null;
            try {
                // The filter is built before the view is shown, so a failed conversion opens
                // nothing. The error is logged and raised again as KDBizException with the
                // message.
                qFilter = EntityUtils.transFilterJson2QFilter(formAnnotation.getBillFormId(), formAnnotation.getFilters());
            } catch (Exception e) {
                log.error("过滤条件转换异常:" + e.getMessage(), e);
                throw new KDBizException("过滤条件转换异常：" + e.getMessage());
            }
            lfp.setFilter(qFilter);
            lsp.setListFilterParameter(lfp);

            formView.showForm(lsp);
        }
    }

    /**
     * Collects the bodies of gaifile and gaiimg tags as raw strings in text order. Repeats are
     * kept and no number parsing is done, and empty input gives an empty list.
     */
    public static List<String> parseCosmicFile(String userInput) {
        List<String> fileIdList = new ArrayList<>();

        if (StringUtils.isNotEmpty(userInput)) {
            // 使用一个正则表达式匹配 gaifile 和 gaiimg 标签及其内容
            String regex = "\\[(gaifile|gaiimg)](.*?)\\[/\\1]";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(userInput);

            while (matcher.find()) {
                String tagContent = matcher.group(2);
                fileIdList.add(tagContent);
            }
        }
        return fileIdList;
    }
}
