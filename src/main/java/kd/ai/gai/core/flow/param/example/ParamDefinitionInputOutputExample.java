/*
 * Demonstrates path-based references from an upstream parameter definition to downstream ones, in
 * three scenarios that main runs in order. Each scenario builds an upstream definition with
 * ParamDefinitionBuilder, fills a matching value with ParamValueBuilder, derives new definitions
 * with ParamReferenceHelper.resolveReference from a ParamPathBuilder path, and then calls getValue
 * on each derived definition with the upstream value. A path starts from a node id and a parameter
 * id and adds property names, a fixed index or allItemsProperty steps; those steps have to follow
 * the shape of the definition passed alongside the path. The scenarios share no state.
 */
package kd.ai.gai.core.flow.param.example;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.builder.ParamPathBuilder;
import kd.ai.gai.core.flow.param.builder.ParamValueBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;

public class ParamDefinitionInputOutputExample {
    
    /**
     * The scenarios share no data, but each runs uncaught, so an exception in one stops the ones
     * after it.
     */
    public static void main(String[] args) {
        scenario1_ObjectProperty();
        
        scenario2_ArrayItemProperty();
        
        scenario3_NestedArrayStructure();
    }
    
    /**
     * 场景1: 上游变量是Object的属性，下游引用Object底下的属性
     */
    public static void scenario1_ObjectProperty() {
        // Builds an object with scalar properties and a nested address object, then references one
        // scalar, the whole nested object, and a scalar two levels down.
        System.out.println("\n=== 场景1: 上游变量是Object，下游引用Object里的属性 ===");

        ObjectParamDefinition userInfoDef = ParamDefinitionBuilder.object("userInfo")
                .direction(ParamDirection.OUTPUT) // 定义为上游节点输出
                .makePublic() // 上游节点输出定义为public
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(ParamDefinitionBuilder.integer("age").build())
                .property(ParamDefinitionBuilder.string("email").build())
                .property(ParamDefinitionBuilder.object("address")
                        .property(ParamDefinitionBuilder.string("street").build())
                        .property(ParamDefinitionBuilder.string("city").build())
                        .property(ParamDefinitionBuilder.string("zipCode").build())
                        .build())
                .build();
        System.out.println();
        System.out.println("------------ 上游输出变量:userInfo ---------------");
        // toDetailedString is printed for the upstream definition and for each derived one, so
        // their shapes can be compared side by side.
        System.out.println(userInfoDef.toDetailedString());
        // 创建userInfo值
        Object userInfoValue = ParamValueBuilder.forDefinition(userInfoDef)
                .setValue("name", "张三")
                .setValue("age", 30)
                .setValue("email", "zhangsan@example.com")
                .object("address", address -> address
                        .setValue("street", "中关村大街1号")
                        .setValue("city", "北京")
                        .setValue("zipCode", "100080"))
                .build();

        // Each resolveReference call below takes the new parameter's name, the upstream definition
        // the path is walked against, and a path that starts at node "userNode" and parameter
        // "userInfo" and then adds one step per property name.
        System.out.println("上游节点变量值: " + userInfoValue);

        // 使用ParamReferenceHelper基于路径解析引用
        // 2.1 引用userInfo的name属性
        ParamDefinition userNameDef = ParamReferenceHelper.resolveReference(
                "userName", // 新参数名称
                userInfoDef,
                ParamPathBuilder.from("userNode","userInfo") // 指定节点id和输出参数id
                        .property("name")
                        .build()
        );
        System.out.println();
        System.out.println("------------ 下游输入变量:userName ---------------");
        System.out.println(userNameDef.toDetailedString());

        // 2.2 引用userInfo的address属性
        ParamDefinition userAddressDef = ParamReferenceHelper.resolveReference(
                "userAddress",
                userInfoDef,
                ParamPathBuilder.from("userNode","userInfo")
                        .property("address")
                        .build()
        );
        System.out.println();
        System.out.println("------------ 下游输入变量:userAddress ---------------");
        System.out.println(userAddressDef.toDetailedString());

        // 2.3 引用userInfo的address.city属性
        ParamDefinition userCityDef = ParamReferenceHelper.resolveReference(
                "userCity",
                userInfoDef,
                ParamPathBuilder.from("userNode","userInfo")
                        .property("address")
                        .property("city")
                        .build()
        );
        System.out.println();
        System.out.println("------------ 下游输入变量:userCity ---------------");
        System.out.println(userCityDef.toDetailedString());

        // Each derived definition receives the whole upstream value rather than an extracted part,
        // so its own path decides which part it reads; userCity, for example, goes through address
        // and then city.
        System.out.println();
        // 2.1 从上游变量值中获取userName的值
        Object userNameValue = userNameDef.getValue(userInfoValue);
        System.out.println("下游引用的用户名: " + userNameValue);
        
        // 2.2 从上游变量值中获取userAddress的值
        Object userAddressValue = userAddressDef.getValue(userInfoValue);
        System.out.println("下游引用的地址: " + userAddressValue);
        
        // 2.3 从上游变量值中获取userCity的值
        Object userCityValue = userCityDef.getValue(userInfoValue);
        System.out.println("下游引用的城市: " + userCityValue);
    }
    
    /**
     * 场景2: 上游变量是Array<Object>，下游引用Array中Object的属性
     */
    public static void scenario2_ArrayItemProperty() {
        // The upstream value here is an array of user objects; paths either pick one element by
        // index or fan out over every element with allItemsProperty.
        System.out.println("\n=== 场景2: 上游变量是Array<Object>，下游引用Array中Object的属性 ===");
        
        // 1.1 定义上游Array<Object>变量
        ObjectParamDefinition userDef = ParamDefinitionBuilder.object("user")
                .property(ParamDefinitionBuilder.string("id").required(true).build())
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(ParamDefinitionBuilder.string("email").build())
                .property(ParamDefinitionBuilder.string("role").build())
                .build();
        
        // The user object definition becomes the array's item type, and usersListDef is what
        // resolveReference gets later, so every path starts at the array level rather than at a
        // user.
        ArrayParamDefinition usersListDef = ParamDefinitionBuilder.array("usersList", userDef).build();
        
        // 创建usersList值
        Object usersListValue = ParamValueBuilder.forDefinition(usersListDef)
                .array(items -> {
                    // Elements are appended in call order, so index 0 in the first path refers to
                    // the element whose id is user001.
                    items.object(user -> user
                            .setValue("id", "user001")
                            .setValue("name", "张三")
                            .setValue("email", "zhangsan@example.com")
                            .setValue("role", "admin"));
                    items.object(user -> user
                            .setValue("id", "user002")
                            .setValue("name", "李四")
                            .setValue("email", "lisi@example.com")
                            .setValue("role", "user"));
                    items.object(user -> user
                            .setValue("id", "user003")
                            .setValue("name", "王五")
                            .setValue("email", "wangwu@example.com")
                            .setValue("role", "user"));
                })
                .build();

        System.out.println("上游节点变量值: " + usersListValue);

        // 使用ParamReferenceHelper基于路径解析引用

        // 2.1 引用usersList中第一个用户
        ParamDefinition firstUserDef = ParamReferenceHelper.resolveReference(
                "firstUser",
                usersListDef,
                ParamPathBuilder.from("usersNode","usersList")
                        .index(0) // 选择第一个用户
                        .build()
        );

        // 2.2 引用usersList中所有用户的name属性
        ParamDefinition allNamesDef = ParamReferenceHelper.resolveReference(
                "allNames",
                usersListDef,
                ParamPathBuilder.from("usersNode","usersList")
                        .allItemsProperty("name") // 选择所有用户的name属性
                        .build()
        );

        // 2.3 引用usersList中所有用户的邮箱
        ParamDefinition adminEmailsDef = ParamReferenceHelper.resolveReference(
                "adminEmails",
                usersListDef,
                ParamPathBuilder.from("usersNode","usersList")
                        .allItemsProperty("email")
                        .build()
        );
        
        // 从上游变量值中获取引用值
        Object firstUserValue = firstUserDef.getValue(usersListValue);
        System.out.println("下游引用的第一个用户: " + firstUserValue);
        
        // allItemsProperty("name") applies to every element, so this reference covers the names of
        // all three users.
        Object allNamesValue = allNamesDef.getValue(usersListValue);
        System.out.println("下游引用的所有用户名: " + allNamesValue);
        
        // The path applies no condition on role, so this reference covers the email of every
        // element, whatever the variable name suggests.
        Object allEmailsValue = adminEmailsDef.getValue(usersListValue);
        System.out.println("下游引用的所有邮箱: " + allEmailsValue);
    }
    
    /**
     * 场景3: 多层数组结构，例如 Array<Object>底下拥有Array<Object>属性
     */
    public static void scenario3_NestedArrayStructure() {
        // Nests four levels: a departments array of department objects, each holding an employees
        // array of employee objects, each holding a skills string array; the definitions are built
        // bottom-up because every builder call takes an already built child definition.
        System.out.println("\n=== 场景3: 多层数组结构 ===");

        // 1. 定义技能数组
        ArrayParamDefinition skillsArrayDef = ParamDefinitionBuilder.stringArray("skills").build();

        // 2. 定义员工对象，包含技能数组
        ObjectParamDefinition employeeDef = ParamDefinitionBuilder.object("employee")
                .property(ParamDefinitionBuilder.string("id").required(true).build())
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(skillsArrayDef)
                .build();

        // 3. 定义员工数组
        ArrayParamDefinition employeesArrayDef = ParamDefinitionBuilder.array("employees", employeeDef).build();

        // 4. 定义部门对象，包含员工数组
        ObjectParamDefinition departmentDef = ParamDefinitionBuilder.object("department")
                .property(ParamDefinitionBuilder.string("id").required(true).build())
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(employeesArrayDef)
                .build();

        // 5. 定义部门数组
        ArrayParamDefinition departmentsArrayDef = ParamDefinitionBuilder.array("departments", departmentDef).build();

        // 6. 创建多层级嵌套数组结构的值
        Object departmentsValue = ParamValueBuilder.forDefinition(departmentsArrayDef)
                .array(depts -> {
                    // Two departments: the first with two employees of three skills each, the
                    // second with one employee of two skills; each key given to setValue or array
                    // must match the definition name at that level, such as "employees" or
                    // "skills".
                    depts.object(dept -> dept
                            .setValue("id", "dept001")
                            .setValue("name", "技术部")
                            .array("employees", emps -> {
                                emps.object(emp -> emp
                                        .setValue("id", "emp001")
                                        .setValue("name", "张工")
                                        .array("skills", skills -> {
                                            // item adds a bare string element, matching the string
                                            // item type of the skills array, rather than an
                                            // object.
                                            skills.item("Java");
                                            skills.item("Python");
                                            skills.item("Go");
                                        }));
                                emps.object(emp -> emp
                                        .setValue("id", "emp002")
                                        .setValue("name", "李工")
                                        .array("skills", skills -> {
                                            skills.item("React");
                                            skills.item("Vue");
                                            skills.item("Angular");
                                        }));
                            }));
                    depts.object(dept -> dept
                            .setValue("id", "dept002")
                            .setValue("name", "市场部")
                            .array("employees", emps -> {
                                emps.object(emp -> emp
                                        .setValue("id", "emp003")
                                        .setValue("name", "王经理")
                                        .array("skills", skills -> {
                                            skills.item("Marketing");
                                            skills.item("Sales");
                                        }));
                            }));
                })
                .build();

        // The cast expects build to return a List for an array definition; with the two
        // departments above it prints 2.
        System.out.println("上游节点变量值(部分): " + ((List<?>)departmentsValue).size() + " 个部门");

        // 7. 引用所有部门的名称
        ParamDefinition deptNamesDef = ParamReferenceHelper.resolveReference(
                "departmentNames",
                departmentsArrayDef,
                ParamPathBuilder.from("companyNode","departments")
                        .allItemsProperty("name")
                        .build()
        );

        // 8. 引用第一个部门的所有员工
        ParamDefinition techEmployeesDef = ParamReferenceHelper.resolveReference(
                "techEmployees",
                departmentsArrayDef,
                ParamPathBuilder.from("companyNode","departments")
                        .index(0)
                        .property("employees")
                        .build()
        );

        // 9. 引用所有员工的所有技能
        ParamDefinition allSkillsDef = ParamReferenceHelper.resolveReference(
                "allSkills",
                departmentsArrayDef,
                ParamPathBuilder.from("companyNode","departments")
                        .allItemsProperty("employees")
                        .allItemsProperty("skills")
                        .build()
        );

        // 从上游变量值中获取引用值
        Object deptNamesValue = deptNamesDef.getValue(departmentsValue);
        // allItemsProperty("name") at department level takes one name per department, so this
        // reference covers both departments.
        System.out.println("下游引用的所有部门名称: " + deptNamesValue);

        // index(0) followed by property("employees") selects the first department's employee
        // array, which holds two employee Maps in the value above.
        Object techEmployeesValue = techEmployeesDef.getValue(departmentsValue);
        System.out.println("下游引用的技术部员工: " + techEmployeesValue);
        // The instanceof checks mean an unexpected result shape skips the detail lines instead of
        // throwing ClassCastException.
        if (techEmployeesValue instanceof List) {
            List<?> employees = (List<?>)techEmployeesValue;
            System.out.println("  技术部员工数量: " + employees.size());
            if (!employees.isEmpty() && employees.get(0) instanceof Map) {
                Map<?, ?> firstEmp = (Map<?, ?>)employees.get(0);
                System.out.println("  第一位员工: " + firstEmp.get("name"));
            }
        }

        // Two allItemsProperty steps fan out twice, first over departments and then over each
        // department's employees, reaching 3 + 3 + 2 = 8 skills in the value; the type lines below
        // show whether they come back as one list or as nested lists.
        Object allSkillsValue = allSkillsDef.getValue(departmentsValue);
        System.out.println("下游引用的所有技能: " + allSkillsValue);

        // 打印最终结果的类型信息
        System.out.println("\n最终结构分析:");
        // Guarded for null so that an empty result prints "null" rather than throwing
        // NullPointerException.
        System.out.println("所有技能的类型: " + (allSkillsValue != null ? allSkillsValue.getClass().getName() : "null"));
        if (allSkillsValue instanceof List) {
            List<?> skills = (List<?>)allSkillsValue;
            System.out.println("技能列表长度: " + skills.size());
            if (!skills.isEmpty()) {
                // The class of the first element tells whether the list holds the skill strings
                // directly or further lists.
                System.out.println("第一个技能的类型: " + skills.get(0).getClass().getName());
                System.out.println("技能列表内容: " + skills);
            }
        }
    }
}
