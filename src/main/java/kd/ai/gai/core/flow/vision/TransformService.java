package kd.ai.gai.core.flow.vision;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * <p>转换服务接口</p>
 */
public interface TransformService {

    /**
     * @param result 信息提取结果
     * @param bizMapping 业务字段映射关系
     * @param templateNumber 模版编码
     */
    Map<String, Object> transform(String result, JSONObject bizMapping, String templateNumber);

}
