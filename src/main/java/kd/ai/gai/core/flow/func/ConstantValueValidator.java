/*
 * Callback contract that validates a parameter definition's constant value and shows a tip.
 */
package kd.ai.gai.core.flow.func;

import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * 常量值校验函数
 */
@FunctionalInterface
public interface ConstantValueValidator {

    void validateAndShowTip(ParamDefinition paramDefinition);
}
