/*
 * Maps each constant to the model-name text an API request carries, read back through
 * getModelName.
 */
package kd.ai.gai.core.agent.entity;

/**
 * Model names of the Moonshot API.
 */
public enum ModelName {
    MOONSHOT_V1_8K("moonshot-v1-8k"),
    MOONSHOT_V1_32K("moonshot-v1-32k"),
    MOONSHOT_V1_128K("moonshot-v1-128k");

    private final String modelName;

    ModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }
}
