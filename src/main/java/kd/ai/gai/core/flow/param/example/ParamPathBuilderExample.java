/*
 * Builds NodeParamPath objects and reference strings from a node id, one of its output parameter
 * names and a chain of property, index and wildcard steps, and prints each result to the console.
 * main runs three independent demos one after another, and they share no state. The second demo
 * also parses a reference string back into a NodeParamPath and turns it into text again with
 * ParamPathHelper. The third passes reference strings made by the builder to
 * ParamDefinitionBuilder, so the resulting definitions carry them as reference paths.
 */
package kd.ai.gai.core.flow.param.example;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.builder.ParamPathBuilder;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;

/**
 * 参数引用路径构建器使用示例
 * 演示如何使用ParamPathBuilder构建参数引用路径
 */
public class ParamPathBuilderExample {

    /**
     * Each demo is an instance method, but the class has no fields, so one instance serves all
     * three calls.
     */
    public static void main(String[] args) {
        ParamPathBuilderExample example = new ParamPathBuilderExample();
        
        // 基本路径构建示例
        example.basicPathBuilding();
        
        // 字符串表示和解析示例
        example.referenceStringExample();
        
        // 参数定义中使用路径示例
        example.paramDefinitionExample();
    }
    
    /**
     * 基本路径构建示例
     */
    public void basicPathBuilding() {
        // Each chain starts from a node id and one output parameter of that node, appends steps,
        // and build() returns the NodeParamPath that println prints through its toString.
        System.out.println("=== 基本路径构建示例 ===");
        
        // 构建一个简单路径: userData
        NodeParamPath simplePath = ParamPathBuilder.from("userNode", "userData")
                .build();
        System.out.println("简单路径: " + simplePath);
        
        // 构建带属性的路径: userData.profile.name
        NodeParamPath propertyPath = ParamPathBuilder.from("userNode", "userData")
                .property("profile")
                .property("name")
                .build();
        System.out.println("属性路径: " + propertyPath);
        
        // 构建数组索引路径: orders[0].items[2].price
        NodeParamPath arrayIndexPath = ParamPathBuilder.from("orderNode", "orders")
                .index(0)
                .property("items")
                .index(2)
                .property("price")
                .build();
        // Going by the existing comments, index positions count from zero, so 0 and 2 here pick
        // the first order and the third item.
        System.out.println("数组索引路径: " + arrayIndexPath);
        
        // 构建通配符路径: orders[*]
        NodeParamPath wildcardPath = ParamPathBuilder.from("orderNode", "orders")
                .allItems()
                .build();
        System.out.println("通配符路径: " + wildcardPath);
        
        // 构建通配符属性路径: users[*].email
        NodeParamPath wildcardPropertyPath = ParamPathBuilder.from("userNode", "users")
                .allItemsProperty("email")
                .build();
        System.out.println("通配符属性路径: " + wildcardPropertyPath);
        
        // 构建复杂嵌套路径: departments[*].employees[*].skills[*]
        NodeParamPath complexPath = ParamPathBuilder.from("companyNode", "departments")
                .allItems()
                .property("employees")
                .allItemsProperty("skills")
                .allItems()
                .build();
        // This chain uses both wildcard forms: allItemsProperty("skills") puts the wildcard on
        // employees and names the next property in one call, and the final allItems() puts the
        // wildcard on skills itself.
        System.out.println("复杂嵌套路径: " + complexPath);
    }
    
    /**
     * 引用字符串和解析示例
     */
    public void referenceStringExample() {
        // buildReferenceString ends a chain in place of build() and returns text rather than a
        // NodeParamPath; this text is the form that ParamDefinitionBuilder.reference accepts in
        // the last demo.
        System.out.println("\n=== 引用字符串示例 ===");
        
        // 从构建器构建引用字符串
        String simpleRef = ParamPathBuilder.from("userNode", "userData")
                .property("profile")
                .buildReferenceString();
        System.out.println("简单引用字符串: " + simpleRef);
        
        // 构建带数组索引的引用字符串
        String arrayRef = ParamPathBuilder.from("orderNode", "items")
                .index(1)
                .property("details")
                .buildReferenceString();
        System.out.println("数组引用字符串: " + arrayRef);
        
        // 构建通配符路径
        String wildcardRef = ParamPathBuilder.from("userNode", "users")
                .allItemsProperty("email")
                .buildReferenceString();
        System.out.println("通配符引用字符串: " + wildcardRef);
        
        // 从字符串解析复杂路径
        String complexRefString = "companyNode.departments[*].employees[*].name";
        // The text starts with the node id and the output parameter, then alternates wildcards and
        // property names, which is the shape the builder chains above describe.
        NodeParamPath parsedPath = ParamPathBuilder.parseReferenceString(complexRefString);
        
        // The three getters read the parsed result as a node id, an output parameter name and a
        // list of segments after it; only the size of that list is printed.
        System.out.println("解析的路径节点ID: " + parsedPath.getNodeId());
        System.out.println("解析的路径参数名: " + parsedPath.getOutputParamName());
        System.out.println("解析的路径段数量: " + parsedPath.getPropertyPath().size());
        
        // 回到字符串表示
        String reBuiltString = ParamPathHelper.toString(parsedPath);
        // The check that follows compares with String.equals, so it prints true only when the
        // rebuilt text matches the input exactly, character for character.
        System.out.println("重建的引用字符串: " + reBuiltString);
        
        // 验证解析和重建是一致的
        System.out.println("与原始字符串一致: " + complexRefString.equals(reBuiltString));
    }
    
    /**
     * 参数定义中使用路径示例
     */
    public void paramDefinitionExample() {
        System.out.println("\n=== 参数定义中使用路径示例 ===");
        
        // 创建字符串参数，从用户节点的名称引用
        ParamDefinition userNameParam = ParamDefinitionBuilder.string("userName")
                .reference(
                        ParamPathBuilder.from("userNode", "userData")
                        .property("name")
                        .buildReferenceString())
                .build();
        
        // getReferencePath prints what reference(...) stored on the definition; here that value
        // comes from buildReferenceString rather than being written by hand.
        System.out.println("用户名参数引用: " + userNameParam.getReferencePath());
        
        // 创建对象参数，从订单节点的第一个订单引用
        ParamDefinition firstOrderParam = ParamDefinitionBuilder.object("firstOrder")
                .reference(
                        ParamPathBuilder.from("orderNode", "orders")
                        .index(0)
                        .buildReferenceString())
                .build();
        
        System.out.println("第一个订单参数引用: " + firstOrderParam.getReferencePath());
        
        // 创建字符串数组参数，引用节点123的user输出
        ParamDefinition allUserEmailsParam = ParamDefinitionBuilder.stringArray("allUserEmails")
                .reference(
                        ParamPathBuilder.from("123", "user")
                        .buildReferenceString())
                .build();
        
        // This reference adds no steps after the output parameter, so it names the whole user
        // output of node 123.
        System.out.println("所有用户邮箱参数引用: " + allUserEmailsParam.getReferencePath());
    }
}
