/*
 * Reads an agent service's configuration from its form record by number, and has a flow-engine
 * flag that is fixed to true.
 */
package kd.ai.gai.core.service.agent;

import kd.ai.gai.core.domain.dto.agent.AiccAgentConfig;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AgentServiceService {
    private static final Log log = LogFactory.getLog(AgentServiceService.class);


    /**
     * 获取智能体服务配置
     * @param number
     * @return
     */
    public static AiccAgentConfig getAgentService(String number) {
        AiccAgentConfig aiccAgentConfig = null;
        // Loads one record of the AICC agent service form whose number equals the argument. It
        // returns null when none matches; otherwise the config copies name, server URL, llm, llm
        // style and agent version, with number taken from the argument.
        DynamicObject agentServiceDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.AICC_AGENT_SERVICE.getId(),
                new QFilter("number", "=", number).toArray());
        if (agentServiceDo != null) {
            aiccAgentConfig = new AiccAgentConfig();
            aiccAgentConfig.setNumber(number);
            aiccAgentConfig.setName(agentServiceDo.getString("name"));
            aiccAgentConfig.setServerUrl(agentServiceDo.getString("serverurl"));
            aiccAgentConfig.setLlm(agentServiceDo.getString("llm"));
            aiccAgentConfig.setLlmStyle(agentServiceDo.getString("llmstyle"));
            aiccAgentConfig.setAgentVersion(agentServiceDo.getString("agentversion"));
        }
        return aiccAgentConfig;
    }

    /**
     * Returns true on every call and reads no configuration.
     */
    public static boolean isNewFlowEngine() {
        return true;
    }

}
