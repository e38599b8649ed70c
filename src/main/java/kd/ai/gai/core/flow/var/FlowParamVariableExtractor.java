/*
 * Builds a per-node snapshot of a flow execution's variables, keyed by node id and ordered by the
 * position each node reached during the run. extractAllNodeVariables visits the start node, then
 * every action, then the end node. Each create*Info helper fills a NodeVariablesInfo from the
 * node's parameter definitions and reads the node's position from runtime root memory under
 * "NODE_ID_AT_" plus the id. addVariableInfo resolves each parameter's current value through one
 * shared static IParamManager and stores it as a length-capped string.
 */
package kd.ai.gai.core.flow.var;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.flow.node.ExecutionNodeType;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.execution.IParamManager;
import kd.ai.gai.core.flow.param.execution.ParamManagerFactory;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FlowParamVariableExtractor {

    private static final Log log = LogFactory.getLog(FlowParamVariableExtractor.class);
    
    /**
     * One manager instance is shared by all calls, and every parameter value lookup goes through
     * it.
     */
    private static final IParamManager paramManager = ParamManagerFactory.createParamManager();

    public static Map<String, NodeVariablesInfo> extractAllNodeVariables(Execution e, Flow gaiFlow) {
        Map<String, NodeVariablesInfo> result = new HashMap<>();
        
        // An exception here stops the walk but keeps the nodes already collected, so a failure
        // partway through the actions still returns the start node and the earlier actions,
        // sorted.
        try {
            if (gaiFlow.getStart() != null) {
                String startNodeId = String.valueOf(gaiFlow.getStart().getId());
                NodeVariablesInfo startInfo = createStartNodeInfo(e, gaiFlow.getStart(), startNodeId);
                result.put(startNodeId, startInfo);
            }

            List<Action> actions = gaiFlow.getActions();
            for (Action action : actions) {
                String nodeId = String.valueOf(action.getId());
                NodeVariablesInfo nodeInfo = createActionNodeInfo(e, action, nodeId);
                result.put(nodeId, nodeInfo);
            }

            if (gaiFlow.getEnd() != null) {
                String endNodeId = String.valueOf(gaiFlow.getEnd().getId());
                NodeVariablesInfo endInfo = createEndNodeInfo(e, gaiFlow.getEnd(), endNodeId);
                result.put(endNodeId, endInfo);
            }
        } catch (Exception ex) {
            log.error("Failed to extract flow variables using unified approach", ex);
        }

        // Nodes whose position equals Integer.MAX_VALUE are dropped, and the rest are sorted
        // ascending by position. Source keys are already distinct, so the merge function does not
        // come into play. The LinkedHashMap keeps the sorted order, e.g. positions 2, 0, 1 come
        // out as 0, 1, 2.
        Map<String, NodeVariablesInfo> sortedResult = result.entrySet().stream()
            .filter(e1 -> e1.getValue().getNodeAt() != Integer.MAX_VALUE)
            .sorted(Comparator.comparingInt(e1 -> e1.getValue().getNodeAt()))
            .collect(Collectors.toMap(
                Map.Entry::getKey,
                Map.Entry::getValue,
                (e1, e2) -> e1,
                LinkedHashMap::new
            ));
        
        return sortedResult;
    }

    private static NodeVariablesInfo createStartNodeInfo(Execution e, Start start, String nodeId) {
        NodeVariablesInfo nodeInfo = new NodeVariablesInfo();
        nodeInfo.setNodeId(nodeId);
        nodeInfo.setNodeName("Start");
        nodeInfo.setExecutionNodeType(ExecutionNodeType.START);
        
        Map<String, NodeVariablesInfo.VariableInfo> variables = new HashMap<>();
        
        // Start parameters are the node's outputs but are flagged as input here, so every
        // start-node variable reports isInput true.
        for (ParamDefinition paramDef : start.getOutputParams()) {
            addVariableInfo(e, start, variables, paramDef, true);
        }
        
        nodeInfo.setVariables(variables);
        
        // The stored position is parsed as an int, e.g. "3" gives nodeAt 3. A non-numeric value
        // throws NumberFormatException, which is not caught here and ends extraction in the
        // caller's catch.
        Object nodeIdAt = e.getRuntime().getRootMemory().getProperty("NODE_ID_AT_" + nodeId);
        if (nodeIdAt != null) {
            nodeInfo.setNodeAt(Integer.parseInt(nodeIdAt.toString()));
        }
        
        return nodeInfo;
    }

    private static NodeVariablesInfo createActionNodeInfo(Execution e, Action action, String nodeId) {
        NodeVariablesInfo nodeInfo = new NodeVariablesInfo();
        nodeInfo.setNodeId(nodeId);
        
        // fromDesignNode may yield null, in which case the type stays null and the name falls back
        // to the action's simple class name.
        ExecutionNodeType nodeType = ExecutionNodeType.fromDesignNode(action);
        nodeInfo.setExecutionNodeType(nodeType);
        nodeInfo.setNodeName(nodeType != null ? nodeType.getDesc() : action.getClass().getSimpleName());
        
        Map<String, NodeVariablesInfo.VariableInfo> variables = new HashMap<>();
        
        // Inputs are stored first and outputs second, both keyed by parameter name. An output
        // named like an input therefore replaces it, e.g. input and output both named "x" leave
        // one entry with isInput false. A failure keeps the variables gathered so far for this
        // node rather than failing the whole flow.
        try {
            List<ParamDefinition> inputParams = action.getInputParams();
            for (ParamDefinition paramDef : inputParams) {
                addVariableInfo(e, action, variables, paramDef, true);
            }
            List<ParamDefinition> outputParams = action.getOutputParams();
            for (ParamDefinition paramDef : outputParams) {
                addVariableInfo(e, action, variables, paramDef, false);
            }
            
        } catch (Exception ex) {
            log.warn("Failed to extract variables for node: " + nodeId, ex);
        }
        
        nodeInfo.setVariables(variables);
        
        Object nodeIdAt = e.getRuntime().getRootMemory().getProperty("NODE_ID_AT_" + nodeId);
        if (nodeIdAt != null) {
            nodeInfo.setNodeAt(Integer.parseInt(nodeIdAt.toString()));
        }

        return nodeInfo;
    }

    private static NodeVariablesInfo createEndNodeInfo(Execution e, End end, String nodeId) {
        NodeVariablesInfo nodeInfo = new NodeVariablesInfo();
        nodeInfo.setNodeId(nodeId);
        nodeInfo.setNodeName("End");
        nodeInfo.setExecutionNodeType(ExecutionNodeType.END);
        nodeInfo.setVariables(new HashMap<>());
        
        Map<String, NodeVariablesInfo.VariableInfo> variables = new HashMap<>();
        
        // End parameters are recorded as outputs, the opposite of the start node's flag.
        for (ParamDefinition paramDef : end.getOutputParams()) {
            addVariableInfo(e, end, variables, paramDef, false);
        }
        
        nodeInfo.setVariables(variables);
        
        Object nodeIdAt = e.getRuntime().getRootMemory().getProperty("NODE_ID_AT_" + nodeId);
        if (nodeIdAt != null) {
            nodeInfo.setNodeAt(Integer.parseInt(nodeIdAt.toString()));
        }
        
        return nodeInfo;
    }

    /**
     * Start and End are passed here as Action, so they must be Action subtypes. The value lookup
     * is done per parameter against the given node.
     */
    private static void addVariableInfo(Execution e, Action action, 
                                         Map<String, NodeVariablesInfo.VariableInfo> variables,
                                         ParamDefinition paramDef, boolean isInput) {
        NodeVariablesInfo.VariableInfo varInfo = new NodeVariablesInfo.VariableInfo();
        varInfo.setName(paramDef.getName());
        // A parameter with no type is labelled "UNKNOWN" instead of failing.
        varInfo.setType(paramDef.getType() != null ? paramDef.getType().name() : "UNKNOWN");
        varInfo.setDesc(paramDef.getDescription());

        varInfo.setInput(isInput);
        
        // A failed lookup is logged at debug level and recorded as an empty value, so one bad
        // parameter does not drop the others. A null value also becomes empty, so the two cases
        // look the same in the result.
        try {
            Object value = paramManager.getParamValue(e, action, paramDef);
            varInfo.setValue(convertToString(value));
        } catch (Exception ex) {
            log.debug("Failed to get value for param: " + paramDef.getName(), ex);
            varInfo.setValue("");
        }
        
        // Entries are keyed by name, so the later of two same-named parameters wins.
        variables.put(paramDef.getName(), varInfo);
    }

    // Long values are truncated to 1000 characters including the trailing ellipsis
    private static String convertToString(Object value) {
        if (value == null) {
            return "";
        }
        String str = value.toString();
        if (str.length() > 1000) {
            // For example, a 1500-character string keeps its first 997 characters plus "...",
            // giving exactly 1000.
            return str.substring(0, 997) + "...";
        }
        return str;
    }
}
