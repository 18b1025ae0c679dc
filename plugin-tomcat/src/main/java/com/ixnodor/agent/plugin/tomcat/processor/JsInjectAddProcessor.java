/*
 * Appends a prepared filter configuration to a Tomcat filter chain. The chain is read from the
 * record's retV entry and the configuration from jsInjectFilter, and the call is made by
 * reflection through the static Method cache.
 */
package com.ixnodor.agent.plugin.tomcat.processor;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.core.intercept.InterceptProcessor;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JsInjectAddProcessor implements InterceptProcessor {
    private static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<>();
    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        log.debug("JsInjectAddProcessor process enter.", new Object[0]);
        try {
            Object filterChain = rec.get("retV");
            Object jsInjectFilterConfig = rec.get("jsInjectFilter");

            if (filterChain != null) {
                // The parameter type is loaded through the chain's own class loader so that it is
                // the same Class object as in addFilter's signature; a copy from another loader
                // would not match.
                Class afcClass = filterChain.getClass().getClassLoader().loadClass("org.apache.catalina.core.ApplicationFilterConfig");
                Method method = ReflectUtil.getMethodFromCache(methodMap, filterChain, "addFilter", new Class[]{afcClass});
                ReflectUtil.invokeMethod(filterChain, method, new Object[]{jsInjectFilterConfig});
            }
            log.debug("JsInjectAddProcessor data [%s]", new Object[]{rec});

        } catch (Throwable e) {
            log.error("JsInjectAddProcessor Error ---> ", e);
        }
        return rec;
    }
}
