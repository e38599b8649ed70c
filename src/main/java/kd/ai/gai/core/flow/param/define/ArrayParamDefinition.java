/*
 * Defines an array parameter by one item definition and turns outside values into Lists whose
 * elements each pass through that item definition's narrow. Lists and Java arrays are converted
 * element by element, strings are parsed as JSON arrays or split on commas, other values become a
 * one-element list, and null becomes an empty list. A constant is stored as narrow's result, and
 * forJson walks a stored list back through the item definition. setDirection and setVisibility
 * push their changes down to the item definition.
 */
package kd.ai.gai.core.flow.param.define;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.flow.param.validate.JsonValidator;
import kd.ai.gai.flow.dt.CollectionDataType;
import kd.ai.gai.flow.dt.DataType;

/**
 * 数组类型参数定义类
 * 
 * 支持以下特性：
 * 1. 定义数组元素类型：由其他 ParamDefinition 来定义，取名称为 itemDefinition
 * 2. 工具类支持：
 *    - narrow：将数组值转换为typeValue格式，支持从原始值或JSON字符串转换（递归处理）
 *    - setConstantValue：设置数组常量值，先进行narrow转换      
 */
public class ArrayParamDefinition extends ParamDefinition implements CollectionDataType, JsonValidator {
    
    // Private fields
    private ParamDefinition itemDefinition;
    
    /**
     * 数组常量值
     * 当source为CONSTANT时，使用此字段存储常量值
     */
    private List<Object> constantList;

    /**
     * 构造函数 - 创建数组类型参数定义
     * 
     * @param name 参数名称
     * @param itemDefinition 数组元素的定义，不能为空
     */
    public ArrayParamDefinition(String name, ParamDefinition itemDefinition) {
        super(name);
        if (itemDefinition == null) {
            // Rejecting null lets narrow and forJson call the item definition without a check;
            // only clearItemDefinition can make it null afterwards.
            throw new IllegalArgumentException("数组项定义(itemDefinition)不能为空");
        }
        this.itemDefinition = itemDefinition;
    }
    
    @Override
    public ParamType getType() {
        return ParamType.ARRAY;
    }
    
    /**
     * 设置参数方向，同步更新项定义的方向
     * 
     * @param direction 参数方向
     */
    @Override
    public void setDirection(ParamDirection direction) {
        super.setDirection(direction);
        if (itemDefinition != null) {
            // An item that is itself an ArrayParamDefinition passes the direction further down, so
            // nested arrays share one direction.
            itemDefinition.setDirection(direction);
        }
    }
    
    /**
     * 设置参数可见性，同步更新项定义的可见性
     * 
     * @param visibility 参数可见性
     */
    @Override
    public void setVisibility(ParamVisibility visibility) {
        super.setVisibility(visibility);
        // 如果当前设置为私有，则项定义也应该设置为私有
        if (visibility == ParamVisibility.PRIVATE && itemDefinition != null) {
            // Only PRIVATE is pushed down. Setting PUBLIC leaves the item as it was, so a private
            // item under a public array stays private.
            itemDefinition.setVisibility(ParamVisibility.PRIVATE);
        }
    }
    
    /**
     * 获取数组项定义
     * 
     * @return 数组项定义对象
     */
    public ParamDefinition getItemDefinition() {
        return itemDefinition;
    }
    
    /**
     * 设置数组项定义
     * 
     * @param itemDefinition 数组项定义对象，不能为空
     */
    public void setItemDefinition(ParamDefinition itemDefinition) {
        if (itemDefinition == null) {
            throw new IllegalArgumentException("数组项定义(itemDefinition)不能为空");
        }
        this.itemDefinition = itemDefinition;
    }
    
    /**
     * 清除数组项定义
     * 
     * 设置为null后可以通过setItemDefinition重新设置
     */
    public void clearItemDefinition() {
        // Until setItemDefinition runs again, narrow of any non-null value fails with
        // IllegalArgumentException, and getElementType returns null.
        this.itemDefinition = null;
    }
    
    @Override
    public boolean isConstant() {
        // The value stored by setConstantValueInternal is never null, because narrow returns an
        // empty list for null.
        return source == ParamSource.CONSTANT && constantList != null;
    }
    
    @Override
    public Object getConstantValue() {
        return constantList;
    }
    
    @Override
    protected void setConstantValueInternal(Object value) {
        // The cast holds because every branch of narrow returns a List.
        this.constantList = (List<Object>)narrow(value);
        
    }
    
    @Override
    protected void validateConstantType(Object value) {
    }
    
    // 实现 CollectionDataType 接口
    @Override
    public DataType getElementType() {
        // The item definition itself serves as the element DataType.
        return itemDefinition;
    }
    
    // 工具类支持方法
    
    /**
     * 获取数组值，确保返回List类型
     * 
     * @param rootValue 根参数值
     * @param <T> 数组元素类型
     * @return 数组值，类型为List
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getListValue(Object rootValue) {
        // getValue resolves this parameter within the root value. Anything other than a List,
        // including null, an array or a Set, gives an immutable empty list, so callers must not
        // add to the result.
        Object value = getValue(rootValue);
        if (value instanceof List) {
            return (List<T>) value;
        }
        
        // 如果不是列表类型，返回空列表
        return Collections.emptyList();
    }
    
    /**
     * 将外部值转换为数组内部结构
     * 
     * 支持多种输入类型的智能转换：
     * 
     * 1. List/数组：递归转换所有元素
     *    输入：["item1", "item2"] 或 [1, 2, "3"] 或 ["100"]
     *    输出：对应itemDefinition类型的列表
     * 
     * 2. JSON字符串：解析JSON数组格式
     *    输入：'["item1", "item2", "item3"]' 或 '["100"]'
     *    输出：对应itemDefinition类型的列表
     * 
     * 3. 逗号分隔字符串：按逗号拆分
     *    输入："item1,item2,item3" 或 "100,200"
     *    输出：对应itemDefinition类型的列表
     * 
     * 4. 单个字符串：视为单元素数组
     *    输入："100"
     *    输出：["100"] -> 经itemDefinition.narrow()转换
     * 
     * 5. 单个非集合值：包装为单元素数组
     *    输入：100
     *    输出：[100] -> 经itemDefinition.narrow()转换
     * 
     * 6. null：返回默认为空的ArrayList
     *    输入：null
     *    输出：new ArrayList<>(1)
     * 
     * @param outerValue 外部原始数据
     * @return 转换后的List数据
     * @throws IllegalArgumentException 当输入数据无法解析为有效数组时
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object narrow(Object outerValue) {
        // 处理null值，返回默认初始化的空ArrayList
        if (outerValue == null) {
            // Null gives a mutable empty list, not null, unlike BasicParamDefinition.narrow.
            return new ArrayList<>(1);
        }
        
        try {
            // 1. 处理List或数组类型
            if (outerValue instanceof List) {
                List<?> inputList = (List<?>) outerValue;
                List<Object> resultList = new ArrayList<>(inputList.size());
                
                for (Object item : inputList) {
                    // Null elements are handed to the item's narrow too, so for a basic item they
                    // become null entries.
                    resultList.add(itemDefinition.narrow(item));
                }
                
                return resultList;
            } 
            else if (outerValue.getClass().isArray()) {
                // 处理Java数组
                int length = Array.getLength(outerValue);
                // Primitive array elements are boxed by Array.get before being narrowed.
                List<Object> resultList = new ArrayList<>(length);
                
                for (int i = 0; i < length; i++) {
                    Object item = Array.get(outerValue, i);
                    resultList.add(itemDefinition.narrow(item));
                }
                
                return resultList;
            }
            // 2. 处理字符串类型（JSON数组或逗号分隔）
            else if (outerValue instanceof String) {
                String strValue = (String) outerValue;
                
                // 检查是否是JSON数组格式
                if (isJsonArray(strValue)) {
                    // 在解析JSON前验证内容
                    validContent(strValue);
                    
                    // The parsed JSONArray is a List, so the recursive call takes the List branch.
                    // Any failure inside, including an item's own IllegalArgumentException, is
                    // rewrapped with this JSON message.
                    try {
                        // 使用fastjson解析JSON数组，再递归转换各元素
                        return narrow(JSON.parseArray(strValue));
                    } catch (Exception e) {
                        throw new IllegalArgumentException("无法将字符串解析为有效的JSON数组: " + strValue, e);
                    }
                } else {
                    // 按逗号拆分字符串
                    String[] parts = strValue.split(",");
                    // String.split drops trailing empty strings, and trimmed empty parts are
                    // skipped. So "a, ,b," gives [a, b], while "" and " , " give an empty list.
                    List<Object> resultList = new ArrayList<>(parts.length);
                    
                    for (String part : parts) {
                        // 去除空格后添加
                        String trimmedPart = part.trim();
                        if (!trimmedPart.isEmpty()) {
                            resultList.add(itemDefinition.narrow(trimmedPart));
                        }
                    }
                    
                    // 如果只有一个元素且原字符串中没有逗号，则视为单元素数组
                    if (resultList.size() == 1 && strValue.indexOf(',') == -1) {
                        // For "100" there is one part and no comma, so the original untrimmed
                        // string is narrowed. " 100 " therefore reaches the item's narrow with its
                        // spaces, unlike the trimmed part.
                        List<Object> singleItemList = new ArrayList<>(1);
                        singleItemList.add(itemDefinition.narrow(strValue));
                        return singleItemList;
                    }
                    
                    return resultList;
                }
            } 
            // 3. 处理其他类型（作为单个元素处理）
            else {
                // Numbers, Maps and beans land here, and so does a Set, since a Set is not a List;
                // the whole Set becomes one element.
                List<Object> singleItemList = new ArrayList<>(1);
                singleItemList.add(itemDefinition.narrow(outerValue));
                return singleItemList;
            }
        } catch (Exception e) {
            // 重新包装异常，提供更清晰的错误信息
            if (e instanceof IllegalArgumentException) {
                // An IllegalArgumentException from an item's narrow passes through with its own
                // message; other exceptions get the generic prefix.
                throw e;
            }
            throw new IllegalArgumentException("数组类型转换失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 原始值转换为JSON值
     * 
     * 将嵌套的原始值转换为适合JSON交互的表示形式，
     * 比如List数据结构中的内嵌self的DateTime，会转为String.
     * 
     * 
     * @param innerValue 内部原始值
     * @return 转换后的值
     */
    @Override
    public Object forJson(Object innerValue) {
        if (innerValue == null) {
            return null;
        }
        
        // Assumes the Collection that narrow stores; a non-collection value throws
        // ClassCastException.
        Collection<?> collection = (Collection<?>) innerValue;
        List<Object> result = new ArrayList<>(collection.size());
        
        for (Object item : collection) {
            // Each element is rendered by the item's forJson, so nested items such as dates take
            // their JSON form.
            result.add(getItemDefinition().forJson(item));
        }
        
        return result;
    }

    /**
     * 生成包含详细信息的字符串表示，并调用项类型的详细输出
     * 
     * @param level 当前缩进层级
     * @return 包含详细信息和层级缩进的字符串
     */
    @Override
    protected String toDetailedString(int level) {
        StringBuilder sb = new StringBuilder(super.toDetailedString(level));
        sb.append("\r\n");
        // The items line is indented one level deeper than this definition, one "-- " per level.
        for(int i=0; i<level+1; i++) sb.append("-- ");
        
        ParamDefinition itemDef = getItemDefinition();
        sb.append("items: ");
        if (itemDef != null) {
            // 获取项类型的详细输出
            String itemString = itemDef.toDetailedString(0);
            // 在项类型名称前插入 [itemDef.getType()]
            int nameEnd = itemString.indexOf(" [");
            // The text before the first " [" is taken as the item's name and dropped. The skip
            // length assumes the item's type name follows that " [", and the bracketed type is
            // written in its place.
            if (nameEnd > 0) {
                sb.append("[").append(itemDef.getType()).append("]");
                sb.append(itemString.substring(nameEnd + itemDef.getType().toString().length() + 2));
            } else {
                sb.append(itemString);
            }
        } else {
            // Shown when clearItemDefinition has left no item.
            sb.append("[未定义]");
        }
        
        return sb.toString();
    }
}
