/*
 * Callback contract that finds a parent parameter definition from a selected root parameter id,
 * returning empty when absent.
 */
package kd.ai.gai.core.flow.func;

import java.util.Optional;

import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * 根据当前选定的根参数，找到它的父参数
 */
@FunctionalInterface
public interface ParentParamFinder {

    Optional<ParamDefinition> findParentParam(String selectedRootParamId, String parentParamId);

}
