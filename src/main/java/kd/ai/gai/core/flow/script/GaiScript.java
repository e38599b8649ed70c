package kd.ai.gai.core.flow.script;

import java.util.Map;

import kd.ai.gai.flow.script.Script;

/**
 * <pre>
 *     GaiScript
 *     脚本引擎, 用于编译节点脚本
 * </pre>
 */
public class GaiScript {

    /**
     * 编译脚本
     *
     * @param script 用户代码脚本
     * @param ctx    入参
     * @return 编译后的脚本
     */
    public static Script compile(String script, Map<String, Object> ctx) {
        // Passes script and ctx straight to Script.compile. No checks or caching are added here.
        return Script.compile(script, ctx);
    }

    /**
     * 编译脚本
     *
     * @param script 用户代码脚本
     * @return 编译后的脚本
     */
    public static Script compile(String script) {
        return Script.compile(script);
    }
}
