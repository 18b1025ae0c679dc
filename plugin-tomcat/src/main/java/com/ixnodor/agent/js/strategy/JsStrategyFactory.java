/*
 * Maps a container key to the JsStrategy used for header and URI lookups. A few keys share one
 * common instance, and the rest are looked up in a registry that holds only weblogic10.
 */
package com.ixnodor.agent.js.strategy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Js策略工厂
 *
 */
public class JsStrategyFactory {

    private static Map<String, JsStrategy> JS_STRATEGY_FACTORY = new ConcurrentHashMap<String, JsStrategy>();

    private static final JsStrategy COMMON_STRATEGY;

    static {
        JS_STRATEGY_FACTORY.put(JsStrategyKey.WEBLOGIC10, new Js4Weblogic10Strategy());
        COMMON_STRATEGY = new Js4CommonStrategy();
    }

    private JsStrategyFactory() {
    }

    /**
     * 根据策略key获取执行策略
     *
     * @param jsStrategyKey
     * @return 策略
     */
    public static JsStrategy getJsStrategy(String jsStrategyKey) {
        JsStrategy jsStrategy = JS_STRATEGY_FACTORY.get(jsStrategyKey);
        // Example: "tomcat7" and "jboss7" get the common strategy, "weblogic10" gets its
        // registered strategy, and any other key, such as "jetty9", returns null from the map
        // lookup.
        if (jsStrategyKey.contains("tomcat")
                || "weblogic12".equals(jsStrategyKey)
                || "jboss7".equals(jsStrategyKey)) {
            return COMMON_STRATEGY;
        } else {
            return jsStrategy;
        }
    }

    /**
     * 策略key
     */
    private interface JsStrategyKey {
        /**
         * The only key registered in the map.
         */
        String WEBLOGIC10 = "weblogic10";
    }
}
