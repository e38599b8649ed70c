/*
 * Converts between the dotted text form of a parameter reference and NodeParamPath. One regex
 * splits the text into node id, parameter name and a tail, and a second regex cuts the tail into
 * segments. Segments are written back with numbers as [n], '*' as [*] and '*.x' as [*].x, so
 * parsing n1.p.a[0] and printing it again gives n1.p.a[0].
 */
package kd.ai.gai.core.flow.param.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.flow.param.define.NodeParamPath;

import org.apache.commons.lang3.StringUtils;

public class ParamPathHelper {
    /**
     * 完整路径的正则表达式
     * 支持格式：nodeId.paramName[*]
     */
    private static final Pattern FULL_PATH_PATTERN =
            Pattern.compile("([\\w-]+)\\.(system(?![\\w-])(?:\\.[\\w-]+)*|[\\w-]+(?:\\[index\\])?|\\{\\{index\\}\\})(.*)");
    /**
     * 从节点ID、参数名和路径段列表生成完整路径
     *
     * @param nodeId 节点ID
     * @param paramName 参数名
     * @param pathSegments 路径段列表
     * @return 完整路径
     */
    public static String generateFullPath(String nodeId, String paramName, List<String> pathSegments) {
        // Null or empty node id and parameter name are rejected, so the output always has both
        // parts before the first dot.
        if (nodeId == null || nodeId.isEmpty()) {
            throw new IllegalArgumentException("节点ID不能为空");
        }

        if (paramName == null || paramName.isEmpty()) {
            throw new IllegalArgumentException("参数名不能为空");
        }

        // Worked example: segments ["items","0","*.name"] append .items, [0] and [*].name, giving
        // n1.p.items[0][*].name.
        StringBuilder path = new StringBuilder(nodeId).append(".").append(paramName);

        if (pathSegments != null && !pathSegments.isEmpty()) {
            for (String segment : pathSegments) {
                // A lone '*' is tested before the digit check, and '*.x' before plain properties,
                // so these encodings never fall through to the dot form.
                if ("*".equals(segment)) {
                    // 通配符，表示所有元素
                    path.append("[*]");
                } else if (segment.startsWith("*.")) {
                    // 通配符后跟属性
                    String property = segment.substring(2);
                    path.append("[*].").append(property);
                } else if (segment.matches("\\d+")) {
                    // 数字索引
                    path.append("[").append(segment).append("]");
                } else {
                    // 普通属性
                    path.append(".").append(segment);
                }
            }
        }

        return path.toString();
    }

    /**
     *从路径段列表生成属性路径
     *
     * @param pathSegments 路径段列表
     * @return 路径
     */
    public static String generatePathSegments(List<String> pathSegments) {
        // Uses the same segment encoding as generateFullPath but without the node.param prefix, so
        // the result starts with '.' or '['; null or empty input gives an empty string.
        if (pathSegments != null && !pathSegments.isEmpty()) {
            StringBuilder path = new StringBuilder();
            for (String segment : pathSegments) {
                if ("*".equals(segment)) {
                    // 通配符，表示所有元素
                    path.append("[*]");
                } else if (segment.startsWith("*.")) {
                    // 通配符后跟属性
                    String property = segment.substring(2);
                    path.append("[*].").append(property);
                } else if (segment.matches("\\d+")) {
                    // 数字索引
                    path.append("[").append(segment).append("]");
                } else {
                    // 普通属性
                    path.append(".").append(segment);
                }
            }

            return path.toString();
        }

        return "";
    }

    /**
     * 规范化完整路径字符串，解析为NodeParamPath对象
     *
     * @param path 路径字符串
     * @return 节点参数路径对象
     */
    public static NodeParamPath parseFullPath(String path){
        return parseFullPath(FULL_PATH_PATTERN, path);
    }

    /**
     * 规范化完整路径字符串，解析为NodeParamPath对象
     * @param patten 节点和字段的模式
     * @param path 路径字符串
     * @return 节点参数路径对象
     */
    public static NodeParamPath parseFullPath(Pattern patten, String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("参数路径不能为空");
        }
        // 限制最大长度，防止超长字符串处理
        if (path.length() > 2000) {
            throw new IllegalArgumentException("参数路径长度超出限制");
        }
        // matches() requires the whole string to fit, so a path with no dot after the node id is
        // rejected.
        Matcher matcher = patten.matcher(path);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("无效的路径格式: " + path);
        }

        String nodeId = matcher.group(1);
        String paramName = matcher.group(2);
        String propertyPathStr = matcher.group(3);
        // Group 3 is free text, and only the parts parsePropertyPath recognises become segments.
        List<String> propertySegments = propertyPathStr != null && !propertyPathStr.isEmpty() ?
                parsePropertyPath(propertyPathStr) : new ArrayList<>();

        return new NodeParamPath(nodeId, paramName, propertySegments);
    }

    /**
     * 解析属性路径字符串为段列表
     * 支持格式：.propertyName, [index], [*], [*].propertyName
     */
    public static List<String> parsePropertyPath(String pathStr) {
        List<String> segments = new ArrayList<>(1);
        if (StringUtils.isBlank(pathStr)) {
            return segments;
        }

        // 匹配属性、数字索引、通配符及通配符后跟属性
        Pattern pattern = Pattern.compile("\\.([^.\\[\\]]+)|\\[(\\d+)\\]|\\[\\*\\](?:\\.([^.\\[\\]]+))?");
        Matcher matcher = pattern.matcher(pathStr);

        // Worked example: for .a[2][*].b the loop yields a, 2 and *.b.
        while (matcher.find()) {
            String propertyName = matcher.group(1);
            String arrayIndex = matcher.group(2);
            String wildcardProp = matcher.group(3);

            if (propertyName != null) {
                segments.add(propertyName);
            } else if (arrayIndex != null) {
                segments.add(arrayIndex);
            } else if (wildcardProp != null) {
                segments.add("*." + wildcardProp); // 通配符后跟属性
            } else {
                // Only a bare [*] reaches here, because each of the other alternatives sets a
                // group.
                segments.add("*"); // 单独的通配符
            }
        }

        return segments;
    }

    public static String toString(NodeParamPath paramPath){
        // A null path prints as an empty string, whereas generateFullPath throws on an empty node
        // id or name.
        if (paramPath == null){
            return "";
        }
        return ParamPathHelper.generateFullPath(paramPath.getNodeId(), paramPath.getOutputParamName(), paramPath.getPropertyPath());
    }
}
