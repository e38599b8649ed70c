/*
 * Contract for a text checker: configure it from a settings object, then check a string to get a
 * TrustLayerResult.
 */
package kd.ai.gai.core.trust.sensitive;

import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.bos.dataentity.entity.DynamicObject;

public interface ISensitiveCheck {
    // 初始化三方鉴权服务配置
    void initServerConfig(DynamicObject dObjServerConfig);
    // 文本检测
    TrustLayerResult textCheck(String str);

}
