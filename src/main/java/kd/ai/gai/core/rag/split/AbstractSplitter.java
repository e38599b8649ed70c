/*
 * Shared static helpers for the splitters: cleaning raw text, judging whether a piece ends a
 * sentence, and finding where to cut text at punctuation. Subclasses implement the ISplit methods
 * and call these helpers in sequence: dataPreprocessWithRule or textDataPreprocess before cutting,
 * isComplete to flag each piece, findLowerLastSplitMaxlenIndex to cut oversized text, and
 * chunkTextPreprocess on each chunk's text. The only state is constants and precompiled patterns.
 */
package kd.ai.gai.core.rag.split;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import kd.ai.gai.core.enuz.repo.RepoChunkDataPreRule;
import kd.ai.gai.core.rag.RepoChunkOperateConfig;
import kd.bos.util.StringUtils;

public abstract class AbstractSplitter implements ISplit {

    /**
     * 分段符
     */
    public static final String PARAGREPH_SEPARATOR = "\n\n\n";
    /**
     * Characters that end a sentence for SentenceSplitter; the lower set below adds commas and
     * semicolons for finer cuts.
     */
    public static final String SPLIT_SENTENCE_CHARS = "。?？!！";
    public static final String SPLIT_LOWER_SENTENCE_CHARS = "。?？!！,，;；";

    /**
     * Matches text made only of ASCII punctuation, whitespace and the listed full-width marks;
     * uselessDataFilter drops such fragments.
     */
    public static final Pattern punctuationPattern = Pattern.compile("^[\\p{Punct}\\s，。！？；：]+$");
    /**
     * The last character class excludes . , ; : ! ? so trailing sentence punctuation after a URL
     * stays in the text.
     */
    public static final String urlRegex = "(https?://|ftp://|file://|www\\.)(www\\.)?[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]";
    /**
     * The domain may carry one to three dot suffixes of two to six letters each.
     */
    public static final String emailRegex = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z]{2,6}){1,3}";

    public static final Pattern urlPattern = Pattern.compile(urlRegex);
    public static final Pattern emailPattern = Pattern.compile(emailRegex);

    /**
     * 判断段落或者句子是否完整
     *
     * @param str
     * @return
     */
    public static boolean isComplete(String str) {
        // Only 。?？!！ count as an ending; a piece ending in a comma or semicolon is incomplete, and
        // empty input gives false.
        if (StringUtils.isNotEmpty(str)){
            return str.endsWith("。") ||str.endsWith("?") || str.endsWith("？") || str.endsWith("!") ||str.endsWith("！");
        }else {
            return false;
        }
    }

    /**
     * 段落简单切割，按PARAGREPH_SEPARATOR切割
     *
     * @param input
     * @return
     */
    public static String[] paragraphSimpleSplit(String input) {
        // String.split takes a regex, and trailing empty pieces are dropped; a run of four
        // newlines leaves one leading "\n" on the next piece.
        return input.split(PARAGREPH_SEPARATOR);
    }


    /**
     * 从左往右
     *
     * @param content
     * @return
     */
    public static int findLowerSplitfirstIndex(String content) {
        // Returns the position just after the first lower-split character, so "ab，cd" gives 3; 0
        // means none was found.
        int indexToSplitAt = 0;
        for (int i = 0; i < content.length(); i++) {
            if (SPLIT_LOWER_SENTENCE_CHARS.contains(content.charAt(i) + "")){
                indexToSplitAt = i + 1;
                break;
            }
        }
        return indexToSplitAt;
    }

    public static int findLastSymbolIndex(String content) {
        // 先查找大的标点符号 。？！ ?!
        int superIndex = getMax(content.lastIndexOf('。'), content.lastIndexOf('?'),content.lastIndexOf('？'), content.lastIndexOf('!'), content.lastIndexOf('！'));
        if (superIndex >= 0){
            return superIndex;
        }
        // 再查找小的标点符号 分号 ;；
        int secendIndex = getMax(content.lastIndexOf(';'), content.lastIndexOf('；'));
        if (secendIndex >= 0){
            return secendIndex;
        }
        // 最后查找逗号 , 和 ，
        int lowerIndex = getMax(content.lastIndexOf(','), content.lastIndexOf('，'));
        return lowerIndex;
    }

    /**
     * Needs at least one argument; when every input is -1 the result is -1, which callers read as
     * "not found".
     */
    public static int getMax(int ...ints){
        int bigger = ints[0];
        for (int i = 1; i < ints.length; i++) {
            bigger = Math.max(bigger, ints[i]);
        }
        return bigger;
    }

    /**
     * Searches only the first maxSplitLen characters and returns the index after the chosen mark,
     * so the mark stays with the left part. Example: "你好。世界，再见" with maxSplitLen 5 searches
     * "你好。世界", finds 。 at 2 and returns 3; -1 means no mark in the window.
     */
    public static int findLowerLastSplitMaxlenIndex(String content,int maxSplitLen) {
        String findSourceContent = content;
        if (content.length() > maxSplitLen) {
            findSourceContent = content.substring(0, maxSplitLen);
        }
        int indexToSplitAt = findLastSymbolIndex(findSourceContent);
        if (indexToSplitAt >= 0) {
            indexToSplitAt = indexToSplitAt + 1;
        }
        return indexToSplitAt;
    }

    /**
     * 清洗数据
     *
     * @param input
     * @return
     */
    public static String textDataPreprocess(String input) {
        // 合并空格
        String result = input.trim().replaceAll(" +", " ")
                // 合并换行符
                .replaceAll("(\\r?\\n(\\s*\\r?\\n)+)", "\n")
                // 转换换行符
                .replaceAll("\\r\\n?", "\n")
                // 合并制表符
                .replaceAll("\\t+", "\t")
                // 合并换行符
                .replaceAll("\\r+", "\n")
                .replaceAll("\\n+", "\n");
        return result;
    }

    public static String replaceLineBreak(String input){
        // Each CR becomes LF without merging, so "a\r\nb" turns into "a\n\nb".
        return input.trim().replaceAll("\\r", "\n");
    }

    /**
     * 清洗URL和邮件
     *
     * @param input
     * @return
     */
    public static String urlPreprocess(String input) {
        // 去除邮箱
        input = emailPattern.matcher(input.trim()).replaceAll("");
        // 去除URL
        input = urlPattern.matcher(input.trim()).replaceAll("");
        return input;
    }

    /**
     * Removes the element in place when it is blank, only newlines, only tabs or only punctuation;
     * after a true result the next element has shifted into index, so a caller walking by index
     * must not advance.
     */
    public static boolean uselessDataFilter(LinkedList<String> list, int index){
        String str = list.get(index);
        if (str.isEmpty() || str.trim().isEmpty() || str.matches("^[\\n\\r]+$") || str.matches("^[\\t]+$") || punctuationPattern.matcher(str).matches()){
            list.remove(index);
            return true;
        }
        return false;
    }

    public static boolean uselessDataFilter(String str){
        return str.isEmpty() || str.trim().isEmpty() || str.matches("^[\\n\\r]+$") || str.matches("^[\\t]+$") || punctuationPattern.matcher(str).matches();

    }
    /**
     * REPLACE_CONTINUOUS chooses full whitespace cleaning, otherwise only CR is turned into LF;
     * DELETEURL then removes emails and URLs from the result. The rule list from the config must
     * be non-null.
     */
    public static String dataPreprocessWithRule(String content, RepoChunkOperateConfig repoChunkOperateConfig){
        List<String> preDataRule = repoChunkOperateConfig.getPreDataRule();
        if (preDataRule.contains(RepoChunkDataPreRule.REPLACE_CONTINUOUS.getVal())){
            content = textDataPreprocess(content);
        }else {
            content = replaceLineBreak(content);
        }
        if (preDataRule.contains(RepoChunkDataPreRule.DELETEURL.getVal())){
            content = urlPreprocess(content);
        }
        return content;
    }

    public static String chunkTextPreprocess(String input){
        // trim already strips leading and trailing characters up to the space character, tabs and
        // newlines included.
        String result = input.trim().replaceFirst("^[\n\r\t ]+", "");;
        return result;
    }

}
