/*
 * Registers a JS injection filter on a servlet context by reflection. If a filter named
 * JsInjectFilter is already registered, it returns at once, so repeated calls add the filter only
 * once. Otherwise it adds the path from FilePathUtil to the context class's loader when that
 * loader is a URLClassLoader. It then adds the filter by class name and maps it to every URL.
 */
package com.ixnodor.agent.plugin.tomcat.processor;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.core.intercept.InterceptProcessor;
import com.ixnodor.agent.js.util.FilePathUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JsInjectProcessor implements InterceptProcessor {
    private static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<>();
    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        log.debug("JsInjectProcessor process enter.", new Object[0]);
        try {
            Object servletContext = rec.get("THIS");
            log.debug("servletContext :%s", new Object[]{servletContext});
            Method getFilterRegistration = ReflectUtil.getMethodFromCache(methodMap, servletContext, "getFilterRegistration", new Class[]{String.class});
            Object jsInjectFilterReg = ReflectUtil.invokeMethod(servletContext, getFilterRegistration, new Object[]{"JsInjectFilter"});
            log.debug("getServletContext jsInjectFilter :%s", new Object[]{jsInjectFilterReg});

            // A non-null registration means this context already has the filter, so adding it
            // again is skipped.
            if (jsInjectFilterReg != null) return rec;

            // make the agent jar visible to the context's class loader so the filter class can be loaded
            ClassLoader loader = rec.get("THIS").getClass().getClassLoader();
            // Other loader types get no extra path, and the filter class must then be found by
            // that loader on its own.
            if (loader instanceof URLClassLoader) {
                String path = FilePathUtil.getCurrFilePath();
                URLClassLoader ucl = (URLClassLoader) rec.get("THIS").getClass().getClassLoader();
                Method method = ReflectUtil.getMethodFromCache(methodMap, ucl, "addURL", new Class[]{URL.class});
                // addURL is protected on URLClassLoader, so it is reached through the cached
                // Method and not called directly.
                ReflectUtil.invokeMethod(ucl, method, new Object[]{new File(path).toURL()});
            }

            Method addFilter = ReflectUtil.getMethodFromCache(
                    methodMap, servletContext, "addFilter", new Class[]{String.class, String.class}
            );
            Object frg = ReflectUtil.invokeMethod(servletContext, addFilter,
                    new Object[]{"JsInjectFilter", "com.ixnodor.agent.js.filter.JsInjectFilter"});
            log.debug("frg :%s", new Object[]{frg});
            Method addMF = ReflectUtil.getMethodFromCache(methodMap, frg, "addMappingForUrlPatterns",
                    new Class[]{EnumSet.class, boolean.class, String[].class});

            log.debug("addMF :%s", new Object[]{addMF});
            ReflectUtil.invokeMethod(frg, addMF, new Object[]{null, true, new String[]{"/*"}});
            log.debug("JsInjectProcessor rec :%s", new Object[]{rec});
        } catch (Throwable e) {
            // Catching Throwable keeps class-loading failures from breaking the context start;
            // when one occurs, the filter may be left unregistered.
            log.error("JsInjectProcessor Error --->", e);
        }

        return rec;
    }

}
