package kd.ai.gai.core.domain.mservice;

/**
 * rag接入层入参的基类
 *
 */
public abstract class AbsRagParams {
}
