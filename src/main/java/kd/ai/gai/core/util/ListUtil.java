package kd.ai.gai.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 列表工具类，用于处理Collection集合相关操作
 */
public class ListUtil {

    /**
     * 计算两个集合的差集，返回newList中存在但oldList中不存在的所有元素
     * @param newList 新列表
     * @param oldList 旧列表
     * @param <T> 集合元素类型
     * @return 差集列表
     */
    public static <T> List<T> diff(Collection<T> newList, Collection<T> oldList) {
        // A copy is made so neither input is modified. A null newList gives an empty list, and a
        // null oldList gives a full copy. removeAll drops every matching occurrence: new [a,a,b]
        // minus old [b] gives [a,a].
        List<T> list = new ArrayList<>();
        if (newList != null) {
            for (T t : newList) {
                list.add(t);
            }
        }
        if (oldList != null) {
            list.removeAll(oldList);
        }
        return list;
    }

    /**
     * 判断集合中是否包含指定值
     * @param list 集合
     * @param value 要查找的值
     * @param <T> 集合元素类型
     * @return 如果包含返回true，否则返回false
     */
    public static <T> boolean contains(Collection<T> list, T value) {
        // A null value returns false even if the collection holds a null element.
        if (list == null || value == null) {
            return false;
        }
        for (T t : list) {
            if (t.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断集合中是否包含指定值（忽略大小写）
     * @param list 字符串集合
     * @param value 要查找的字符串值
     * @return 如果包含返回true，否则返回false
     */
    public static boolean containsIgnoreCase(Collection<String> list, String value) {
        if (list == null || value == null) {
            return false;
        }
        for (String str : list) {
            if (str.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将字符串按指定分隔符分割成列表，并去除空白项
     * @param str 要分割的字符串，可为null或空
     * @param regex 分隔符的正则表达式
     * @return 非空字符串列表
     */
    public static List<String> split(String str, String regex) {
        List<String> values = new ArrayList<>();
        if (!StringUtils.isEmpty(str)) {
            String[] arr = str.split(regex);
            for (String value : arr) {
                // Items are trimmed and blank ones dropped, so splitting " a, ,b " on "," gives
                // ["a","b"].
                if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(value.trim())) {
                    values.add(value.trim());
                }
            }
        }
        return values;
    }


}
