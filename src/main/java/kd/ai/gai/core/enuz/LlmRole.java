/*
 * Renaming a constant changes the role text in every request, so the names must stay exactly as
 * they are.
 */
package kd.ai.gai.core.enuz;

/**
 * Role of a chat message. The names are lower case because fastjson writes enums by name into
 * the model request bodies ("user", "assistant", "system").
 */
public enum LlmRole {
    system,
    user,
    assistant;
}
