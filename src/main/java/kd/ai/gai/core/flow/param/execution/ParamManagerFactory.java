/*
 * Supplies IParamManager instances; each call returns a new VariableManager, which holds no
 * fields.
 */
package kd.ai.gai.core.flow.param.execution;

public class ParamManagerFactory {

    /**
     * 创建参数管理器
     *
     * @return 参数管理器实例
     */
    public static IParamManager createParamManager() {
        return new VariableManager();
    }
}
