/*
 * Enumerates the types a flow parameter can have, each with a display string and two flags: basic
 * for the five scalar types and array for ARRAY only, so OBJECT is neither. parse matches a
 * display string exactly, while convertStringToParamType maps loose type text case-insensitively
 * and falls back to STRING. getItemParmType builds on convertStringToParamType to find the element
 * type inside text such as Array<Integer>. The two getParamTypesBy methods filter VALUES on one
 * flag each.
 */
package kd.ai.gai.core.flow.param.dimension;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 参数类型定义
 *
 */

public enum ParamType {

    STRING("String",true,false),
    INTEGER("Integer",true,false),
    FLOAT("Float",true,false),
    BOOLEAN("Boolean",true,false),
    DATE("Date",true,false),
    OBJECT("Object",false,false),
    ARRAY("Array",false,true);

    /**
     * 描述
     */
    private final String desc;

    /**
     * 是否为基础类型 (String, Integer, Float, Boolean, Date为基础类型)
     */
    private final boolean basic;

    /**
     * 是否为数组类型 (Array为数组类型)
     */
    private final boolean array;

    ParamType(String desc,boolean basic,boolean array) {
        this.desc = desc;
        this.basic = basic;
        this.array = array;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isBasic(){
        return basic;
    }

    public boolean isArray(){
        return array;
    }

    /**
     * Computed once and shared by the lookups below, which walk it in declaration order, so every
     * returned list runs from STRING towards ARRAY.
     */
    public static final ParamType[] VALUES = values();

    /**
     * The match is exact and case-sensitive: "String" gives STRING, but "string" or null falls
     * through the loop and throws IllegalArgumentException; use convertStringToParamType for loose
     * input.
     */
    public static ParamType parse(String desc) {
        for (ParamType paramType : VALUES) {
            if (paramType.getDesc().equals(desc)) {
                return paramType;
            }
        }
        throw new IllegalArgumentException("Can not find a valid Param Type");
    }

    /**
     * Returns a new mutable list; true gives the five scalar types, and false gives OBJECT and
     * ARRAY.
     */
    public static List<ParamType> getParamTypesByBasic(boolean basic){
        List<ParamType> paramTypes = Lists.newArrayList();
        for (ParamType paramType : VALUES) {
            if(paramType.isBasic() == basic){
                paramTypes.add(paramType);
            }
        }
        return paramTypes;
    }

    /**
     * True gives only ARRAY, and false gives the other six types.
     */
    public static List<ParamType> getParamTypesByArr(boolean array){
        List<ParamType> paramTypes = Lists.newArrayList();
        for (ParamType paramType : VALUES) {
            if(paramType.isArray() == array){
                paramTypes.add(paramType);
            }
        }
        return paramTypes;
    }

    /**
     * Blank or null text and any unknown text, e.g. "char" or "Array<Long>", give STRING rather
     * than an error; lower-casing first lets "Long" and "LONG" both reach the INTEGER case.
     */
    public static ParamType convertStringToParamType(String typeStr){
        if(StringUtils.isBlank(typeStr)){
            return ParamType.STRING;
        }
        switch (typeStr.toLowerCase()){
            case "integer":
            case "long":
                return ParamType.INTEGER;
            case "float":
            case "double":
                return ParamType.FLOAT;
            case "boolean":
                return ParamType.BOOLEAN;
            case "object":
                return ParamType.OBJECT;
            case "date":
                return ParamType.DATE;
            case "array":
            case "array<string>":
            case "array<integer>":
            case "array<float>":
            case "array<boolean>":
            case "array<date>":
            case "array<object>":
            case "array<array>":
                return ParamType.ARRAY;
            default:
                return ParamType.STRING;
        }
    }

    /**
     * Non-array text returns its own type, so "Integer" gives INTEGER and blank text gives STRING;
     * bare "Array" in any case gives null because no element type is named.
     */
    public static ParamType getItemParmType(String typeStr){
        ParamType paramType = ParamType.convertStringToParamType(typeStr);
        if (paramType != ParamType.ARRAY){
            return paramType;
        }else{
            if(ParamType.ARRAY.getDesc().equalsIgnoreCase(typeStr)){
                //只是传入array类型,没有传子集类型,直接返回null
                return null;
            }
        }
        // The first replace ignores case; both remove every occurrence, e.g. "Array<Integer>"
        // becomes "Integer" and gives INTEGER, and "Array<Array>" becomes "Array" and gives ARRAY.
        String itemTypeStr = typeStr.replaceAll("(?i)Array<","");
        itemTypeStr = itemTypeStr.replace(">","");
        if(StringUtils.isBlank(itemTypeStr)){
            //数组子项类型为空,直接返回null
            return null;
        }
        // The stripped text goes through the same lenient mapping, so "array<date>" ends as DATE.
        return ParamType.convertStringToParamType(itemTypeStr);
    }
}
