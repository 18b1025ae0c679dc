/*
 * JsonFactory implementation that forwards each operation to the fastjson copy relocated under the
 * agent's deps package, adding serialization options only in toJSONString.
 */
package com.ixnodor.agent.common.util;

import com.ixnodor.agent.deps.com.alibaba.fastjson.JSON;
import com.ixnodor.agent.deps.com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;
import java.util.Map;

/**
 * Desc: FastJSON
 */
public class FastJsonBean implements JsonFactory {

    /**
     * The JSONObject fastjson returns implements Map, so it is handed back without conversion.
     */
    @Override
    public Map<String, Object> parseAsMap(String jsonString) {
        // 是一个JSONObject
        return JSON.parseObject(jsonString);
    }

    @Override
    public <T> T parseAsBean(String jsonString, Class<T> type) {
        // 解析为JavaBean对象
        return JSON.parseObject(jsonString, type);
    }

    @Override
    public String toJSONString(Object bean) {
        // Serialization skips getters that throw, getters with no backing field and transient
        // fields, leaving such members out of the output instead of failing.
        SerializerFeature[] features = new SerializerFeature[]{
                SerializerFeature.IgnoreErrorGetter,
                SerializerFeature.IgnoreNonFieldGetter,
                SerializerFeature.SkipTransientField};
        return JSON.toJSONString(bean,features);
    }

    @Override
    public <T> List<T> parseArray(String jsonString, Class<T> clazz) {
        return JSON.parseArray(jsonString, clazz);
    }
}
