/*
 * Contract for converters that turn a node's legacy variables into parameters.
 */
package kd.ai.gai.core.flow.param.legacy;

public interface IMigrateAction {

    /**
     * 将旧的变量转换成新的参数, 包含入参和出参
     */
    void migrateParams();
}
