/*
 * A Lombok @Data bean; value is an Object, so a condition can carry a string, a number or whatever
 * the parsed JSON holds.
 */
package kd.ai.gai.core.nl2filter;

import lombok.Data;

/**
 * One condition of a Filter, in the JSON the model is asked for:
 * {"property":"billno","operator":"=","value":"A001"}. property is a field path of the entity
 * (field, field.sub or entry.field.sub), operator a QFilter operator, value its operand.
 */
@Data
public class FilterCondition {
    private String property;
    private String operator;
    private Object value;
}
