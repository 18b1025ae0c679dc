/*
 * Resolves a WebLogic web application's name from a servlet request object by reflection, with one
 * lookup per source: the servlet's init parameter, the init parameters of filters whose URL
 * patterns match the request's servlet path, the context init parameter, the servlet context name
 * and the context path. Each lookup walks a chain of reflected getters or fields and caches the
 * Method and Field objects in the inherited methodMap and fieldMap. It returns null at the first
 * missing link. Any exception is logged with TAG and turned into null, so callers see the same
 * result for failure and absence.
 */
package com.ixnodor.agent.core.appname;

import com.ixnodor.agent.common.util.ReflectUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public class WeblogicAppName extends AbsAppName {

    //---------------- 以下为 weblogic的特殊实现-------------------------
    @Override
    public String getAppName(Map<String, Object> rec){
        // TAG is assigned on every call before delegating, so log lines written with TAG during
        // the inherited lookup name WebLogic.
        TAG = "Weblogic";
        return super.getAppName(rec);
    }
    /**
     * 从ServletParameter中获取私有属性appname.
     *
     * @param req 请求对象.
     * @return 返回 appname名称
     */
    @Override
    public String getServletParameter(Object req) {
        try {
            log.debug("%s getServletParameter enter.", TAG);

            String ret = null;

            // The appname is read as the servlet's init parameter "com.ixnodor.appname" through
            // the request's servlet stub. A missing stub or parameter yields null, so the caller
            // can try the next source.
            Method getServletStubMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getServletStub");
            Object getServletStubObj = ReflectUtil.invokeMethod(req, getServletStubMethod, null);

            if( getServletStubObj == null){
                return ret;
            }

            // The lookup is keyed by a single String parameter type, which selects the
            // one-argument getInitParameter overload; the parameter name is passed as a
            // one-element argument array.
            Method getInitParameterMethod = ReflectUtil.getMethodFromCache(methodMap, getServletStubObj,"getInitParameter", new Class[]{String.class});
            Object getInitParameterObj = ReflectUtil.invokeMethod(getServletStubObj, getInitParameterMethod, new String[]{"com.ixnodor.appname"});

            if( getInitParameterObj == null){
                return ret;
            }

            // toString keeps the result a String whatever type the reflective call returned.
            return getInitParameterObj.toString();

        } catch (Exception ex) {
            // Any failure in the chain is logged at warn level and reported as null, the same
            // result as a missing value.
            log.warn("%s getServletParameter exception : %s", TAG, ex);
            return null;
        }
    }

    /**
     * 从FilterParameter中获取私有属性appname.
     *
     * @param req 请求对象.
     * @return 返回 appname名称
     */
    @Override
    public String getFilterParameter(Object req) {
        try {
            log.debug("%s getFilterParameter enter.", TAG);

            String ret = null;

            // The filter manager is reached through the request's context, and both links must be
            // present before its private fields can be read.
            Method getContextMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getContext");
            Object contextObj = ReflectUtil.invokeMethod(req, getContextMethod, null);
            if( contextObj == null){
                return ret;
            }

            Method getFilterManagerMethod = ReflectUtil.getMethodFromCache(methodMap, contextObj, "getFilterManager");
            Object filterManagerObj = ReflectUtil.invokeMethod(contextObj, getFilterManagerMethod, null);
            if( filterManagerObj == null){
                return ret;
            }

            // Names of filters mapped to the current servlet path, filled in pattern order by the
            // first loop and consumed by the second.
            ArrayList<String> filterNameLists = new ArrayList<String>();
            // filterPatternList is read as a field rather than through a getter, and its value
            // must be an ArrayList because it is cast to one.
            Field filterPatternListField = ReflectUtil.getFieldFromCache(fieldMap, filterManagerObj, "filterPatternList");
            if( filterPatternListField == null){
                return ret;
            }

            log.debug("filterPatternListField,%s", filterPatternListField);
            ArrayList filterPatternList = (ArrayList)ReflectUtil.getField(filterManagerObj, filterPatternListField);
            if( filterPatternList == null){
                return ret;
            }

            Object filterName = null;
            log.debug("filterPatternList size : %s", filterPatternList.size());

            // 收集与当前 servletPath 匹配的过滤器名称
            for (int i = 0; i < filterPatternList.size(); i++) {
                boolean matches = false;
                log.debug("filterPatternList ------- %s", filterPatternList.get(i).toString());

                Object filterPattern = filterPatternList.get(i);

                // A pattern object without a getMap method is skipped rather than ending the scan.
                Method getMap = ReflectUtil.getMethodFromCache(methodMap, filterPattern, "getMap", null);
                if( getMap != null) {
                    log.debug("getMap,%s", getMap);
                    Object urlMap = ReflectUtil.invokeMethod(filterPattern, getMap, null);

                    log.debug("urlMap, %s", urlMap.getClass().getName());
                    Method getServletPath = ReflectUtil.getMethodFromCache(methodMap, req, "getServletPath");
                    if( getServletPath != null) {
                        log.debug("getServletPath : %s", getServletPath);
                        String servletPath = (String) ReflectUtil.invokeMethod(req, getServletPath, null);

                        // A null servlet path adds no names for this pattern.
                        if( servletPath != null) {
                            log.debug("servletPath filterName : %s", servletPath);

                            Method keysMethod = ReflectUtil.getMethodFromCache(methodMap, urlMap, "keys", null);
                            Object keysObj = ReflectUtil.invokeMethod(urlMap, keysMethod, null);

                            Method valuesMethod = ReflectUtil.getMethodFromCache(methodMap, urlMap, "values", null);
                            Object valuesObj = ReflectUtil.invokeMethod(urlMap, valuesMethod, null);

                            Object[] strKeys = null;
                            Object[] strValues = null;

                            if (keysObj != null) {
                                strKeys = (Object[])keysObj;
                                log.debug("keys size : %s", strKeys.length);
                                for (int j = 0; j < strKeys.length; j++) {
                                    // Each key has its own try block, so a key that is not a
                                    // String or fails during matching is logged at debug level and
                                    // the next key is still checked.
                                    try {
                                        log.debug("keys : %s", strKeys[j]);
                                        matches = MatchFiltersURLUtil.matchFiltersURL((String) strKeys[j], servletPath);

                                        if (matches) {
                                            log.debug("have matched !!! ");
                                            if (valuesObj != null) {
                                                // A values array shorter than keys makes
                                                // strValues[j] throw here; that is logged and the
                                                // name is simply not collected.
                                                try {
                                                    strValues = (Object[]) valuesObj;

                                                    log.debug("values size : %s", strValues.length);
                                                    log.debug("values : %s", strValues[j]);
                                                    // The same name can be added more than once when
                                                    // several keys or patterns point to one filter; it
                                                    // is then searched again in the second loop.
                                                    filterNameLists.add((String) strValues[j]);
                                                } catch (Exception exce) {
                                                    log.debug("values ------ exception : %s", exce);
                                                }

                                            }
                                        }
                                    } catch (Exception exc) {
                                        log.debug("keys exception : %s", exc);
                                    }

                                }
                            }
                        }
                    }
                }
            }

            // filterList holds the filter beans and is read as a private field cast to Object[].
            Field filterListField = ReflectUtil.getFieldFromCache(fieldMap, filterManagerObj, "filterList");
            Object filterListObj = ReflectUtil.getField(filterManagerObj, filterListField);
            if( filterListObj == null){
                return ret;
            }

            Object[] filterList = (Object[])filterListObj;
            log.debug("filterList size : %s",filterList.length);
            Object filterBeanObj = null;
            // Names are tried in the order they were collected and beans in array order, so the
            // first collected filter that carries the parameter decides. With no collected names
            // this loop never runs and the method ends with null.
            for (int i = 0; i < filterNameLists.size(); i++) {
                String fName = filterNameLists.get(i);
                for (int j = 0; j < filterList.length; j++) {

                    Method getFilterName = ReflectUtil.getMethodFromCache(methodMap, filterList[j], "getFilterName", null);
                    if( getFilterName != null){
                        log.debug("getFilterName,%s", getFilterName);
                        String filterList_list = (String) ReflectUtil.invokeMethod(filterList[j], getFilterName, null);
                        log.debug("getFilterName, %s", getFilterName);

                        if (filterList_list != null ) {
                            // Only an exact, case-sensitive name match selects the bean.
                            if(filterList_list.equals(fName) ){
                                filterBeanObj = filterList[j];
                                Method getInitParamsMethod = ReflectUtil.getMethodFromCache(methodMap, filterBeanObj, "getInitParams");
                                Object getInitParamsObj = ReflectUtil.invokeMethod(filterBeanObj, getInitParamsMethod, null);
                                if( getInitParamsObj != null){
                                    Object[] paramsList = (Object[])getInitParamsObj;
                                    // Every init parameter of a filter is inspected in order, so
                                    // the appname is found wherever it is declared. An empty
                                    // parameter array yields nothing for this filter.
                                    for (int k = 0; k < paramsList.length; k++) {
                                        Method paramNameMethod = ReflectUtil.getMethodFromCache(methodMap, paramsList[k], "getParamName");
                                        Method paramValueMethod = ReflectUtil.getMethodFromCache(methodMap, paramsList[k], "getParamValue");

                                        Object paramsObj = paramsList[k];
                                        Object paramNameObj = ReflectUtil.invokeMethod(paramsObj, paramNameMethod, null);
                                        if(paramNameObj != null) {
                                            // The parameter name must equal com.ixnodor.appname
                                            // exactly. The first such parameter with a non-null
                                            // value is returned, which ends both outer loops.
                                            if (paramNameObj.toString().equals("com.ixnodor.appname")) {
                                                Object paramValueObj = ReflectUtil.invokeMethod(paramsObj, paramValueMethod, null);
                                                if (paramValueObj != null) {

                                                    return paramValueObj.toString();
                                                }
                                            }
                                        }
                                    }
                                }


                            }
                        }
                    }
                }
            }
            // No matched filter carried the parameter among its init parameters.
            return null;
        } catch (Exception ex) {
            log.warn("%s getFilterParameter exception : %s", TAG, ex);
            return null;
        }
    }


    /**
     * 从ContextParameters中获取私有属性appname.
     *
     * @param req 请求对象.
     * @return 返回 appname名称
     */
    @Override
    public String getContextParameter(Object req) {
        try {
            log.debug("%s getContextParameter enter.", TAG);

            String ret = null;

            // This uses the same key as the servlet lookup, read through the context's one-String
            // getInitParameter instead of the servlet stub's.
            Method getContextMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getContext");
            Object contextObj = ReflectUtil.invokeMethod(req, getContextMethod, null);
            if( contextObj == null){
                return ret;
            }

            Method getContextInitParameter = ReflectUtil.getMethodFromCache(methodMap, contextObj, "getInitParameter", new Class[]{String.class} );
            Object valueObj = ReflectUtil.invokeMethod(contextObj, getContextInitParameter, new String[]{"com.ixnodor.appname"});
            if( valueObj == null){
                return ret;
            }

            return valueObj.toString();
        } catch (Exception ex) {
            log.warn("%s getContextParameter exception : %s", TAG, ex);
            return null;
        }
    }

    /**
     * 获取ContextName名称.
     *
     * @param req 请求对象.
     * @return 返回 ContextName名称
     */
    @Override
    public String getContextName(Object req) {
        try {
            log.debug("%s getContextName enter.", TAG);

            String ret = null;

            Method getContextMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getContext");
            Object contextObj = ReflectUtil.invokeMethod(req, getContextMethod, null);
            if( contextObj == null){
                return ret;
            }

            // getServletContextName takes no arguments, and a null result falls through to null.
            Method getServletContextName = ReflectUtil.getMethodFromCache(methodMap, contextObj, "getServletContextName");
            Object valueObj = ReflectUtil.invokeMethod(contextObj, getServletContextName, null);
            if( valueObj == null){
                return ret;
            }

            return valueObj.toString();
        } catch (Exception ex) {
            log.warn("%s getContextName exception : %s", TAG, ex);
            return null;
        }
    }

    /**
     * 获取ContextPath名称.
     *
     * @param req 请求对象.
     * @return 返回 ContextPath名称
     */
    @Override
    public String getContextPath(Object req) {
        try {
            log.debug("%s getContextPath enter.", TAG);

            String ret = null;

            // Unlike the other lookups, this reads the path straight from the request instead of
            // going through the context.
            Method getContextPath = ReflectUtil.getMethodFromCache(methodMap, req, "getContextPath");
            Object valueObj = ReflectUtil.invokeMethod(req, getContextPath, null);
            if( valueObj == null){
                return ret;
            }

            String result = valueObj.toString();
            // One leading slash is removed: "/shop" gives "shop", "/" gives an empty string, and
            // "" is returned unchanged.
            if (result.startsWith("/")) {
                result = result.substring(1);
            }

            return result;
        } catch (Exception ex) {
            log.warn("%s getContextPath exception : %s", TAG, ex);
            return null;
        }
    }
}
