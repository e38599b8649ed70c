/*
 * Describes a reference to another node's output as a node ID, an output parameter name and a list
 * of property segments, and converts it to and from a dotted path string. parse splits off the
 * node ID at the first dot and takes the output name up to the next dot or bracket. It then hands
 * the rest to a regex that yields the segments. toString writes numeric segments back as [n] and
 * the others after a dot. The segment list starts empty in the first two constructors but can
 * become null through the third constructor or the setter, so toString and addPropertyPathSegment
 * both check for null.
 */
package kd.ai.gai.core.flow.param.define;

import com.alibaba.fastjson.annotation.JSONField;

import java.beans.Transient;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.flow.param.helper.ParamPathHelper;

/**
 * 节点参数路径引用，用于参数引用描述
 */
public class NodeParamPath implements Serializable {

    /**
     * Kept as text; getNodeIdAtInt parses it on demand.
     */
    private String nodeId;            // 节点ID
    private String outputParamName;   // 节点输出参数名称
    /**
     * Property names and array indexes share this list, and an index is stored as its digit
     * string, e.g. "0".
     */
    private List<String> propertyPath; // 对象下级属性路径，如["age"]或["students","0","name"]

    public NodeParamPath() {
        this.propertyPath = new ArrayList<>();
    }

    public NodeParamPath(String nodeId, String outputParamName) {
        this.nodeId = nodeId;
        this.outputParamName = outputParamName;
        this.propertyPath = new ArrayList<>();
    }

    public NodeParamPath(String nodeId, String outputParamName, List<String> propertyPath) {
        this.nodeId = nodeId;
        this.outputParamName = outputParamName;
        // Stores the caller's list itself, so later changes the caller makes to that list show up
        // in this path.
        this.propertyPath = propertyPath;
    }

    public String getNodeId() {
        return nodeId;
    }

    @Transient
    @JSONField(serialize = false)
    public int getNodeIdAtInt(){
        // A non-numeric ID such as "start_1" yields -1 instead of an exception; the annotations
        // keep this derived value out of fastjson output.
        try {
            return Integer.parseInt(nodeId);
        }catch (NumberFormatException e){
            return -1;
        }
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getOutputParamName() {
        return outputParamName;
    }

    public void setOutputParamName(String outputParamName) {
        this.outputParamName = outputParamName;
    }

    public List<String> getPropertyPath() {
        return propertyPath;
    }

    public void setPropertyPath(List<String> propertyPath) {
        this.propertyPath = propertyPath;
    }

    public void addPropertyPathSegment(String segment) {
        // Recreates the list when it was set to null through the setter or the three-argument
        // constructor.
        if (propertyPath == null) {
            propertyPath = new ArrayList<>();
        }
        propertyPath.add(segment);
    }

    /**
     * 转换为类似JSONPath的路径字符串
     * 例如: "start_1.output.user.address.street" 或 "tool3.data.FULL_PROMPT"
     * 数组索引使用[n]格式: "start_1.output.students[0].name"
     */
    @Override
    public String toString() {
        // nodeId and outputParamName are always written, even when the segment list is empty.
        StringBuilder sb = new StringBuilder(nodeId)
                .append(".")
                .append(outputParamName);

        if (propertyPath != null && !propertyPath.isEmpty()) {
            for (String segment : propertyPath) {
                // Any all-digit segment is written as an index, so a property named "123" also
                // prints as "[123]"; node "start_1", output "output" and ["students","0","name"]
                // give "start_1.output.students[0].name".
                if (segment.matches("\\d+")) {
                    // 如果是纯数字，认为是数组索引，使用[n]格式
                    sb.append("[").append(segment).append("]");
                } else {
                    // 使用点分隔符
                    sb.append(".").append(segment);
                }
            }
        }

        return sb.toString();
    }

    /**
     * 从路径字符串解析为NodeParamPath对象
     * 例如: "start_1.output.user.address.street" 或 "tool3.data.FULL_PROMPT"
     * 数组索引可以使用点分隔("students.0.name")或方括号分隔("students[0].name")
     */
    public static NodeParamPath parse(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("路径不能为空");
        }

        // 分割第一个点，获取nodeId
        int firstDotIndex = path.indexOf('.');
        // Without a dot there is no output name, so the string is rejected.
        if (firstDotIndex == -1) {
            throw new IllegalArgumentException("无效的路径格式: " + path);
        }

        // For "start_1.output.students[0].name" this gives nodeId "start_1" and remaining
        // "output.students[0].name".
        String nodeId = path.substring(0, firstDotIndex);
        String remaining = path.substring(firstDotIndex + 1);

        NodeParamPath result = new NodeParamPath();
        result.setNodeId(nodeId);

        // 检查第一个点和第一个方括号的位置
        int nextDotIndex = remaining.indexOf('.');
        int nextBracketIndex = remaining.indexOf('[');

        // 如果都没找到，说明只有一个outputParamName
        if (nextDotIndex == -1 && nextBracketIndex == -1) {
            result.setOutputParamName(remaining);
            return result;
        }

        // 找到最近的那个分隔符（点或方括号）
        int endIndex;
        if (nextDotIndex == -1) {
            endIndex = nextBracketIndex;
        } else if (nextBracketIndex == -1) {
            endIndex = nextDotIndex;
        } else {
            // Whichever separator comes first ends the output name: "data[2].x" ends at the
            // bracket, giving "data" and the rest "[2].x".
            endIndex = Math.min(nextDotIndex, nextBracketIndex);
        }

        // 设置outputParamName
        result.setOutputParamName(remaining.substring(0, endIndex));

        // 处理属性路径部分
        String propertyPathStr = remaining.substring(endIndex);

        // 使用正则表达式解析路径段
        List<String> propertySegments = parsePropertyPath(propertyPathStr);
        result.setPropertyPath(propertySegments);

        return result;
    }

    /**
     * 使用正则表达式解析属性路径字符串，支持".propertyName"和"[index]"两种格式
     */
    private static List<String> parsePropertyPath(String pathStr) {
        List<String> segments = new ArrayList<>();

        // 使用正则表达式匹配点分隔的属性名和方括号内的索引
        // 匹配模式: .propertyName 或 [index]
        Pattern pattern = Pattern.compile("\\.([^.\\[\\]]+)|\\[(\\d+)\\]");
        Matcher matcher = pattern.matcher(pathStr);

        while (matcher.find()) {
            String propertyName = matcher.group(1);
            String arrayIndex = matcher.group(2);

            if (propertyName != null) {
                segments.add(propertyName);
            } else if (arrayIndex != null) {
                segments.add(arrayIndex);
            }
        }

        return segments;
    }


    /**
     * Both derived strings are excluded from fastjson output and built by ParamPathHelper from the
     * current fields.
     */
    @Transient
    @JSONField(serialize = false)
    public String getPropertyPathString() {
        return ParamPathHelper.generatePathSegments(propertyPath);
    }
    
    @Transient
    @JSONField(serialize = false)
    public String getFullPath(){
        return ParamPathHelper.generateFullPath(nodeId,outputParamName,propertyPath);
    }
}
