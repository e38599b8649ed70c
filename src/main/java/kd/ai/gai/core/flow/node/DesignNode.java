/*
 * Defines a flow node on the designer canvas that keeps its parameter definitions in a two-level
 * map: group name maps to a map from parameter name to definition. Implementations supply the map
 * and the add, set, remove and clear operations. The default methods only read through getParams()
 * to find parameters by group, by name, by visibility, by direction, or by the input and output
 * flags. Those helpers are marked transient and excluded from fastjson serialization, so they are
 * not written out as extra properties of the node.
 */
package kd.ai.gai.core.flow.node;

import com.alibaba.fastjson.annotation.JSONField;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;

/**
 * 功能：前端设计器画布上使用的流程节点对象
 *
 * @see kd.ai.gai.core.engine.flow.Node
 */
public interface DesignNode {
    /**
     * 默认参数的分组。
     */
    String DEFAULT_GROUP = "DEFAULT_GROUP";
    /**
     * 流程节点参数定义。
     * 参数分组： key: 分组名称， value: 分组下的参数Map。
     * 参数Map中：key：参数名称， value：参数定义对象
     */
    Map<String, Map<String, ParamDefinition>> getParams();

    /**
     * 添加参数。
     * DefaultGroup ：默认参数组。
     *
     * @param param 参数
     */
    ParamDefinition addParam(String group, ParamDefinition param);

    /**
     * 添加参数。
     * DefaultGroup ：默认参数组。
     *
     * @param params 参数列表
     */
    void addParams(String group, Collection<ParamDefinition> params);

    /**
     * 设置参数。
     * 原分组下的参数将被替换。
     * DefaultGroup ：默认参数组。
     *
     * @param params 参数列表
     */
    void setParams(String group, Collection<ParamDefinition> params);

    /**
     * 删除参数。
     * DefaultGroup ：默认参数组。
     *
     * @param paramName 参数名称
     */
    ParamDefinition removeParam(String group, String paramName);

    /**
     * 清空分组下的参数
     * 返回参数组下原参数列表
     * DefaultGroup ：默认参数组。
     */
    Collection<ParamDefinition> clearGroupParams(String group);

    /**
     * 编译流程节点参数引用。
     *
     * @param flow 流程
     */
    void compileParamReference(Flow flow);

    /**
     * 获取指定分组下的参数
     *
     * @param group 分组
     * @return 参数列表
     */
    @Transient
    @JSONField(serialize = false)
    default List<ParamDefinition> getParamByGroup(String group) {
        // A missing group gives an empty list instead of null. The result is a new ArrayList, so
        // adding to it or removing from it leaves the group's map unchanged, although it holds the
        // same definition objects.
        Map<String, ParamDefinition> groupParams = getParams().get(group);
        return groupParams != null ? new ArrayList<>(groupParams.values()) : new ArrayList<>();
    }

    /**
     * 获取指定的参数
     *
     * @param group     分组
     * @param paramName 参数名称
     * @return Optional 参数定义的包装
     */
    @Transient
    @JSONField(serialize = false)
    default Optional<ParamDefinition> getParamByName(String group, String paramName) {
        // Two lookups in sequence: an unknown group and an unknown name within a known group both
        // end in Optional.empty().
        Map<String, ParamDefinition> groupParams = getParams().get(group);
        if (groupParams == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(groupParams.get(paramName));
    }

    /**
     * 获取指定可见性的参数
     *
     * @param paramName     参数名称
     * @param paramVisibility 参数可见性
     * @return Optional 参数定义的包装
     */
    @Transient
    @JSONField(serialize = false)
    default Optional<ParamDefinition> getParamByName(String paramName, ParamVisibility ...paramVisibility) {
        // Calling with no visibility arguments leaves this set empty, so no parameter can match
        // and the method returns empty.
        Set<ParamVisibility> paramVisibilitySet = new HashSet<>(Arrays.asList(paramVisibility));
        Map<String, Map<String, ParamDefinition>> params = getParams();
        // Every group is searched in the iteration order of getParams(), and the first hit is
        // returned. If two groups hold the same name with an allowed visibility, that order
        // decides which definition comes back.
        for (Map<String, ParamDefinition> paramDefByName : params.values()) {
            for (ParamDefinition paramDefinition : paramDefByName.values()) {
                // The name comparison is exact and case-sensitive, and it is made only after the
                // visibility check passes.
                if (paramVisibilitySet.contains(paramDefinition.getVisibility()) && paramDefinition.getName().equals(paramName)) {
                    return Optional.of(paramDefinition);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * 获取指定方向的参数
     *
     * @param paramDirections 参数方向
     * @return 参数列表
     */
    @Transient
    @JSONField(serialize = false)
    default List<ParamDefinition> getParamByDirection(ParamDirection... paramDirections) {
        // With no direction arguments the set is empty and the result is an empty list. Matches
        // are collected from all groups in map iteration order.
        Collection<ParamDirection> directions = new HashSet<>(Arrays.asList(paramDirections));
        List<ParamDefinition> result = new ArrayList<>();
        for (Map<String, ParamDefinition> groupParams : getParams().values()) {
            for (ParamDefinition paramDefinition : groupParams.values()) {
                if (directions.contains(paramDefinition.getDirection())) {
                    result.add(paramDefinition);
                }
            }
        }
        return result;
    }

    /**
     * 获取输入参数
     *
     * @return 参数列表
     */
    @Transient
    @JSONField(serialize = false)
    default List<ParamDefinition> getInputParams() {
        List<ParamDefinition> result = new ArrayList<>();
        for (Map<String, ParamDefinition> groupParams : getParams().values()) {
            for (ParamDefinition paramDefinition : groupParams.values()) {
                // Selection uses the isInput() flag, not getDirection(), so the result need not
                // equal any getParamByDirection call.
                if (paramDefinition.isInput()) {
                    result.add(paramDefinition);
                }
            }
        }
        return result;
    }
    /**
     * 获取输出参数
     *
     * @return 参数列表
     */
    @Transient
    @JSONField(serialize = false)
    default List<ParamDefinition> getOutputParams() {
        List<ParamDefinition> result = new ArrayList<>();
        for (Map<String, ParamDefinition> groupParams : getParams().values()) {
            for (ParamDefinition paramDefinition : groupParams.values()) {
                // Mirrors getInputParams() but filters on isOutput(). It returns a fresh list that
                // may be empty and is never null.
                if (paramDefinition.isOutput()) {
                    result.add(paramDefinition);
                }
            }
        }
        return result;
    }
}
