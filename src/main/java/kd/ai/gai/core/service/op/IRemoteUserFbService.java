/*
 * Contract for pushing feedback to an external system. Implementations are chosen by
 * FeedbackClassType and instantiated reflectively from the fully qualified class name held in each
 * enum constant.
 */
package kd.ai.gai.core.service.op;

import java.util.Map;

public interface IRemoteUserFbService {
	public enum FeedbackClassType {
        VIP_KNOWLEDGE(1, "kd.ai.gai.core.service.op.VipUserFeedbackServiceImpl"),
        ;

		FeedbackClassType(int type, String clazz) {
			this.clazz = clazz;
            this.type = type;
		}

		private final String clazz;
        private final int type;

		public String getClazz() {
			return this.clazz;
		}

        public int getType() {
            return type;
        }
	}

    void report(Map<String, Object> params);

    public static IRemoteUserFbService create(FeedbackClassType type) {
	    String clazz = type.getClazz();
        try {
            // The named class must have a public no-arg constructor; any reflection or cast
            // failure is rethrown wrapped in a RuntimeException.
            return (IRemoteUserFbService)Class.forName(clazz).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
