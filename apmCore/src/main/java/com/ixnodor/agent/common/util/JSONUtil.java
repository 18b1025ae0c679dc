/*
 * Static facade that guards against empty or null input and forwards JSON calls to one JsonFactory
 * chosen at class load from the java.version property. Jackson is chosen for versions above the
 * threshold or when parsing fails, fastjson otherwise, and setFactory can replace the choice
 * later.
 */
package com.ixnodor.agent.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONUtil {
    static {
        try {
            int compareVersion = 8;
            String version = System.getProperty("java.version");
            // Legacy 1.x strings use the digit after "1.", so 1.8.0_292 gives 8 and selects
            // fastjson.
            if (version.startsWith("1.")) {
                version = version.substring(2, 3);
            } else {
                int pos = version.indexOf(".");
                final int checkVersion = 18;
                // A version with no dot but a dash, such as 18-ea, raises the threshold to 18, so
                // 18-ea keeps fastjson while 21-ea gets Jackson; a bare number with neither, such
                // as 17, is treated as 11.
                if (pos == -1) {
                    pos = version.indexOf("-");
                    if (pos != -1) {
                        compareVersion = checkVersion;
                    }
                }
                if (pos == -1) {
                    version = "11";
                } else {
                    version = version.substring(0, pos);
                }
            }
            int versionInt = Integer.parseInt(version);

            // Example: 11.0.2 parses to 11, which is above 8, so Jackson is selected.
            if (versionInt > compareVersion) {
                setFactory(new JackSonBean());
            } else {
                setFactory(new FastJsonBean());
            }
        } catch (Throwable e) {
            setFactory(new JackSonBean());
        }
    }

    /**
     * Declared after the static block with no initializer, so the factory set there survives; an
     * initializer here would overwrite it once the block has run.
     */
    private static JsonFactory factory;

    public static void setFactory(JsonFactory factory) {
        JSONUtil.factory = factory;
    }

    public static Map<String, Object> parseAsMap(String jsonString) {
        // 是一个JSONObject
        if (StringUtil.isEmpty(jsonString)) {
            // Empty input yields a fresh empty LinkedHashMap without reaching the backend.
            return new LinkedHashMap<String, Object>();
        }
        return factory.parseAsMap(jsonString);
    }

    public static <T> T parseAsBean(String jsonString, Class<T> type) {
        // 解析为JavaBean对象
        if (StringUtil.isEmpty(jsonString)) {
            // Empty input returns null without invoking the backend.
            return null;
        }
        return factory.parseAsBean(jsonString, type);
    }


    public static String toJSONString(Object bean) {
        // 转化为json字符串 输出
        if (bean == null) {
            // A null bean serializes to an empty string, not "null".
            return "";
        }
        return factory.toJSONString(bean);
    }

    /**
     * This method has no empty-input guard, so empty or null strings go straight to whichever
     * backend is active.
     */
    public static <T> List<T> parseArray(String jsonString, Class<T> clazz) {
        // 解析为List<Bean>对象
        return factory.parseArray(jsonString, clazz);
    }

}
