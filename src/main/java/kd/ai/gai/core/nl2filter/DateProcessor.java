/*
 * Converts string values in filter conditions to java.util.Date when the target field is a date or
 * datetime property of the entity. Date fields are parsed as yyyy-MM-dd. Datetime fields try
 * yyyy-MM-dd HH:mm:ss first and fall back to the date-only form, so a bare day maps to midnight of
 * that day. Text that neither pattern accepts stops the whole process with a KDBizException that
 * includes the text. Conditions are changed in place and the same filter is returned.
 */
package kd.ai.gai.core.nl2filter;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;

public class DateProcessor implements IFilterPostProcessor {

    public static final ErrorCode PARSE_DATE_ERROR = new ErrorCode("gai.parse_date_error",
            ResManager.loadKDString("解析日期失败", "gai.parse_date_error", "ai-gai-core", new Object[0]));

    @Override
    public Filter postProcess(String entityNumber, Filter filter) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // The formats are created on every call, which keeps these SimpleDateFormat instances
        // local to one call instead of shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (FilterCondition condition : filter.getConditions()) {
            // Looks up the property by the condition's full property name, so only a field named
            // exactly that at the entity's top level is checked.
            DynamicProperty fieldProperty = mainEntityType.getProperty(condition.getProperty());
            // Only String values are parsed, so values that are already dates or lists, such as an
            // id list set by base data matching, pass through unchanged.
            if ((fieldProperty instanceof DateProp) && (condition.getValue() instanceof String)) {
                try {
                    condition.setValue(dateFormat.parse((String)condition.getValue()));
                } catch (ParseException e) {
                    // The error message is formatted with the offending text, so the exception
                    // shows which value failed.
                    throw new KDBizException(
                            new ErrorCode("gai.parse_date_error",
                                    String.format(ResManager.loadKDString("解析日期失败", "gai.parse_date_error", "ai-gai-core", new Object[0]),
                                            condition.getValue())),
                            new Object[0]);
                }
            }
            // This check runs after the date branch, and a value converted there is no longer a
            // String, so at most one parse per condition takes effect.
            if ((fieldProperty instanceof DateTimeProp) && (condition.getValue() instanceof String)) {
                try {
                    condition.setValue(dateTimeFormat.parse((String)condition.getValue()));
                } catch (ParseException e) {
                    // 不含时间部分时按日期解析
                    try {
                        // For example, a yyyy-MM-dd string fails the datetime pattern and is then
                        // read as that day at 00:00:00.
                        condition.setValue(dateFormat.parse((String)condition.getValue()));
                    } catch (ParseException e1) {
                        // Reached only when the text fits neither the datetime pattern nor the
                        // date pattern.
                        throw new KDBizException(
                                new ErrorCode("gai.parse_datetime_error",
                                        String.format(ResManager.loadKDString("解析日期时间失败", "gai.parse_datetime_error", "ai-gai-core", new Object[0]),
                                                condition.getValue())),
                                new Object[0]);
                    }
                }
            }
        }
        return filter;
    }
}
