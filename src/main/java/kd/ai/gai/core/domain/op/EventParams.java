/*
 * Empty base type that event-parameter classes such as UserFeedbackEventParams extend.
 */
package kd.ai.gai.core.domain.op;

public class EventParams {

}
