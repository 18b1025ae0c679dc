/*
 * Adapts one shared Jackson ObjectMapper to the JsonFactory interface, configured once in the
 * static block before any call can use it. The map, bean and string methods catch every exception
 * and return null, so callers must treat null as a failed read or write. parseArray instead throws
 * a RuntimeException carrying the input text. String is special-cased in both directions so raw
 * text passes through unparsed and unquoted.
 */
package com.ixnodor.agent.common.util;

import com.ixnodor.agent.deps.com.fasterxml.jackson.databind.DeserializationFeature;
import com.ixnodor.agent.deps.com.fasterxml.jackson.databind.ObjectMapper;
import com.ixnodor.agent.deps.com.fasterxml.jackson.databind.type.CollectionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JackSonBean implements JsonFactory {
    private static ObjectMapper objectMapper = new ObjectMapper();
    
    static {
        // JSON properties with no matching bean member are skipped instead of failing the whole
        // read.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // "" (the server's "N.A") reads as null, for enums too, as fastjson reads it.
        objectMapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
    }
    
    @Override
    public Map<String, Object> parseAsMap(String jsonString) {
        try {
            return objectMapper.readValue(jsonString, Map.class);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public <T> T parseAsBean(String jsonString, Class<T> type) {
        try {
            // A String target returns the input unchanged, e.g. {"a":1} comes back as that same
            // text rather than being parsed.
            return type.equals(String.class)?(T)jsonString:objectMapper.readValue(jsonString, type);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toJSONString(Object bean) {
        try {
            return bean instanceof String? (String)bean:objectMapper.writeValueAsString(bean);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public <T> List<T> parseArray(String jsonString, Class<T> clazz) {
        try {
            // Builds an ArrayList-of-clazz type so each element is bound to clazz instead of being
            // left as a generic map.
            CollectionType listType = objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, clazz); 
            return objectMapper.readValue(jsonString, listType);
        } catch (Exception e) {
            throw new RuntimeException("Invalid jsonStr,parse error:" + jsonString,e);
        }
    }

}
