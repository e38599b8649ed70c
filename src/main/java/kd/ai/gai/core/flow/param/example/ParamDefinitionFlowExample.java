/*
 * Builds and runs a three-node flow whose process node reads a structured person variable and
 * writes a structured result variable, then checks whether the runtime state survives a round trip
 * through toJson and fromJson. main runs the steps in a fixed order: createFlow declares
 * variables, input, output, nodes and transitions; createInputData builds a person value;
 * runtime.execute runs it; testSerialization compares the original and restored runtimes. The
 * definitions are rebuilt on every call, and ProcessApplication calls createResultParamDefinition
 * itself, so the declared result variable and the value it produces come from the same method.
 */
package kd.ai.gai.core.flow.param.example;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.builder.ParamValueBuilder;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FC;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowBuilder;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;

/**
 * 复杂参数流程实例支持示例
 * 演示如何在流程中使用复杂参数类型，并支持序列化/反序列化
 */
public class ParamDefinitionFlowExample {

    public static void main(String[] args) {
        // 1. 创建包含复杂参数的流程
        Flow flow = createFlow();
        
        // 2. 创建流程实例
        FlowRuntime runtime = flow.newInstance("instance-1");
        
        // 3. 准备输入数据
        Object inputData = createInputData();
        
        // 4. 执行流程
        System.out.println("执行流程...");
        // The person value is the flow input; the process node wired in createFlow is where
        // ProcessApplication.invoke reads "person" and sets "result".
        runtime.execute(inputData);
        
        // 5. 获取输出结果
        Object result = runtime.getOutput().get(0);
        // Outputs are read by position, and createFlow adds only "result" as an output, so index 0
        // is where that value is looked up.
        System.out.println("\n执行结果: " + result);
        
        // 6. 测试序列化和反序列化
        testSerialization(flow, runtime);
    }
    
    /**
     * 创建流程定义
     */
    private static Flow createFlow() {
        System.out.println("创建流程定义...");
        
        // 创建FlowBuilder
        FlowBuilder fb = FC.getFactory().newInstance("complexParamFlow", "复杂参数流程示例");
        
        // 创建复杂参数定义
        ParamDefinition personParam = createPersonParamDefinition();
        ParamDefinition resultParam = createResultParamDefinition();
        
        // 添加变量
        fb.variable("v1", "person", "人员信息", personParam);
        // The second argument is the variable name that addInput, addOutput, e.get, e.set and
        // runtime.get all refer to by string literal; renaming it means changing every one of
        // those literals.
        fb.variable("v2", "result", "处理结果", resultParam);
        
        // 设置输入输出
        fb.addInput("person");
        fb.addOutput("result");
        
        // 创建节点
        // 创建开始节点
        fb.node("start", "开始节点").asStart();
        
        // 创建处理节点 - 使用实现Application接口的类
        fb.node("process", "处理节点").biz(new ProcessApplication());
        
        // 创建结束节点
        fb.node("end", "结束节点").asEnd();
        
        // 创建连线
        fb.transition("t1", "开始到处理", "start", "process", Transition.Type.NORMAL);
        // Transitions link start to process to end by node id, so these strings must match the ids
        // given to node above.
        fb.transition("t2", "处理到结束", "process", "end", Transition.Type.NORMAL);
        
        // 构建流程
        return fb.end();
    }
    
    /**
     * 创建人员参数定义
     */
    private static ParamDefinition createPersonParamDefinition() {
        // 创建联系方式定义
        ObjectParamDefinition contactDef = ParamDefinitionBuilder.object("contact")
            .property(ParamDefinitionBuilder.string("type")
                .required(true).build())
            .property(ParamDefinitionBuilder.string("value")
                .required(true).build())
            .build();
        
        // 创建人员信息定义
        return ParamDefinitionBuilder.object("person")
            .asInput()
            .required(true)
            .property(ParamDefinitionBuilder.string("name")
                .required(true).build())
            .property(ParamDefinitionBuilder.integer("age").build())
            .property(ParamDefinitionBuilder.array("contacts", contactDef).build())
            .build();
    }
    
    /**
     * 创建结果参数定义
     */
    private static ParamDefinition createResultParamDefinition() {
        // 创建处理后的联系方式定义
        ObjectParamDefinition contactDef = ParamDefinitionBuilder.object("contact")
            .property(ParamDefinitionBuilder.string("type").build())
            .property(ParamDefinitionBuilder.string("value").build())
            .build();
        
        // 创建处理结果定义
        return ParamDefinitionBuilder.object("result")
            .asOutput()
            .property(ParamDefinitionBuilder.bool("success").build())
            .property(ParamDefinitionBuilder.string("message").build())
            .property(ParamDefinitionBuilder.string("processedName").build())
            .property(ParamDefinitionBuilder.array("processedContacts", contactDef).build())
            .property(ParamDefinitionBuilder.date("processTime").build())
            .build();
    }
    
    /**
     * 创建输入数据
     */
    private static Object createInputData() {
        // A fresh person definition is built here, so each key passed to setValue and array
        // ("name", "age", "contacts", "type", "value") has to match a property declared in
        // createPersonParamDefinition or its contact definition.
        System.out.println("创建输入数据...");
        
        // 使用ParamValueBuilder创建输入数据
        return ParamValueBuilder.forDefinition(createPersonParamDefinition())
            .setValue("name", "张三")
            .setValue("age", 30)
            .array("contacts", contacts -> {
                // Each object call adds one contact element in call order; the contact definition
                // marks both type and value as required, so both are set each time.
                contacts.object(c -> c
                    .setValue("type", "PHONE")
                    .setValue("value", "13800138000")
                );
                contacts.object(c -> c
                    .setValue("type", "EMAIL")
                    .setValue("value", "example@example.com")
                );
            })
            .build();
    }
    
    /**
     * 测试序列化和反序列化
     */
    private static void testSerialization(Flow flow, FlowRuntime runtime) {
        System.out.println("\n测试序列化和反序列化...");
        
        // Any exception from serializing, restoring or comparing is caught and printed, so main
        // still returns normally when the round trip fails.
        try {
            // 1. 序列化流程状态
            Map<String, Object> serializedState = runtime.toJson();
            System.out.println("已序列化流程状态");

            // 2. 反序列化流程状态
            FlowRuntime restoredRuntime = flow.fromJson(serializedState);
            // The restored runtime is produced by the same flow object that created runtime, from
            // the map alone.
            System.out.println("已反序列化为新的流程实例");
            
            // 3. 验证数据是否一致
            Object originalPerson = runtime.get("person");
            Object restoredPerson = restoredRuntime.get("person");
            
            System.out.println("验证person变量序列化/反序列化:");
            System.out.println("- 原始person: " + originalPerson);
            System.out.println("- 恢复后person: " + restoredPerson);
            
            // Objects.equals relies on the values' own equals; for Map and List values that means
            // element-wise equality, where Integer 30 and Long 30 count as different.
            boolean personEquals = Objects.equals(originalPerson, restoredPerson);
            System.out.println("person对象一致性: " + personEquals);
            
            // 如果person不等，进行详细比较
            if (!personEquals && originalPerson instanceof Map && restoredPerson instanceof Map) {
                Map<?, ?> origMap = (Map<?, ?>) originalPerson;
                Map<?, ?> restMap = (Map<?, ?>) restoredPerson;
                
                System.out.println("详细比较:");
                System.out.println("- 名称一致: " + Objects.equals(origMap.get("name"), restMap.get("name")));
                System.out.println("- 年龄一致: " + Objects.equals(origMap.get("age"), restMap.get("age")));
                
                // 检查联系方式
                List<?> origContacts = (List<?>) origMap.get("contacts");
                // The casts expect contacts to be stored as a List; any other type throws
                // ClassCastException, which the outer catch reports.
                List<?> restContacts = (List<?>) restMap.get("contacts");
                boolean contactsEqual = Objects.equals(origContacts, restContacts);
                System.out.println("- 联系方式一致: " + contactsEqual);
                
                if (!contactsEqual && origContacts != null && restContacts != null) {
                    System.out.println("  联系方式数量: 原始=" + origContacts.size() + ", 恢复=" + restContacts.size());
                    // Only indices present in both lists are compared, e.g. sizes 2 and 1 give
                    // minSize 1, so only contact[0] is checked and the extra element shows only in
                    // the size line.
                    int minSize = Math.min(origContacts.size(), restContacts.size());
                    for (int i = 0; i < minSize; i++) {
                        Object origItem = origContacts.get(i);
                        Object restItem = restContacts.get(i);
                        System.out.println("  联系方式[" + i + "]一致: " + Objects.equals(origItem, restItem));
                    }
                }
            }
            
            // Both outputs are read at index 0, as in main, so result equality compares whatever
            // each runtime returns there, including the processTime date.
            Object originalResult = runtime.getOutput().get(0);
            Object restoredResult = restoredRuntime.getOutput().get(0);
            boolean resultEquals = Objects.equals(originalResult, restoredResult);
            System.out.println("result对象一致性: " + resultEquals);
            
            // The test counts as passed only when both person and result compare equal.
            System.out.println("序列化/反序列化测试" + ((personEquals && resultEquals) ? "成功" : "失败"));
        } catch (Exception e) {
            System.err.println("序列化/反序列化测试失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 处理节点的Application实现类
     */
    static class ProcessApplication implements Application {
        @Override
        public void compile(VariableScope scope) {
            // 编译时验证，这里不需要特殊处理
        }

        /**
         * Reads "person" as a Map, derives the result fields from it and stores the built value
         * under "result"; the unchecked casts expect a Map holding a List of Maps under contacts,
         * and a missing person fails with NullPointerException at person.get.
         */
        @Override
        public void invoke(Execution e) {
            System.out.println("处理数据...");
            
            // 获取输入数据
            Map<String, Object> person = (Map<String, Object>) e.get("person");
            String name = (String) person.get("name");
            // contacts may be null, which the array callback checks; a null name just becomes the
            // text "null" inside processedName through string concatenation.
            List<Map<String, Object>> contacts = (List<Map<String, Object>>) person.get("contacts");
            
            // 使用ParamValueBuilder创建结果
            Object result = ParamValueBuilder.forDefinition(createResultParamDefinition())
                .setValue("success", true)
                .setValue("message", "处理成功")
                .setValue("processedName", "处理后: " + name)
                .setValue("processTime", new Date())
                .array("processedContacts", resultContacts -> {
                    // With no contacts no object call is made, so processedContacts gets no
                    // elements instead of the node failing.
                    if (contacts != null) {
                        for (Map<String, Object> contact : contacts) {
                            // Each input contact becomes one output element with the same type and
                            // its value prefixed, e.g. value X becomes "已验证: X".
                            resultContacts.object(c -> c
                                .setValue("type", contact.get("type"))
                                .setValue("value", "已验证: " + contact.get("value"))
                            );
                        }
                    }
                })
                .build();
            
            // 设置结果变量
            e.set("result", result);
        }
    }
}
