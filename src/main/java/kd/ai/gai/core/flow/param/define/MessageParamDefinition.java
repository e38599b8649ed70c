/*
 * A STRING-typed basic definition tagged with a MessageType. narrow turns any value into text,
 * then routes it to the check for picture, hyperlink or iframe types. from builds one from another
 * definition by copying its description, required flag, direction, visibility, reference path and
 * constant, or returns the source when it already has the same message type.
 */
package kd.ai.gai.core.flow.param.define;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * 消息类型参数定义类
 * 
 * 根据不同的消息子类型处理特定的值类型和验证规则
 * 
 */
public class MessageParamDefinition extends BasicParamDefinition {
    
    private MessageType messageType;
    
    
    /**
     * 构造函数 - 创建指定消息类型的参数定义
     * 
     * @param name 参数名称
     * @param messageType 消息类型
     */
    public MessageParamDefinition(String name, MessageType messageType) {
        // The type is fixed to STRING whatever the message type, so getType always reports STRING.
        super(name, ParamType.STRING);
        this.messageType = messageType;
    }
    
    
    /**
     * 获取消息类型
     * 
     * @return 消息类型对象
     */
    public MessageType getMessageType() {
        return messageType;
    }
    
    /**
     * 设置消息类型
     * 
     * @param messageType 消息类型
     */
    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }
    
    /**
     * 获取消息类型名称
     * 
     * @return 消息类型对应的文本表示
     */
    public String getMessageTypeName() {
        // With no message type set, both the name and the code are null.
        return messageType != null ? messageType.getText() : null;
    }
    
    /**
     * 获取消息类型代码
     * 
     * @return 消息类型对应的值
     */
    public String getMessageTypeCode() {
        return messageType != null ? messageType.getValue() : null;
    }
    
    /**
     * 重写以将值转换为string类型，并根据消息类型进行验证
     * 
     * @param outerValue 外部值，将被转换为字符串
     * @return 转换后的字符串值，null时返回空字符串
     */
    @Override
    public Object narrow(Object outerValue) {
        if (outerValue == null) {
            // Null becomes an empty string here, unlike BasicParamDefinition.narrow, which returns
            // null.
            return "";
        }
        
        // 转换为字符串
        String narrowed;
        // Only the classes listed in isWrapperType are printed with toString, so "abc" stays abc
        // without quotes. Float, Double, BigDecimal, dates, maps, collections and beans are
        // serialized by fastjson, so a Map {a=1} becomes {"a":1}.
        if (outerValue.getClass().isPrimitive() || isWrapperType(outerValue.getClass())) {
            // 基本类型和包装类型直接转换为字符串
            narrowed = outerValue.toString();
        } else {
            // 对象类型转换为JSON字符串
            narrowed = JSON.toJSONString(outerValue);
        }
        
        // 根据消息类型进行验证
        if (this.messageType != null) {
            // A null message type skips every check.
            switch (this.messageType) {
                case Picture:
                    // 验证图片URL
                    validatePictureUrl(narrowed);
                    break;
                case HyperLink:
                    // 验证超链接
                    validateHyperLink(narrowed);
                    break;
                case Iframe:
                    // 验证iframe
                    validateIframe(narrowed);
                    break;
                default:
                    // 其他类型目前不做额外验证
                    break;
            }
        }
        
        return narrowed;
    }
    
    /**
     * 验证图片URL
     * 
     * @param url 图片URL
     */
    private void validatePictureUrl(String url) {
    }
    
    /**
     * 验证超链接
     * 
     * @param url 超链接URL
     */
    private void validateHyperLink(String url) {
    }
    
    /**
     * 验证iframe
     * 
     * @param content iframe内容
     */
    private void validateIframe(String content) {
    }
    
    @Override
    public String toString() {
        return "MessageParamDefinition(" + getName() + ", " + messageType + ")";
    }
    
    /**
     * 检查是否是可直接转为字符串的包装类型（含String）
     */
    private boolean isWrapperType(Class<?> clazz) {
        // Matching is by exact class. Numbers such as BigInteger or AtomicInteger are not listed
        // and go through JSON serialization.
        return clazz.equals(Boolean.class) ||
               clazz.equals(Character.class) ||
               clazz.equals(Byte.class) ||
               clazz.equals(Short.class) ||
               clazz.equals(Integer.class) ||
               clazz.equals(Long.class) ||
               clazz.equals(String.class);
    }
    
    /**
     * 从现有参数定义创建消息参数定义
     * 
     * @param source 源参数定义
     * @param messageType 消息类型
     * @return 消息参数定义对象
     * @throws IllegalArgumentException 当源对象为null
     */
    public static MessageParamDefinition from(ParamDefinition source, MessageType messageType) {
        if (source == null) {
            throw new IllegalArgumentException("源参数定义不能为空");
        }
        
        // 如果已经是MessageParamDefinition类型，并且消息类型相同，直接返回
        if (source instanceof MessageParamDefinition && 
            ((MessageParamDefinition) source).getMessageType() == messageType) {
            // The same instance is returned, not a copy, so later changes to the result also
            // change the source.
            return (MessageParamDefinition) source;
        }
        
        // 创建新的MessageParamDefinition
        MessageParamDefinition messageDef = new MessageParamDefinition(source.getName(), messageType);
        
        // 复制基本属性
        messageDef.setDescription(source.getDescription());
        messageDef.setRequired(source.isRequired());
        messageDef.setDirection(source.getDirection());
        messageDef.setVisibility(source.getVisibility());
        
        // 复制引用和常量
        if (source.isReference()) {
            messageDef.setReferencePath(source.getReferencePath());
        }
        
        if (source.isConstant()) {
            Object constantValue = source.getConstantValue();
            // The source constant is narrowed to text first. A DATE basic source already returns
            // formatted text from getConstantValue, and a list constant such as [a, b] becomes its
            // JSON text. Narrowing a String returns it unchanged, so a second narrowing on set
            // keeps the same text.
            messageDef.setConstantValue(messageDef.narrow(constantValue));
        }
        
        
        return messageDef;
    }
    
 
}
