/*
 * Adapts a GaiFlow transfer condition to the workflow engine's Condition interface. test marks the
 * execution as evaluating a condition toward the transfer's target node, calls execCondition, and
 * clears the marks. execCondition turns each condition row into a script fragment and joins the
 * fragments with && or ||. Referenced variables are bound under aliases, and ScriptEngine runs the
 * script to produce a Boolean. The parameter mode decides how variable ids, values and value types
 * are resolved: PROPERTY or VARIABLE for ids and values, a string on the flow for types.
 */
package kd.ai.gai.core.flow.condition;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.build.attribute.FlowAttribute;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.flow.param.execution.ParamManagerFactory;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.ScriptEngine;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Condition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 把GaiFlow中配置的转移条件与工作流引擎中的转移条件对接
 */
public class GaiCondition implements Condition {

    private static final Log log = LogFactory.getLog(GaiCondition.class);

    /**
     * Prefix for script variable aliases: the first distinct variable becomes __GAI_V_0, the next
     * __GAI_V_1, and so on.
     */
    private static final String VAR_PREFIX = "__GAI_V_";

    private static final char SPACE = ' ';

    private static final String PARSE_FLOAT = "parseFloat";

    private static final int EMPTY_FLOAT_VALUE = -9009000;

    private final Context context;
    private final Flow gaiFlow;
    private final Transfer transfer;
    private final kd.ai.gai.core.engine.flow.Condition gaiCondition;
    /**
     * The only constructor sets this to false, so besides != result simply returns the
     * execCondition result.
     */
    private final boolean besides;
    /**
     * Forwarded to the FlowUtils value and type lookups in PROPERTY mode.
     */
    private final int parallelIndex;

    public GaiCondition(Context context, Flow gaiFlow, Transfer transfer, int parallelIndex) {
        super();
        this.context = context;
        this.gaiFlow = gaiFlow;
        this.transfer = transfer;
        this.gaiCondition = transfer.getCondition();
        this.besides = false;
        this.parallelIndex = parallelIndex;
    }

    @Override
    public boolean test(Execution e) {
        // These properties are visible to lookups made during execCondition. If execCondition
        // throws, the two clearProperty calls are not reached.
        e.setProperty("EXECUTING_CONDITION", true);
        e.setProperty("EXECUTING_CONDITION_TONODE_ID", this.transfer.getToNodeId());
        boolean test = besides != execCondition(this.context, this.gaiFlow, this.gaiCondition, e, this.parallelIndex);
        log.info("GaiCondition:{} && besides:{}, test:{}, parallelIndex:{}", JSONObject.toJSONString(gaiCondition), besides,
                test, this.parallelIndex);
        e.clearProperty("EXECUTING_CONDITION");
        e.clearProperty("EXECUTING_CONDITION_TONODE_ID");
        return test;
    }

    @Override
    public void compile(VariableScope scope) {
    }

    /**
     * 把条件行拼接成脚本并执行，返回条件是否成立
     */
    private boolean execCondition(Context context, Flow gaiFlow, kd.ai.gai.core.engine.flow.Condition condition, Execution e,
            int parallelIndex) {
        Map<String, String> varMap = new HashMap<>();
        Map<String, Object> scriptCtx = new HashMap<>();
        AtomicInteger varIndex = new AtomicInteger();
        StringBuilder script = new StringBuilder();

        // Example with AND: a decimal left value 7 against the literal 5, then a text variable
        // against the literal x, gives parseFloat("7") op parseFloat("5") && __GAI_V_1 op "x". The
        // first row still registers __GAI_V_0 in scriptCtx.
        for (kd.ai.gai.core.engine.flow.Condition.Row row : condition.getConditionRows()) {
            // One invalid row aborts the whole evaluation with a configuration error naming the
            // condition.
            if (!row.check()) {
                throw new KDBizException(Errors.conditionConfigError(condition.getName()));
            }

            // 条件中的左侧部分
            String leftVarName = this.getVariableId(e, Integer.parseInt(row.getLeftParamPath().getNodeId()),
                    row.getLeftParamPath().getOutputParamName());

            kd.ai.gai.core.engine.flow.Condition.ValueType leftVarValueType = this.getNodePropertyValueType(context, gaiFlow, e,
                    parallelIndex, row.getLeftParamPath().getNodeIdAtInt(), row.getLeftParamPath().getOutputParamName());

            // A variable referenced in several rows reuses one alias, and scriptCtx keeps the
            // value bound the first time.
            String varAlias = varMap.computeIfAbsent(leftVarName, k -> VAR_PREFIX + (varIndex.getAndIncrement()));
            String varValueLeft = this.getVarValue(e, row.getLeftParamPath());
            String finalVarValueLeft = varValueLeft;
            scriptCtx.computeIfAbsent(varAlias, k -> finalVarValueLeft);

            if (script.length() > 0) {
                // The relation comes from the condition, not the row, so every row is joined by
                // the same operator. A null relation counts as AND.
                kd.ai.gai.core.engine.flow.Condition.RelationType relationType = condition.getRelation();
                // 默认是&&
                if (relationType == null || relationType == kd.ai.gai.core.engine.flow.Condition.RelationType.AND) {
                    script.append(" && ");
                } else {
                    script.append(" || ");
                }
            }

            // 不需要处理右侧
            if (kd.ai.gai.core.engine.flow.Condition.Operator.ISNOTNULL == row.getOperator()
                    || kd.ai.gai.core.engine.flow.Condition.Operator.ISNULL == row.getOperator()) {
                if (kd.ai.gai.core.engine.flow.Condition.Operator.ISNOTNULL == row.getOperator()
                        && StringUtils.isNotEmpty(varValueLeft)) {
                    script.append("true");
                } else if (kd.ai.gai.core.engine.flow.Condition.Operator.ISNULL == row.getOperator()
                        && StringUtils.isEmpty(varValueLeft)) {
                    script.append("true");
                } else {
                    script.append("false");
                }
                continue;
            }

            // 左侧为数值
            if (leftVarValueType == kd.ai.gai.core.engine.flow.Condition.ValueType.DECIMAL) {
                if (StringUtils.isEmpty(varValueLeft)) {
                    log.info("varValueLeft is empty");
                    varValueLeft = String.valueOf(EMPTY_FLOAT_VALUE);
                }

                script.append(PARSE_FLOAT).append("(\"").append(escapeScriptString(varValueLeft)).append("\")");
            } else {
                script.append(varAlias);
            }

            // 条件中的运算符
            script.append(SPACE).append(row.getOperator()).append(SPACE);

            // A text right side is a literal placed in double quotes. continue skips the
            // right-parameter lookup.
            if (kd.ai.gai.core.engine.flow.Condition.ValueType.TEXT == row.getValueType()) {
                script.append(SPACE).append('\"').append(row.getText()).append('\"').append(SPACE);
                continue;
            } else if (kd.ai.gai.core.engine.flow.Condition.ValueType.DECIMAL == row.getValueType()) {
                // An empty numeric literal becomes -9008999.
                String rowText = row.getText();
                if (StringUtils.isEmpty(rowText)) {
                    log.info("row.getText() is empty");
                    rowText = String.valueOf(EMPTY_FLOAT_VALUE + 1);
                }
                script.append(SPACE).append(PARSE_FLOAT).append("(\"").append(rowText).append("\")").append(SPACE);
                continue;
            }

            // 条件中的右侧部分
            String rightVarName = this.getVariableId(e, row.getRightParamPath().getNodeIdAtInt(),
                    row.getRightParamPath().getOutputParamName());
            varAlias = varMap.computeIfAbsent(rightVarName, k -> VAR_PREFIX + (varIndex.getAndIncrement()));
            String varValueRight = this.getVarValue(e, row.getRightParamPath());
            String finalVarValueRight = varValueRight;
            scriptCtx.computeIfAbsent(varAlias, k -> finalVarValueRight);
            kd.ai.gai.core.engine.flow.Condition.ValueType rightVarValueType = this.getNodePropertyValueType(context, gaiFlow, e,
                    parallelIndex, row.getRightParamPath().getNodeIdAtInt(), row.getRightParamPath().getOutputParamName());
            if (rightVarValueType == kd.ai.gai.core.engine.flow.Condition.ValueType.DECIMAL) {
                if (StringUtils.isEmpty(varValueRight)) {
                    log.info("varValueRight is empty");
                    varValueRight = String.valueOf(EMPTY_FLOAT_VALUE + 2);
                }

                script.append(SPACE).append(PARSE_FLOAT).append("(\"").append(escapeScriptString(varValueRight)).append("\")").append(SPACE);
                continue;
            }
            script.append(SPACE).append(varAlias).append(SPACE);
            continue;
        }
        log.info("script:{}, scriptCtx:{}", script, JSONObject.toJSONString(scriptCtx));
        // The script must evaluate to a Boolean, because the result is cast to Boolean and
        // unboxed.
        return (Boolean) ScriptEngine.getEngine().runScript(script.toString(), scriptCtx);
    }

    /**
     * 转义运行时取值，使其只能作为脚本中的字符串字面量
     */
    private static String escapeScriptString(String value) {
        // Backslashes are doubled first so that the backslashes added later are not doubled again.
        // For example, a"b becomes a\"b, and a line break becomes \n.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
    }

    private kd.ai.gai.core.engine.flow.Condition.ValueType getNodePropertyValueType(Context context, Flow gaiFlow, Execution e,
            int parallelIndex, int nodeId, String outputParamName) {
        // In VARIABLE mode the type comes from the action's public or private parameter
        // definition: INTEGER or FLOAT maps to DECIMAL, and any other type, or a missing
        // definition, maps to TEXT.
        if (ParamMode.VARIABLE.name().equals(gaiFlow.getParamMode())) {
            Optional<ParamDefinition> paramDefinition =
                    gaiFlow.findActionById(nodeId).getParamByName(outputParamName, ParamVisibility.PUBLIC, ParamVisibility.PRIVATE);
            if (paramDefinition.isPresent()) {
                ParamType paramType = paramDefinition.get().getType();
                if (ParamType.INTEGER == paramType || ParamType.FLOAT == paramType) {
                    return kd.ai.gai.core.engine.flow.Condition.ValueType.DECIMAL;
                }
            }
            return kd.ai.gai.core.engine.flow.Condition.ValueType.TEXT;
        }
        return FlowUtils.getNodePropertyValueType(context, gaiFlow, e, nodeId, outputParamName, parallelIndex);
    }

    private String getVariableId(Execution e, int nodeId, String varName) {
        // The target action only affects the variable direction in VARIABLE mode; PROPERTY mode
        // builds the name from the node id and variable name alone.
        Action inAction = gaiFlow.findActionById(this.transfer.getToNodeId());
        if (getParamMode(e) == ParamMode.PROPERTY) {
            return FlowUtils.getPropertyName(nodeId, varName);
        } else {
            return VariableBuilderFactory.getVariableId(nodeId, varName, VariableBuilderFactory.getDirection(inAction, nodeId));
        }
    }

    private String getVarValue(Execution e, NodeParamPath nodeParamPath) {
        // The node id must be numeric, or Integer.parseInt throws NumberFormatException.
        int nodeId = Integer.parseInt(nodeParamPath.getNodeId());
        String varName = nodeParamPath.getOutputParamName();
        if (this.getParamMode(e) == ParamMode.PROPERTY) {
            return FlowUtils.getVarValue(context, this.getVariableId(e, nodeId, varName), e, this.parallelIndex);
        } else {
            Object value = ParamManagerFactory.createParamManager().getParamValueByPath(e, nodeParamPath);
            return value == null ? "" : value.toString();
        }
    }

    private ParamMode getParamMode(Execution e) {
        Object value = e.getDefine().getFlow().getAttribute(FlowAttribute.PARAM_MODE.name());
        // A flow with no PARAM_MODE attribute defaults to PROPERTY. Any other value must already
        // be a ParamMode, because it is cast.
        if (value == null) {
            return ParamMode.PROPERTY;
        }
        return (ParamMode) value;
    }
}
