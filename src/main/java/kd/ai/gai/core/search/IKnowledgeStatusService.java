/*
 * Contract for a callback that reports knowledge data status.
 */
package kd.ai.gai.core.search;

import kd.ai.gai.core.search.param.knoData.KnoDataStatusParam;

public interface IKnowledgeStatusService {
    void dataStatusCallBack(KnoDataStatusParam param);
}
