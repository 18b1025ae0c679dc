/*
 * Declares conversions from JSON text to maps, beans and typed lists, and from objects back to
 * text.
 */
package com.ixnodor.agent.common.util;

import java.util.List;
import java.util.Map;

public interface JsonFactory {
    Map<String,Object> parseAsMap(String jsonString);
    <T> T parseAsBean(String jsonString,Class<T> type);
    <T> List<T> parseArray(String jsonString,Class<T> type);
    String toJSONString(Object bean);
}
