/*
 * Builds ParamDefinition objects for flow nodes, either as plain custom parameters chosen by a
 * type string or as reference parameters that point at another node's parameter. A reference is
 * resolved by parsing its node and parameter path and finding the parent definition through
 * findParentParamDefinition, which is passed in as a ParentParamFinder lambda.
 * ParamReferenceHelper then resolves it, and direction, visibility, description and custom
 * properties are stamped onto the result. The public entry points wrap that result in an
 * ArrayParamDefinition when the current action is the block holding the referenced node, and in a
 * message definition for message types. Wherever visibility is set, it follows direction: input is
 * private, output and both are public.
 */
package kd.ai.gai.core.flow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.flow.func.ParentParamFinder;
import kd.ai.gai.core.flow.param.builder.ParamPathBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;
import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 根据流程配置创建参数定义对象
 */
public class FlowConfigParamHelper {

    /**
     * Looks up a parent parameter by node id and name; the id must be a decimal integer string, as
     * Integer.parseInt throws NumberFormatException otherwise. The Start node, the action's own
     * block node and the action itself expose both public and private parameters, while any other
     * action exposes only public ones. For example, action 7 inside block 3 can reference a
     * private parameter of node 3 but only public parameters of node 5.
     */
    public static Optional<ParamDefinition> findParentParamDefinition(Flow flow, Action action, String nodeIdStr, String paramName) {
        // 引用类型的参数，引用的直属父级参数信息
        int sourceNodeId = Integer.parseInt(nodeIdStr);
        // 需要找到引用父级参数的定义，用于构建返回的引用参数。
        if (flow.getStart().getId() == sourceNodeId) { // 如果父节点是Start，
            Start start = flow.getStart();
            return start.getParamByName(paramName, ParamVisibility.PUBLIC, ParamVisibility.PRIVATE);
        } else {
            Action parentAction = flow.findActionById(sourceNodeId); // 此处需要保证调用时动作节点已经构建好
            if (action.getBlockNodeId() == sourceNodeId || action.getId() == sourceNodeId) { // 如果父节点是所在的块节点或节点自身
                return parentAction.getParamByName(paramName, ParamVisibility.PUBLIC, ParamVisibility.PRIVATE);
            }
            return parentAction.getParamByName(paramName, ParamVisibility.PUBLIC);
        }
    }


    /**
     * Creates the definition for a custom parameter configured on a row. The type string picks the
     * class (object, array with an element type, message type or basic type), and then direction,
     * reference path, description and the 'must' flag are applied.
     */
    public static ParamDefinition createCustomDefParam(DynamicObject row, ParamDirection direction, String name, String desc, String typeStr, boolean isConstant, String constantValue, String referenceParam) {
        ParamType paramType = ParamType.convertStringToParamType(typeStr);
        ParamDefinition paramDefinition;
        switch (paramType) {
            case OBJECT:
                paramDefinition = new ObjectParamDefinition(name);
                break;
            case ARRAY:
                ParamType itemType = ParamType.STRING; // 默认类型
                // The prefix check ignores case, but the element type is cut from the original
                // string: "array<string>" loses its first six characters and the closing bracket,
                // leaving "string". Without that prefix the element type stays STRING.
                if (typeStr != null && typeStr.toLowerCase().startsWith("array<")) {
                    String elementTypeStr = typeStr.substring(6, typeStr.length() - 1);
                    itemType = ParamType.convertStringToParamType(elementTypeStr);
                }
                if (itemType == ParamType.OBJECT) {
                    paramDefinition = new ArrayParamDefinition(name, new ObjectParamDefinition("item"));
                } else {
                    paramDefinition = new ArrayParamDefinition(name, new BasicParamDefinition("item", itemType));
                }
                break;
            default:
                // for messagetype
                MessageType messageType = MessageType.parse(typeStr);
                if (messageType != null) {
                    paramDefinition = new MessageParamDefinition(name, messageType);
                } else {
                    paramDefinition = new BasicParamDefinition(name, paramType);
                }
                break;
        }

        // 设置参数方向和可见性
        if (direction != null) {
            paramDefinition.setDirection(direction);
            setVisibilityByDirection(paramDefinition, direction);
        }
        // 设置引用路径
        if (StringUtils.isNotBlank(referenceParam)) {
            NodeParamPath nodeParamPath = ParamPathHelper.parseFullPath(referenceParam);
            paramDefinition.setReferencePath(nodeParamPath);
            paramDefinition.setHeterogeneousReference(true);
        }
        paramDefinition.setDescription(desc);

        // 处理自定义属性
        boolean containRow = row.getDynamicObjectType().getProperties().containsKey("must");
        if (containRow) {
            String must = row.getString("must");
            if (StringUtils.isNotEmpty(must)) {
                Map<String, String> mustProperties = new HashMap<>(1);
                mustProperties.put("isMust", must);
                paramDefinition.setCustomProperties(mustProperties);
            }
        }
        return paramDefinition;
    }

    /**
     * Rebuilds a reference definition from an existing one that already carries its reference
     * path, copying its direction, description, type and custom properties. Throws
     * RuntimeException when the referenced parent parameter cannot be found.
     */
    public static ParamDefinition createReferenceParamDefinition(Flow flow,
                                                                 Action action,
                                                                 ParamDefinition originParamDefinition) {
        Optional<ParamDefinition> referenceParamDef = createReferenceParam(originParamDefinition,
                (nodeId, paramName) -> findParentParamDefinition(flow, action, nodeId, paramName));
        ParamDefinition paramDef = referenceParamDef.orElseThrow(() -> new RuntimeException(String.format("引用型参数 %s 构建失败", originParamDefinition.getName())));

        // add ArrayParamDefinition
        // 如果引用的是同块同级参数，需要将其包裹为ArrayParamDefinition（设计时、运行时都是这种情况）
        // 如果当前节点是块节点、引用内部节点参数或动作节点引用自己的参数（生效于动作节点只有一个输出参数且输出参数不需要重命名时）。此时认为需要在块数据参数上下文中观察与计算，搜集所有数据参数
        int referenceBlockNodeId = flow.getBlockNodeIdByActionId(paramDef.getReferencePath().getNodeIdAtInt());
        // Example: if this action has id 3 and is the block holding referenced node 8,
        // getBlockNodeIdByActionId(8) returns 3 and the definition is wrapped as an array.
        if (referenceBlockNodeId == action.getId()) {
            paramDef = wrapperArrayParamDefinition(paramDef);
        }

        // 是否是消息型变量
        if (originParamDefinition instanceof MessageParamDefinition) {
            paramDef = wrapperMessageParamDefinition(((MessageParamDefinition) originParamDefinition).getMessageType(), paramDef);
        }
        return paramDef;
    }

    /**
     * Builds a reference definition from raw configuration: direction, name, description, type
     * string and the referenced parameter's full path. It applies the same array and message
     * wrapping as the other overload, but detects a message type by parsing the type string.
     */
    public static ParamDefinition createReferenceParamDefinition(Flow flow,
                                                                 Action action,
                                                                 ParamDirection paramDirection,
                                                                 String name,
                                                                 String desc,
                                                                 String type,
                                                                 String referenceParamFullPath) {
        Optional<ParamDefinition> referenceParamDef = createReferenceParam(paramDirection,
                name,
                desc,
                type,
                referenceParamFullPath,
                (nodeId, paramName) -> findParentParamDefinition(flow, action, nodeId, paramName));
        NodeParamPath nodeParamPath = ParamPathHelper.parseFullPath(referenceParamFullPath);
        ParamDefinition paramDef;
        // Picks the error text: when the path names this action itself, for instance node "12" for
        // action 12, the message says the referenced parameter does not exist.
        if (!nodeParamPath.getNodeId().equals(String.valueOf(action.getId()))) {
            paramDef = referenceParamDef.orElseThrow(() -> new RuntimeException(String.format("引用型参数 %s 构建失败", name)));
        } else {
            paramDef = referenceParamDef.orElseThrow(() -> new RuntimeException(String.format("参数 %s 引用的参数 %s 不存在。", name, nodeParamPath.getOutputParamName())));
        }

        // add ArrayParamDefinition
        // 如果引用的是同块同级参数，需要将其包裹为ArrayParamDefinition（设计时、运行时都是这种情况）
        // 如果当前节点是块节点、引用内部节点参数或动作节点引用自己的参数（生效于动作节点只有一个输出参数且输出参数不需要重命名时）。此时认为需要在块数据参数上下文中观察与计算，搜集所有数据参数
        int referenceBlockNodeId = flow.getBlockNodeIdByActionId(paramDef.getReferencePath().getNodeIdAtInt());
        if (referenceBlockNodeId == action.getId()) {
            paramDef = wrapperArrayParamDefinition(paramDef);
        }

        // 是否是消息型变量
        MessageType messageType = MessageType.parse(type);
        if (messageType != null) {
            paramDef = wrapperMessageParamDefinition(messageType, paramDef);
        }
        return paramDef;
    }

    /**
     * Parses the full path and delegates to the core lookup. Custom properties are passed as null,
     * so wrapperParamDefinition replaces any the resolved definition had with null.
     */
    private static Optional<ParamDefinition> createReferenceParam(ParamDirection direction,
                                                                  String name,
                                                                  String desc,
                                                                  String typeStr,
                                                                  String referenceParam,
                                                                  ParentParamFinder paramFinder) {
        NodeParamPath nodeParamPath = ParamPathHelper.parseFullPath(referenceParam);
        Optional<ParamDefinition> referenceParamDefinition = createReferenceParam(name,
                nodeParamPath.getNodeId(),
                nodeParamPath.getOutputParamName(),
                nodeParamPath.getPropertyPathString(),
                paramFinder);
        return referenceParamDefinition.flatMap(paramDefinition ->
                wrapperParamDefinition(direction,
                        desc,
                        typeStr,
                        null,
                        paramDefinition));
    }

    /**
     * Same lookup, driven by an existing definition's reference path and carrying over its
     * direction, description and custom properties.
     */
    private static Optional<ParamDefinition> createReferenceParam(ParamDefinition originParamDefinition,
                                                                  ParentParamFinder paramFinder) {
        NodeParamPath nodeParamPath = originParamDefinition.getReferencePath();
        Optional<ParamDefinition> referenceParamDefinition = createReferenceParam(originParamDefinition.getName(),
                nodeParamPath.getNodeId(),
                nodeParamPath.getOutputParamName(),
                nodeParamPath.getPropertyPathString(),
                paramFinder);
        return referenceParamDefinition.flatMap(paramDefinition ->
                wrapperParamDefinition(originParamDefinition.getDirection(),
                        originParamDefinition.getDescription(),
                        originParamDefinition.getType().toString(),
                        originParamDefinition.getCustomProperties(),
                        paramDefinition));
    }

    /**
     * Changes the given definition in place and returns it in a non-empty Optional. Description
     * and custom properties are overwritten even when null, while direction and visibility change
     * only for a non-null direction.
     */
    private static Optional<ParamDefinition> wrapperParamDefinition(ParamDirection direction,
                                                                    String desc,
                                                                    String typeStr,
                                                                    Map<String, String> customProperties,
                                                                    ParamDefinition referenceParamDefinition) {
        ParamDefinition paramDef = referenceParamDefinition;
        // 设置参数方向和可见性
        if (direction != null) {
            referenceParamDefinition.setDirection(direction);
            setVisibilityByDirection(paramDef, direction);
        }
        paramDef.setDescription(desc);
        paramDef.setCustomProperties(customProperties);
        return Optional.of(paramDef);
    }

    private static ParamDefinition wrapperMessageParamDefinition(MessageType messageType, ParamDefinition originParamDefinition) {
        return MessageParamDefinition.from(originParamDefinition, messageType);
    }

    /**
     * Wraps a definition as the item of an array with the same name. The reference path moves to
     * the array only for a same-kind reference, and a constant value is copied when present. The
     * original's direction must be non-null, since setVisibilityByDirection switches on it and a
     * switch on null throws NullPointerException.
     */
    public static ParamDefinition wrapperArrayParamDefinition(ParamDefinition originParamDefinition) {
        ParamDefinition paramDefinition = new ArrayParamDefinition(originParamDefinition.getName(), originParamDefinition);
        if (originParamDefinition.isReference() && !originParamDefinition.isHeterogeneousReference()) {
            paramDefinition.setReferencePath(originParamDefinition.getReferencePath());
        }
        if (originParamDefinition.isConstant()) {
            paramDefinition.setConstantValue(originParamDefinition.getConstantValue());
        }
        paramDefinition.setDirection(originParamDefinition.getDirection());

        setVisibilityByDirection(paramDefinition, originParamDefinition.getDirection());
        return paramDefinition;
    }

    /**
     * 创建引用类型参数
     */
    private static Optional<ParamDefinition> createReferenceParam(String name,
                                                                  String sourceNodeId,
                                                                  String sourceParamName,
                                                                  String sourceParamPath,
                                                                  ParentParamFinder paramFinder) {
        Optional<ParamDefinition> sourceParamDef = paramFinder.findParentParam(sourceNodeId, sourceParamName);
        return sourceParamDef.map(paramDefinition -> {

            // A new path is built from the node id and parameter name and then given the property
            // path parsed from the source path string, so the resolved reference points at the
            // named sub-property, if any.
            NodeParamPath nodeParamPath = ParamPathBuilder.from(sourceNodeId, sourceParamName).build();
            List<String> propertyPath = ParamPathHelper.parsePropertyPath(sourceParamPath);
            nodeParamPath.setPropertyPath(propertyPath);

            // 如果是引用子属性，需要构建复合参数的子属性引用来源
            // 场景补充：在面向对象下，一个参数可能包含多个子参数，因此一个引用参数也可能包含多个子引用参数。如果不进行解析可能会陷入循环调用的情况
            // 例：当前即将创建的引用参数 A，引用参数 B，参数 B 是一个复合参数，包含子参数 B0，子引用参数 B1,B2。子引用参数 B1,B2 同样引用了 A，就会陷入循环引用的嵌套调用。
            return ParamReferenceHelper.resolveReference(name, paramDefinition, nodeParamPath);
        });
    }

    /**
     * 根据参数方向设置可见性
     */
    private static void setVisibilityByDirection(ParamDefinition paramDefinition, ParamDirection direction) {
        switch (direction) {
            case INPUT:
                paramDefinition.setVisibility(ParamVisibility.PRIVATE);
                break;
            case OUTPUT:
                // 可编辑的输出参数都可见
                paramDefinition.setVisibility(ParamVisibility.PUBLIC);
                break;
            case BOTH:
                paramDefinition.setVisibility(ParamVisibility.PUBLIC);
                break;
        }
    }

    /**
     * 创建数组元素参数
     */
    private static ParamDefinition buildItemParamDefinition(ParamType type) {
        switch (type) {
            case OBJECT:
                // 数组中的对象参数名为item
                return new ObjectParamDefinition("item");
            case STRING:
            case FLOAT:
            case INTEGER:
            case BOOLEAN:
            case DATE:
                // 数组中的基本类型参数名为item
                return new BasicParamDefinition("item", type);
            default:
                return new BasicParamDefinition("item", ParamType.STRING);
        }
    }
}
