/*
 * Defines the start node of a flow: its input and output parameters share one default group, and a
 * separate system group holds built-in dynamic parameters. Before references are compiled,
 * compileParamReference calls addSystemParamDefinition. That method first strips reserved system
 * names from the input group, then adds any missing system definitions. Each group edit reads the
 * group's list, changes it, then clears the group and re-adds the list.
 */
package kd.ai.gai.core.engine.flow;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.FormatDateParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamSource;

public class Start extends Action {

    /**
     * Group for the built-in system.* definitions, kept apart from the default input and output
     * group.
     */
    public static final String SYSTEM_GROUP = "system";
  
    /**
     * Stored and returned only through its accessors; no logic in this class reads it.
     */
    @Deprecated
    private List<Var> inputVars;

    @Override
    public String getInputParamGroup() {
        // Same group name as getOutputParamGroup, so the start node's input and output parameters
        // sit in one group.
        return "DEFAULT_GROUP";
    }

    @Override
    public String getOutputParamGroup() {
        return "DEFAULT_GROUP";
    }

    public List<Var> getInputVars() {
        return inputVars;
    }

    public void setInputVars(List<Var> inputVars) {
        this.inputVars = inputVars;
    }

    /**
     * 补充系统参数定义后再编译参数引用
     */
    @Override
    public void compileParamReference(Flow flow) {
        // Runs first so the system group is complete before the base class compiles references for
        // this flow.
        addSystemParamDefinition();
        super.compileParamReference(flow);
    }

    

    /**
     * Ensures seven system parameters exist. Existing definitions are never replaced. Each missing
     * one is built as a dynamic, public parameter usable as input and output, with a display name
     * equal to its name.
     */
    public void addSystemParamDefinition() {
        removeSystemParamFromInputParams();
        List<ParamDefinition> systemParams = getParamByGroup(SYSTEM_GROUP);
        // Indexes the group as it was before any additions; Collectors.toMap throws
        // IllegalStateException if two system definitions share a name.
        Map<String, ParamDefinition> mapSystemParams = systemParams.stream().collect(Collectors.toMap(ParamDefinition::getName, Function.identity()));
        // Set when any definition is added; only then is the system group rewritten at the end.
        boolean isNeedSave = false;
        if (!mapSystemParams.containsKey("system.user_input")) {
            BasicParamDefinition paramDefinition = ParamDefinitionBuilder.string("system.user_input").description("用户输入").asBoth().makePublic().build();
            paramDefinition.setSource(ParamSource.DYNAMIC);
            paramDefinition.setDisplayName("system.user_input");
            systemParams.add(paramDefinition);
            isNeedSave = true;
        }
        if (!mapSystemParams.containsKey("system.chat_sessionid")) {
            BasicParamDefinition paramDefinition = ParamDefinitionBuilder.string("system.chat_sessionid").description("会话ID").asBoth().makePublic().build();
            paramDefinition.setSource(ParamSource.DYNAMIC);
            paramDefinition.setDisplayName("system.chat_sessionid");
            systemParams.add(paramDefinition);
            isNeedSave = true;
        }
        if (!mapSystemParams.containsKey("system.skill_id")) {
            BasicParamDefinition paramDefinition = ParamDefinitionBuilder.string("system.skill_id").description("技能ID").asBoth().makePublic().build();
            paramDefinition.setSource(ParamSource.DYNAMIC);
            paramDefinition.setDisplayName("system.skill_id");
            systemParams.add(paramDefinition);
            isNeedSave = true;
        }
        // Runs on every call, even when nothing else changes.
        removeParam(SYSTEM_GROUP, "system.user_chat_history");
        if (!mapSystemParams.containsKey("system.chat_history")) {
            BasicParamDefinition paramDefinition = ParamDefinitionBuilder.string("system.chat_history").description("旧的会话历史，不推荐使用，不显示").asBoth().makePublic().build();
            paramDefinition.setSource(ParamSource.DYNAMIC);
            paramDefinition.setDisplayName("system.chat_history");
            systemParams.add(paramDefinition);
            isNeedSave = true;
        }
        if (!mapSystemParams.containsKey("system.chat_environment")) {
            BasicParamDefinition paramDefinition = ParamDefinitionBuilder.string("system.chat_environment").description("使用环境，用于区分使用入口是侧边栏或移动端").asBoth().makePublic().build();
            paramDefinition.setSource(ParamSource.DYNAMIC);
            paramDefinition.setDisplayName("system.chat_environment");
            systemParams.add(paramDefinition);
            isNeedSave = true;
        }
        // An array whose items are objects with string properties id, name and url.
        if (!mapSystemParams.containsKey("system.files")) {
            ObjectParamDefinition itemParamDefinition = ParamDefinitionBuilder.object("historyItem")
                    .property(ParamDefinitionBuilder.string("id").description("附件ID").build())
                    .property(ParamDefinitionBuilder.string("name").description("附件名称").build())
                    .property(ParamDefinitionBuilder.string("url").description("附件URL").build()).build();
            ArrayParamDefinition paramDefinition = ParamDefinitionBuilder.objectArray("system.files", itemParamDefinition).description("附件集合").asBoth().makePublic().build();
            paramDefinition.setSource(ParamSource.DYNAMIC);
            paramDefinition.setDisplayName("system.files");
            systemParams.add(paramDefinition);
            isNeedSave = true;
        }
        if (!mapSystemParams.containsKey("system.execute_date")) {
            FormatDateParamDefinition paramDefinition = ParamDefinitionBuilder.formatDate("system.execute_date").format("yyyy-MM-dd").description("任务流执行日期").asBoth().makePublic().build();
            paramDefinition.setSource(ParamSource.DYNAMIC);
            paramDefinition.setDisplayName("system.execute_date");
            systemParams.add(paramDefinition);
            isNeedSave = true;
        }

        // Example: a group holding only system.user_input gets six definitions added, so it is
        // cleared and re-added with seven; a group already holding all seven is left as is.
        if (isNeedSave) {
            clearGroupParams(SYSTEM_GROUP);
            addParams(SYSTEM_GROUP, systemParams);
        }
    }

    /**
     * 将system系统变量从inputParams中删除
     */
	private void removeSystemParamFromInputParams() {
		List<ParamDefinition> inputParams = getParamByGroup(getInputParamGroup());
        Iterator<ParamDefinition> iterator = inputParams.iterator();
        // Iterator.remove drops entries while iterating without a ConcurrentModificationException.
        while (iterator.hasNext()) {
            ParamDefinition paramDefinition = iterator.next();
            // 系统内部变量从输入参数中移除
            switch(paramDefinition.getName()) {
                // Only these four names are removed; the cases fall through to an empty default,
                // so every other name stays.
                case "system.user_input":
                case "system.chat_sessionid":
                case "system.chat_history":
                case "system.chat_environment":
                    iterator.remove();
                default:
            }
        }
        // The group is cleared and rewritten on every call, even when nothing was removed.
        clearGroupParams(getInputParamGroup());
        addParams(getInputParamGroup(), inputParams);
	}
    

}
