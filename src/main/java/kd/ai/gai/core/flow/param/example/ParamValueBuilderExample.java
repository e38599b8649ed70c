/*
 * Fills parameter values that follow definitions made with ParamDefinitionBuilder: basic types,
 * objects, string arrays, objects that nest arrays of objects, and an array whose items are picked
 * in a loop. Scalars go in through setValue. Nested objects and arrays go in through object(...)
 * and array(...), each of which hands a sub-builder to a lambda, and build() returns a plain
 * Object. The demos cast that result to Map and List to read fields back, so they rely on objects
 * coming back as maps and arrays as lists. main runs the five demos in sequence, and they share no
 * state.
 */
package kd.ai.gai.core.flow.param.example;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.builder.ParamValueBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;

/**
 * 参数值构建器示例
 */
public class ParamValueBuilderExample {
    
    public static void main(String[] args) {
        // 基本参数示例
        basicParamExample();
        
        // 对象参数示例
        objectExample();
        
        // 数组参数示例
        arrayExample();
        
        // 嵌套结构示例
        nestedStructureExample();
        
        // 动态构建示例
        dynamicBuildingExample();
    }
    
    /**
     * 基本参数示例
     */
    public static void basicParamExample() {
        // Every field marked required(true) in these demos gets a value, so no demo builds a value
        // with a required field left out.
        System.out.println("=== 基本类型参数示例 ===");
        
        // 创建字符串参数定义
        BasicParamDefinition stringDef = ParamDefinitionBuilder.string("message")
                .description("消息内容")
                .required(true)
                .build();
        
        // 使用建造者构建参数值
        Object stringValue = ParamValueBuilder.forDefinition(stringDef)
                .setValue("Hello Lambda World!")
                .build();
        
        // A definition can be passed to several forDefinition calls; integerDef below is used once
        // with a number and once with the string "100".
        System.out.println("字符串参数: " + stringValue);
        
        // 创建整数参数定义
        BasicParamDefinition integerDef = ParamDefinitionBuilder.integer("count")
                .description("计数")
                .required(true)
                .build();
        
        // 使用建造者构建参数值
        Object integerValue = ParamValueBuilder.forDefinition(integerDef)
                .setValue(42)
                .build();
        
        System.out.println("整数参数: " + integerValue);
        
        // 测试类型转换 - 输入字符串自动转换为整数
        Object convertedValue = ParamValueBuilder.forDefinition(integerDef)
                .setValue("100")
                .build();
        
        // getClass() shows which type build() produced from the string input; this line throws
        // NullPointerException if build() returned null.
        System.out.println("转换后的整数: " + convertedValue + " (" + convertedValue.getClass().getSimpleName() + ")");
    }
    
    /**
     * 对象参数示例
     */
    public static void objectExample() {
        // addressDef becomes the user's "address" property. object("address", ...) below fills
        // that nested value through a lambda that receives a builder for it, and zipCode is set
        // there even though it is not marked required.
        System.out.println("\n=== 对象参数示例 ===");
        
        // 创建地址对象参数定义
        ObjectParamDefinition addressDef = ParamDefinitionBuilder.object("address")
                .property(ParamDefinitionBuilder.string("street").required(true).build())
                .property(ParamDefinitionBuilder.string("city").required(true).build())
                .property(ParamDefinitionBuilder.string("zipCode").build())
                .build();
        
        // 创建用户对象参数定义
        ObjectParamDefinition userDef = ParamDefinitionBuilder.object("user")
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(ParamDefinitionBuilder.integer("age").build())
                .property(ParamDefinitionBuilder.string("email").build())
                .property(addressDef)
                .build();
        
        // 使用建造者构建完整用户对象
        Object userValue = ParamValueBuilder.forDefinition(userDef)
                .setValue("name", "John Doe")
                .setValue("age", 30)
                .setValue("email", "john@example.com")
                .object("address", address -> 
                        address.setValue("street", "123 Main St")
                               .setValue("city", "Anytown")
                               .setValue("zipCode", "12345")
                )
                .build();
        
        // Concatenation prints the result through its toString, so the text shown depends on the
        // concrete map type that build() returned.
        System.out.println("用户对象: " + userValue);
        
        // 获取嵌套对象中的属性
        Map<String, Object> user = (Map<String, Object>) userValue;
        // The casts are unchecked: if build() returned something other than a Map,
        // ClassCastException is thrown at the cast, or at the nested address lookup.
        System.out.println("用户名: " + user.get("name"));
        Map<String, Object> address = (Map<String, Object>) user.get("address");
        // Map.get returns null for a key the builder did not store, and the concatenation then
        // prints "null" rather than failing.
        System.out.println("地址: " + address.get("street") + ", " + address.get("city"));
    }
    
    /**
     * 数组参数示例
     */
    public static void arrayExample() {
        // array(...) hands an items builder to the lambda. item adds one value per call, while
        // items adds each element of a collection, as the second build below shows.
        System.out.println("\n=== 数组参数示例 ===");
        
        // 创建字符串数组参数定义 - 使用专用构建方法
        ArrayParamDefinition tagsArrayDef = ParamDefinitionBuilder.stringArray("tags")
                .description("标签列表")
                .build();
        
        // 使用建造者构建字符串数组
        Object tagsValue = ParamValueBuilder.forDefinition(tagsArrayDef)
                .array(items -> 
                    items.item("java")
                         .item("spring")
                         .item("database")
                )
                .build();
        
        System.out.println("标签数组: " + tagsValue);
        
        // 使用集合直接创建数组
        List<String> technologies = Arrays.asList("cloud", "microservice", "docker", "kubernetes");
        // tagsArrayDef is used again, so both arrays are built against the same string-array
        // definition.
        Object techsValue = ParamValueBuilder.forDefinition(tagsArrayDef)
                .array(items -> items.items(technologies))
                .build();
        
        System.out.println("技术标签数组: " + techsValue);
    }
    
    /**
     * 复杂嵌套结构示例
     */
    public static void nestedStructureExample() {
        // The project start dates go back 180 and 90 days. 180*24*60*60 is still an int
        // (15,552,000), and multiplying by the long literal 1000L gives 15,552,000,000
        // milliseconds, which is larger than Integer.MAX_VALUE (2,147,483,647). If the literal
        // were 1000 instead, the int product would overflow and produce a wrong date.
        System.out.println("\n=== 嵌套结构示例 ===");
        
        // 创建联系方式对象参数定义
        ObjectParamDefinition contactDef = ParamDefinitionBuilder.object("contact")
                .property(ParamDefinitionBuilder.string("type").required(true).build())
                .property(ParamDefinitionBuilder.string("value").required(true).build())
                .build();
        
        // 创建联系方式数组参数定义 - 使用专用方法
        ArrayParamDefinition contactsArrayDef = ParamDefinitionBuilder.array("contacts", contactDef)
                .description("联系方式列表")
                .build();
        
        // 创建项目对象参数定义
        ObjectParamDefinition projectDef = ParamDefinitionBuilder.object("project")
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(ParamDefinitionBuilder.string("description").build())
                .property(ParamDefinitionBuilder.date("startDate").required(true).build())
                .build();
        
        // 创建项目数组参数定义 - 使用专用方法
        ArrayParamDefinition projectsArrayDef = ParamDefinitionBuilder.array("projects", projectDef)
                .description("项目列表")
                .build();
        
        // 创建人员资料对象参数定义
        ObjectParamDefinition profileDef = ParamDefinitionBuilder.object("profile")
                .property(ParamDefinitionBuilder.string("id").required(true).build())
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(ParamDefinitionBuilder.string("title").build())
                .property(ParamDefinitionBuilder.integer("experience").build())
                .property(ParamDefinitionBuilder.stringArray("skills").build())
                .property(contactsArrayDef)
                .property(projectsArrayDef)
                .build();
        
        // 使用建造者构建完整人员资料对象
        Object profileValue = ParamValueBuilder.forDefinition(profileDef)
                .setValue("id", "EMP-12345")
                .setValue("name", "Jane Smith")
                .setValue("title", "Senior Developer")
                .setValue("experience", 8)
                // 技能列表
                .array("skills", items -> items.items(Arrays.asList("Java", "Spring", "React", "Docker")))
                // 联系方式数组
                .array("contacts", items -> 
                    items.object(contact -> contact
                            .setValue("type", "email")
                            .setValue("value", "jane@example.com"))
                         .object(contact -> contact
                            .setValue("type", "phone")
                            .setValue("value", "123-456-7890"))
                         .object(contact -> contact
                            .setValue("type", "linkedin")
                            .setValue("value", "linkedin.com/in/janesmith"))
                )
                // 项目数组
                .array("projects", items -> 
                    items.object(project -> project
                            .setValue("name", "微服务转型")
                            .setValue("description", "将单体应用迁移到微服务架构")
                            .setValue("startDate", new Date(System.currentTimeMillis() - 180 * 24 * 60 * 60 * 1000L)))
                         .object(project -> project
                            .setValue("name", "DevOps实施")
                            .setValue("description", "实施自动化CI/CD流程")
                            .setValue("startDate", new Date(System.currentTimeMillis() - 90 * 24 * 60 * 60 * 1000L)))
                )
                .build();
        
        // This message prints once build() returns without throwing; it does not check the
        // contents.
        System.out.println("人员资料对象构建成功!");
        
        // 访问和打印嵌套数据
        Map<String, Object> profile = (Map<String, Object>) profileValue;
        System.out.println("姓名: " + profile.get("name"));
        System.out.println("职位: " + profile.get("title"));
        
        // The List<String> cast is unchecked. String.join throws NullPointerException if skills is
        // null, and throws ClassCastException if an element is not a CharSequence.
        List<String> skills = (List<String>) profile.get("skills");
        System.out.println("技能: " + String.join(", ", skills));
        
        // contacts and projects are read as lists of maps, one map per items.object(...) call, and
        // the loops print them in list order.
        List<Map<String, Object>> contacts = (List<Map<String, Object>>) profile.get("contacts");
        System.out.println("联系方式数量: " + contacts.size());
        for (Map<String, Object> contact : contacts) {
            System.out.println("- " + contact.get("type") + ": " + contact.get("value"));
        }
        
        List<Map<String, Object>> projects = (List<Map<String, Object>>) profile.get("projects");
        System.out.println("项目数量: " + projects.size());
        for (Map<String, Object> project : projects) {
            System.out.println("- " + project.get("name") + ": " + project.get("description"));
        }
    }
    
    /**
     * 动态构建示例
     */
    public static void dynamicBuildingExample() {
        // catalogDef nests productDef through array("products", productDef), so each
        // items.object(...) below fills product fields, including the product's own categories
        // string array.
        System.out.println("\n=== 动态构建示例 ===");
        
        // 产品对象定义
        ObjectParamDefinition productDef = ParamDefinitionBuilder.object("product")
                .property(ParamDefinitionBuilder.string("id").required(true).build())
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(ParamDefinitionBuilder.ffloat("price").required(true).build())
                .property(ParamDefinitionBuilder.integer("stock").build())
                .property(ParamDefinitionBuilder.stringArray("categories").build())
                .build();
        
        // 目录对象定义
        ObjectParamDefinition catalogDef = ParamDefinitionBuilder.object("catalog")
                .property(ParamDefinitionBuilder.string("id").required(true).build())
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(ParamDefinitionBuilder.date("lastUpdated").required(true).build())
                .property(ParamDefinitionBuilder.array("products", productDef).build())
                .build();
        
        // 从数据源构建动态内容
        List<ProductData> productsData = Arrays.asList(
                new ProductData("P-001", "笔记本电脑", 5999.99, 15, Arrays.asList("电子产品", "电脑")),
                new ProductData("P-002", "无线鼠标", 129.99, 50, Arrays.asList("电脑配件", "外设")),
                new ProductData("P-003", "显示器", 1299.00, 10, Arrays.asList("电子产品", "电脑配件")),
                new ProductData("P-004", "机械键盘", 399.00, 30, Arrays.asList("电脑配件", "外设")),
                new ProductData("P-005", "移动硬盘", 499.00, 20, Arrays.asList("存储设备", "电脑配件"))
        );
        
        // 使用循环动态构建产品数组 (模拟条件过滤和动态构建)
        Object catalogValue = ParamValueBuilder.forDefinition(catalogDef)
                .setValue("id", "CAT-2025-01")
                .setValue("name", "电子产品目录")
                .setValue("lastUpdated", new Date())
                .array("products", items -> {
                    // 根据条件动态添加产品
                    for (ProductData data : productsData) {
                        // 示例过滤条件：只添加库存不少于20的产品
                        if (data.stock >= 20) {
                            // The enhanced-for variable data is effectively final in each
                            // iteration, which is why this lambda can capture it. With stock >=
                            // 20, P-002 (50), P-004 (30) and P-005 (20, kept because the test
                            // includes equality) are added, while P-001 (15) and P-003 (10) are
                            // skipped.
                            items.object(product -> product
                                    .setValue("id", data.id)
                                    .setValue("name", data.name)
                                    .setValue("price", data.price)
                                    .setValue("stock", data.stock)
                                    .array("categories", categories -> categories.items(data.categories))
                            );
                        }
                    }
                })
                .build();
        
        System.out.println("动态构建的目录对象成功!");
        
        // 打印结果
        Map<String, Object> catalog = (Map<String, Object>) catalogValue;
        System.out.println("目录ID: " + catalog.get("id"));
        System.out.println("目录名称: " + catalog.get("name"));
        // SimpleDateFormat.format(Object) throws IllegalArgumentException unless the stored
        // lastUpdated value is a Date or a Number, so this line needs build() to keep the date
        // type.
        System.out.println("最后更新: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(catalog.get("lastUpdated")));
        
        List<Map<String, Object>> products = (List<Map<String, Object>>) catalog.get("products");
        // Because of the stock filter, three of the five entries in productsData are expected in
        // this list.
        System.out.println("筛选后产品数量: " + products.size());
        
        for (Map<String, Object> product : products) {
            System.out.println("- " + product.get("name") + ": ¥" + product.get("price") + 
                              ", 库存: " + product.get("stock"));
            // String.join throws NullPointerException if a product map has no categories entry.
            List<String> categories = (List<String>) product.get("categories");
            System.out.println("  分类: " + String.join(", ", categories));
        }
    }
    
    // 产品数据模型类
    static class ProductData {
        /**
         * The fields are package-private and mutable. The lambdas in dynamicBuildingExample read
         * them directly instead of through getters.
         */
        String id;
        String name;
        double price;
        int stock;
        List<String> categories;
        
        /**
         * The constructor stores the categories reference as given, so each ProductData shares the
         * fixed-size list that Arrays.asList created in dynamicBuildingExample.
         */
        public ProductData(String id, String name, double price, int stock, List<String> categories) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.stock = stock;
            this.categories = categories;
        }
    }
}
