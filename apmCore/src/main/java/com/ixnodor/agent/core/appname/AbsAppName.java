package com.ixnodor.agent.core.appname;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.core.config.AgentConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Application name of a request. With auto naming on, the name comes from the init parameter
 * "com.ixnodor.appname" of the servlet, a matching filter or the context, else from the context's
 * name or path, and is cached per uri (up to CLEAR_LIMIT uris); otherwise, or when nothing is
 * found, the configured appName is used. Containers override the lookups their classes need.
 */
public abstract class AbsAppName {
    protected AgentLog log = IxnodorLogger.getLog(getClass());
    protected String TAG = "AppName";
    protected Map<String, Method> methodMap = new ConcurrentHashMap<String, Method>();
    protected Map<String, Field> fieldMap = new ConcurrentHashMap<String, Field>();
    private final Map<Object, String> appNames = new ConcurrentHashMap<Object, String>();
    private static final int CLEAR_LIMIT = 1000;

    /**
     * @param rec the request record: "uri" and "REQ" (the request)
     */
    public String getAppName(Map<String, Object> rec) {
        String appName = null;
        if (AgentConfig.getInstance().getBasicModel().isAutoNaming()) {
            Object uri = rec.get("uri");
            appName = getAppNameFromCache(uri);
            if (appName != null) {
                return appName;
            }
            Object req = rec.get("REQ");
            appName = getServletParameter(req);
            if (appName == null) {
                appName = getFilterParameter(req);
            }
            if (appName == null) {
                appName = getContextParameter(req);
            }
            if (appName == null) {
                appName = getContextName(req);
            }
            if (appName == null) {
                appName = getContextPath(req);
            }
            if (appName != null) {
                addAppName(uri, appName);
            }
        }
        if (appName == null) {
            appName = AgentConfig.getInstance().getBasicModel().getAppName();
        }
        log.debug("%s Final appName : %s", TAG, appName);
        return appName;
    }

    public abstract String getServletParameter(Object req);

    /**
     * The container's filter lookup; none by default.
     */
    public String getFilterParameter(Object req) {
        return null;
    }

    public String getContextParameter(Object req) {
        Object value = ReflectUtil.getMethodAsCacheMethodAndArgs(methodMap, servletContext(req), "getInitParameter",
                new Class[]{String.class}, new Object[]{"com.ixnodor.appname"});
        return value == null ? null : value.toString();
    }

    public String getContextName(Object req) {
        Object value = ReflectUtil.getMethodAsCacheMethod(methodMap, servletContext(req), "getServletContextName");
        return value == null ? null : value.toString();
    }

    /**
     * The request's context path without its leading "/".
     */
    public String getContextPath(Object req) {
        Object value = ReflectUtil.getMethodAsCacheMethod(methodMap, req, "getContextPath");
        if (value == null) {
            return null;
        }
        String result = value.toString();
        result = result.startsWith("/") ? result.substring(1) : result;
        return result.length() == 0 ? null : result;
    }

    protected String getAppNameFromCache(Object uri) {
        return uri == null ? null : appNames.get(uri);
    }

    protected void addAppName(Object uri, String appName) {
        if (uri != null) {
            // Uris that carry ids never repeat, so the cache starts over past CLEAR_LIMIT entries.
            if (appNames.size() > CLEAR_LIMIT) {
                appNames.clear();
            }
            appNames.put(uri, appName);
        }
    }

    private Object servletContext(Object req) {
        return ReflectUtil.getMethodAsCacheMethod(methodMap, req, "getServletContext");
    }
}
