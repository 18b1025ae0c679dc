/*
 * Resolves a WildFly application name from a request record by reflection. When auto-naming is on
 * in AgentConfig, getAppName first checks a per-URI cache, then tries sources in a fixed order:
 * the servlet chain's init parameters, the init parameters of filters mapped to the servlet path,
 * and then the inherited context parameter, context name and context path lookups. The first
 * non-null result is cached under the URI. With auto-naming off, or when every source gives null,
 * the configured appName is used. The two lookups defined here walk reflected getters down to
 * init-parameter maps and return null on any missing link or exception.
 */
package com.ixnodor.agent.core.appname;

import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.core.config.AgentConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WildflyAppName extends AbsAppName{

    @Override
    public String getAppName(Map<String, Object> rec){
        // TAG is assigned on every call, so the log lines of the lookups below name WildFly.
        TAG = "Wildfly";

        String appName = null;
        if (AgentConfig.getInstance().getBasicModel().isAutoNaming()) {
            log.debug("%s AutoNaming is true.", TAG);

            // The URI serves as the cache key. REQ, SC and REQCTXT supply the request, the servlet
            // chain and the request context that the lookups walk.
            Object uri = rec.get("uri");
            // A cached name skips every reflective lookup for a URI that was already resolved.
            appName = getAppNameFromCache(uri);
            if (appName != null) {
                log.debug("%s From cache appName : %s", TAG, appName);
                return appName;
            }

            Object req = rec.get("REQ");
            Object chain = rec.get("SC");
            Object reqc = rec.get("REQCTXT");

            // Order matters here. The first source that gives a non-null name decides, and that
            // name is stored under the URI so later requests for it hit the cache.
            appName = getServletParameter(chain);
            if (appName != null) {
                log.debug("%s ServletParameter appName : %s", TAG, appName);
                addAppName(uri, appName);
                return appName;
            }

            // Unlike the one-argument form, this needs the request context for deployment data and
            // the request for the servlet path.
            appName = getFilterParameter(reqc, req);
            if (appName != null) {
                log.debug("%s FilterParameter appName : %s", TAG, appName);
                addAppName(uri, appName);
                return appName;
            }

            appName = getContextParameter(req);
            if (appName != null) {
                log.debug("%s ContextParameter appName : %s", TAG, appName);
                addAppName(uri, appName);
                return appName;
            }

            appName = getContextName(req);
            if (appName != null) {
                log.debug("%s ContextName appName : %s", TAG, appName);
                addAppName(uri, appName);
                return appName;
            }

            appName = getContextPath(req);
            if (appName != null) {
                log.debug("%s ContextPath appName : %s", TAG, appName);
                addAppName(uri, appName);
                return appName;
            }

        } else {
            log.debug("%s AutoNaming is false.", TAG);

            // With auto-naming off, no request data is read and the configured name is used as it
            // is.
            appName = AgentConfig.getInstance().getBasicModel().getAppName();

            log.debug("%s Config appName : %s", TAG, appName);
        }

        // This is reached when every auto-naming source gave null, in which case nothing is
        // cached, or when the configured name is null. Either way the configured name is the final
        // answer, even if it is null.
        if (appName == null) {
            appName = AgentConfig.getInstance().getBasicModel().getAppName();
        }

        log.debug("%s Final appName : %s", TAG, appName);
        return appName;

    }

    // 从ServletParameter中获取私有属性appname.
    @Override
    public String getServletParameter(Object chain) {
        try {
            log.debug("%s getServletParameter enter.", TAG);

            String ret = null;

            // The chain leads to the managed servlet, then to its servlet info, whose
            // getInitParams result is cast to a String-to-String Map.
            Method getManagedServletMethod = ReflectUtil.getMethodFromCache(methodMap, chain, "getManagedServlet");
            Object managedServletObj = ReflectUtil.invokeMethod(chain, getManagedServletMethod, null);
            if( managedServletObj == null){
                return ret;
            }

            Method getServletInfoMethod = ReflectUtil.getMethodFromCache(methodMap, managedServletObj, "getServletInfo");
            Object servletInfoObj = ReflectUtil.invokeMethod(managedServletObj, getServletInfoMethod, null);
            if( servletInfoObj == null){
                return ret;
            }

            Method initParamsMethod = ReflectUtil.getMethodFromCache(methodMap, servletInfoObj, "getInitParams");
            Object initParamsObj = ReflectUtil.invokeMethod(servletInfoObj, initParamsMethod, null);
            if( initParamsObj == null){
                return ret;
            }

            Map<String,String> initParamsMap = (Map<String, String>)initParamsObj;
            // This is a lookup by exact key, and an absent key returns null just as a missing link
            // does.
            String value = initParamsMap.get("com.ixnodor.appname");
            if(value != null){
                return value;
            }

            return ret;
        } catch (Exception ex) {
            log.warn("%s getServletParameter exception : %s", TAG, ex);
            return null;
        }
    }

    // 从匹配当前请求路径的过滤器初始化参数中获取appname.
    public String getFilterParameter(Object reqc, Object req) {
        try {
            log.debug("%s getFilterParameter enter.", TAG);

            String ret = null;

            // The deployment info reached from reqc is kept for the second loop, which reads its
            // filters map.
            Method getDeploymentMethod = ReflectUtil.getMethodFromCache(methodMap, reqc, "getDeployment");
            Object deploymentObj = ReflectUtil.invokeMethod(reqc, getDeploymentMethod, null);
            if( deploymentObj == null){
                return ret;
            }

            Method getDeploymentInfoMethod = ReflectUtil.getMethodFromCache(methodMap, deploymentObj, "getDeploymentInfo");
            Object deploymentInfoObj = ReflectUtil.invokeMethod(deploymentObj, getDeploymentInfoMethod, null);
            if( deploymentInfoObj == null){
                return ret;
            }

            Method filterMappingsMethod = ReflectUtil.getMethodFromCache(methodMap, deploymentInfoObj, "getFilterMappings");
            Object filterMappingsObj = ReflectUtil.invokeMethod(deploymentInfoObj, filterMappingsMethod, null);
            if( filterMappingsObj == null){
                return ret;
            }

            // The filter mappings are treated as a List, and an empty list ends the lookup early
            // with null.
            List<Object> lists = (List<Object>)filterMappingsObj;
            if(lists == null || lists.size() <= 0){
                return ret;
            }

            ArrayList<Object> lists_new = new ArrayList<Object>();
            // The first loop keeps, in list order, every mapping whose private mapping field
            // matches the servlet path; a mapping without that field or value is skipped.
            for(int i=0;i<lists.size();i++){
                Object filterMapObj = lists.get(i);
                Field mappingField = ReflectUtil.getFieldFromCache(fieldMap, lists.get(i), "mapping");
                if( mappingField == null){
                    continue;
                }
                log.debug("mappingField,%s", mappingField);

                Object mapping = ReflectUtil.getField(lists.get(i), mappingField);
                if(mapping == null){
                    continue;
                }
                log.debug("mapping,%s", mapping);

                // The servlet path comes from req, not reqc, and a null path skips every mapping,
                // so nothing is left to search.
                Method getServletPath = ReflectUtil.getMethodFromCache(methodMap, req, "getServletPath");
                if( getServletPath == null){
                    continue;
                }
                log.debug("getServletPath,%s", getServletPath);
                String servletPath = (String)ReflectUtil.invokeMethod(req, getServletPath, null);
                if(servletPath == null){
                    continue;
                }
                log.debug("servletPath filterName : %s", servletPath);

                // The mapping value is cast to String, so a value of any other type makes the cast
                // throw and the whole lookup returns null from the catch.
                String URLPatterns_new = (String) mapping;
                log.debug("URLPatterns_new---,%s", URLPatterns_new);
                boolean matches = MatchFiltersURLUtil.matchFiltersURL(URLPatterns_new, servletPath);
                if(matches){
                    lists_new.add(filterMapObj);
                }
            }

            if(lists_new == null || lists_new.size() <= 0){
                return ret;
            }

            log.debug("lists_new---%s", lists_new);
            //getFilterName
            for(int i=0;i<lists_new.size();i++){
                Object filterMappingObj = lists_new.get(i);
                Method filterNameMethod = ReflectUtil.getMethodFromCache(methodMap, filterMappingObj, "getFilterName");
                Object filterNameObj = ReflectUtil.invokeMethod(filterMappingObj, filterNameMethod, null);
                if(filterNameObj == null){
                    continue;
                }

                Method filtersMethod = ReflectUtil.getMethodFromCache(methodMap, deploymentInfoObj, "getFilters");
                Object filtersObj = ReflectUtil.invokeMethod(deploymentInfoObj, filtersMethod, null);
                if(filtersObj == null){
                    continue;
                }

                Map filtersMap = (Map)filtersObj;
                Object filterInfoObj = filtersMap.get(filterNameObj);
                if(filterInfoObj == null){
                    continue;
                }
                Method initParamsMethod = ReflectUtil.getMethodFromCache(methodMap, filterInfoObj, "getInitParams");
                Object initParamsObj = ReflectUtil.invokeMethod(filterInfoObj, initParamsMethod, null);
                if(initParamsObj == null){
                    continue;
                }
                Map initParamsMap = (Map)initParamsObj;
                Object paramObj = initParamsMap.get("com.ixnodor.appname");
                if(paramObj != null){
                    return paramObj.toString();
                }
            }

            // No matched filter carried the key in its init parameters.
            return null;
        } catch (Exception ex) {
            log.warn("%s getFilterParameter exception : %s", TAG, ex);
            return null;
        }
    }
}
