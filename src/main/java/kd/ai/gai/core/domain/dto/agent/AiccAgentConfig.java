/*
 * Plain mutable holder for one agent service configuration. It holds a number, name, service
 * address, model name, model type and service version, each a String with a matching getter and
 * setter. Every field starts null, and nothing checks or normalizes the values.
 */
package kd.ai.gai.core.domain.dto.agent;

public class AiccAgentConfig {
        /**
         * 编号
         */
        private String number;
        private String name;
        /**
         * 服务地址
         */
        private String serverUrl;
        /**
         * 模型名称
         */
        private String llm;
        /**
         * 模型类型
         */
        private String llmStyle;
        /**
         * 服务版本
         */
        private String agentVersion;

        public String getNumber() {
                return number;
        }

        public void setNumber(String number) {
                this.number = number;
        }

        public String getServerUrl() {
                return serverUrl;
        }

        /**
         * Stores the address exactly as given. Nothing here checks that it is a well-formed URL or
         * that it is not empty.
         */
        public void setServerUrl(String serverUrl) {
                this.serverUrl = serverUrl;
        }

        public String getLlm() {
                return llm;
        }

        public void setLlm(String llm) {
                this.llm = llm;
        }

        public String getLlmStyle() {
                return llmStyle;
        }

        public void setLlmStyle(String llmStyle) {
                this.llmStyle = llmStyle;
        }

        public String getAgentVersion() {
                return agentVersion;
        }

        public void setAgentVersion(String agentVersion) {
                this.agentVersion = agentVersion;
        }

        public String getName() {
                return name;
        }

        public void setName(String name) {
                this.name = name;
        }
}
