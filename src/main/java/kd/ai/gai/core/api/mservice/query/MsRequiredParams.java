/*
 * A Serializable bean with Lombok-generated getters and setters for the three echo-back fields,
 * all null until set.
 */
package kd.ai.gai.core.api.mservice.query;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 微服务调用方在会话配置 requiredParams 中带来、回调时原样带回的参数，供调用方把回调对应到自己的请求：
 * {"requestId": "...", "bizId": "...", "extParams": {...}}。未声明的键不会带回。
 */
@Getter
@Setter
public class MsRequiredParams implements Serializable {
    /**
     * A fixed serial version keeps Java-serialized copies readable across builds that leave the
     * fields unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** 调用方的请求号 */
    private String requestId;
    /** 调用方的业务数据标识 */
    private String bizId;
    /** 调用方需要带回的其它参数 */
    private Map<String, Object> extParams;
}
