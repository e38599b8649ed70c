/*
 * Entry point for user feedback events; each create() call returns a new UserFeedbackServiceImpl.
 */
package kd.ai.gai.core.service.op;

import kd.ai.gai.core.domain.op.UserFeedbackEventParams;

public interface IUserFeedbackService {
    public static IUserFeedbackService create() {
        return new UserFeedbackServiceImpl();
    }

    void reportUserFeedback(UserFeedbackEventParams userFeedbackEventParams);
}
