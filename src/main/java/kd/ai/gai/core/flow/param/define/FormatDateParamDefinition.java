package kd.ai.gai.core.flow.param.define;

import java.sql.Timestamp;

import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.flow.dt.D;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 日期格式化参数定义类
 * 
 * 扩展基础日期类型，增加以下特性：
 * 1. 支持指定日期格式，在narrow时自动按指定格式转换
 *
 */
public class FormatDateParamDefinition extends BasicParamDefinition {
    
    /**
     * An empty format means unformatted. Note that this class never returns the long millisecond
     * value that the parent DATE narrow gives.
     */
    private String format = "";
/**
     * 构造函数 - 创建不指定格式的日期参数定义
     * 
     * @param name 参数名称
     */
    public FormatDateParamDefinition(String name) {
        super(name, ParamType.DATE);
    }
    
    /**
     * 构造函数 - 使用指定格式创建日期参数定义
     * 
     * @param name 参数名称
     * @param format 日期格式
     */
    public FormatDateParamDefinition(String name, String format) {
        super(name, ParamType.DATE);
        this.format = format;
    }
    
    /**
     * 获取日期格式
     * 
     * @return 当前使用的日期格式
     */
    public String getFormat() {
        return format;
    }
    
    /**
     * 设置日期格式
     * 
     * @param format 日期格式，例如 "yyyy-MM-dd HH:mm:ss"
     */
    public void setFormat(String format) {
        this.format = format;
    }
    
    /**
     * 重写以支持格式化日期，在narrow时按指定格式转换日期
     * 例如: 如果设置为yyyy-MM-dd HH:mm:ss，则日期会格式化为2023-01-01 12:00:00。
     * 如果设置为空字符串或null，则返回转换后的Timestamp值，不做格式化。
     * 
     * @param outerValue 外部值，可以是Date类型或其他能被格式化为Date的值
     * @return 格式化后的日期值；无法转换为日期时返回null
     */
    @Override
    public Object narrow(Object outerValue) {
        // 如果格式为空，直接返回Timestamp
        if (StringUtils.isEmpty(format)) {
            // Returns the Timestamp itself, and this path has no null guard of its own.
            return D.t(outerValue);
        }
        
        // 将输入值转换为Date类型
        Timestamp narrowValue = D.t(outerValue);
        // Needed before formatting, because a value that cannot be read as a date must give null,
        // not a formatting error.
        if (narrowValue == null) {
            return null;
        }
        
        // Returns text in the configured pattern, for example "yyyy-MM-dd" gives "2023-01-01".
        return D.format(narrowValue, this.format);
    }
}
