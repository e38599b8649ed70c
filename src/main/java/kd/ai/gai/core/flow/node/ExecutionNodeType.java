/*
 * Maps each numeric node-type code and its display text to the engine Node class that runs it.
 * Several codes share one class, so a lookup from a node instance or class can yield more than one
 * candidate. The caller's selector chooses among them, or the first in declaration order is taken
 * by default. fromType() performs the reverse lookup from a stored code.
 */
package kd.ai.gai.core.flow.node;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.BreakLoopAction;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.MserviceAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.ScriptAction;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.StartLoopAction;
import kd.ai.gai.core.engine.flow.StartParallelAction;
import kd.ai.gai.core.engine.flow.VirtualAction;

/**
 * Codes are not contiguous: 51 and 52 sit between 5 and 6 as further kinds of the LLM node, and
 * lookup goes by code, not by ordinal.
 */
public enum ExecutionNodeType {
    START(1, "流程开始", Start.class),
    END(2, "流程结束", End.class),
    MESSAGE(3, "消息展示", MessageAction.class),
    ASK_USER(4, "询问用户", AskUserAction.class),
    LLM(5, "大模型", LLMAction.class),
    /**
     * This entry and the next share LLMAction with LLM, so class-based lookups cannot tell the
     * three apart without a selector.
     */
    LLM_QUESTION_CLASSIFY(51, "问题分类", LLMAction.class),
    LLM_QUESTION_REWRITE(52, "问题改写", LLMAction.class),
    REPO(6, "知识库查询", RepoAction.class),
    REPO_REPLY(7, "知识库回复", RepoReplyAction.class),
    SET_VARIABLE(8, "设置变量", SetVariableAction.class),
    CODE(9, "代码脚本", CodeAction.class),
    SCRIPT(10, "脚本", ScriptAction.class),
    LOOP(11, "循环处理", LoopAction.class),
    START_LOOP(12, "开始循环", StartLoopAction.class),
    BREAK_LOOP(13, "中断循环", BreakLoopAction.class),
    PARALLEL(14, "并行处理", ParallelAction.class),
    START_PARALLEL(15, "开始并行", StartParallelAction.class),
    JAVA_PLUGIN(16, "Java插件", JavaPluginAction.class),
    MSERVICE(17, "微服务", MserviceAction.class),
    VIRTUAL(18, "虚拟节点", VirtualAction.class);
    private final int type;
    private final String desc;

    /**
     * Despite the name, this holds an engine Node subclass, which is matched against nodes and
     * classes in the lookups below.
     */
    private final Class<? extends Node> designNodeClass;

    ExecutionNodeType(int type, String desc, Class<? extends Node> designNodeClass) {
        this.type = type;
        this.desc = desc;
        this.designNodeClass = designNodeClass;
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
    public Class<? extends Node> getDesignNodeClass() {
        return designNodeClass;
    }

    /**
     * 静态方法：根据设计时节点获取节点类型
     * 若设计时节点对应的节点类型超过1个，则可根据选择器进行进一步选择
     * @param designNode 设计时节点
     * @return 节点类型，null表示找不到
     */
    public static ExecutionNodeType fromDesignNode(Node designNode, Function<List<ExecutionNodeType>, ExecutionNodeType> selector) {
        if (designNode == null) {
            return null;
        }
        List<ExecutionNodeType> matchingTypes = new ArrayList<>();
        for (ExecutionNodeType type : ExecutionNodeType.values()) {
            // isInstance also accepts subclasses, so a node can match entries declared for any
            // class it extends, not only its own class.
            if (type.getDesignNodeClass().isInstance(designNode)) {
                matchingTypes.add(type);
            }
        }
        if (matchingTypes.isEmpty()) {
            return null;
        }
        if (matchingTypes.size() == 1) {
            return matchingTypes.get(0);
        }
        // The selector is consulted only when at least two types match. For an LLMAction node the
        // list includes LLM, LLM_QUESTION_CLASSIFY and LLM_QUESTION_REWRITE, in declaration order.
        return selector.apply(matchingTypes);
    }

    public static ExecutionNodeType fromDesignNode(Node designNode) {
        // The default selector takes the first match, so an LLMAction node resolves to LLM, never
        // to the classify or rewrite variants.
        return fromDesignNode(designNode, list -> list.get(0));
    }

    public static List<ExecutionNodeType> getAllFromDesignClass(Class<? extends Node> designNodeClass) {
        if (designNodeClass == null) {
            return new ArrayList<>();
        }
        List<ExecutionNodeType> matchingTypes = new ArrayList<>();
        for (ExecutionNodeType type : ExecutionNodeType.values()) {
            // Unlike fromDesignNode, this uses exact class equality, so a subclass of a listed
            // class finds no entries here.
            if (type.getDesignNodeClass().equals(designNodeClass)) {
                matchingTypes.add(type);
            }
        }
        return matchingTypes;
    }

    /**
     * Returns null for a null or unmapped class, because getAllFromDesignClass returns an empty
     * list in both cases. A single match is returned directly, without the selector.
     */
    public static ExecutionNodeType fromDesignClass(Class<? extends Node> designNodeClass, Function<List<ExecutionNodeType>, ExecutionNodeType> selector) {
        List<ExecutionNodeType> tmp = getAllFromDesignClass(designNodeClass);
        if (tmp.isEmpty()) {
            return null;
        }
        if (tmp.size() == 1) {
            return tmp.get(0);
        }
        return selector.apply(tmp);
    }

    public static ExecutionNodeType fromDesignClass(Class<? extends Node> designNodeClass) {
        // Picks the first match; passing LLMAction.class yields LLM.
        return fromDesignClass(designNodeClass, list -> list.get(0));
    }

    /**
     * Linear scan over all constants by code: fromType(51) gives LLM_QUESTION_CLASSIFY, while an
     * unused code such as 50 falls through to null.
     */
    public static ExecutionNodeType fromType(int type) {
        for (ExecutionNodeType executionNodeType : ExecutionNodeType.values()) {
            if (executionNodeType.getType() == type) {
                return executionNodeType;
            }
        }
        return null;
    }
}
