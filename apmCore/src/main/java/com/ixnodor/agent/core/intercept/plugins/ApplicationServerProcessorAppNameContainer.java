package com.ixnodor.agent.core.intercept.plugins;

import com.ixnodor.agent.common.util.IDUtil;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.intercept.InterceptProcessor;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Puts app_name and app_id: the configured application name, or with auto naming the context
 * path of the request fetched as REQ (the web application inside the container).
 */
public class ApplicationServerProcessorAppNameContainer implements InterceptProcessor {
    private static final Map<String, Method> methodMap = new ConcurrentHashMap<String, Method>();

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        String appName = AgentConfig.getInstance().getBasicModel().getAppName();
        Object req = rec.get("REQ");
        if (AgentConfig.getInstance().getBasicModel().isAutoNaming() && req != null) {
            Object path = ReflectUtil.getMethodAsCacheMethod(methodMap, req, "getContextPath");
            String context = path == null ? "" : path.toString().replaceFirst("^/", "");
            if (context.length() > 0) {
                appName = context;
            }
        }
        rec.put("app_name", appName);
        rec.put("app_id", IDUtil.createAppID(rec, 0));
        return rec;
    }
}
