/*
 * Run profiles that change how a flow run behaves; only DEBUG is defined.
 */
package kd.ai.gai.flow.flow.core;

/**
 * Run profile. Under DEBUG a suspended run tells the DebuggerAction of the node it stopped at.
 */
public enum Profile {
    DEBUG
}
