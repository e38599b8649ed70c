/*
 * Supplies a TransformService implementation whose transform ignores the extraction result, the
 * business mapping and the template number, and returns null.
 */
package kd.ai.gai.core.flow.vision;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * <p>自定义模版字段提取结果转换实现类</p>
 */
public class CustomTempTransformServiceImpl implements TransformService {

    /**
     * @param result     信息提取结果
     * @param bizMapping 业务字段映射关系
     */
    @Override
    public Map<String, Object> transform(String result, JSONObject bizMapping, String templateNumber) {
        return null;
    }
}
