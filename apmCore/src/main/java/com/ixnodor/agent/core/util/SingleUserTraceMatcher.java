/*
 * Decides which configured business-user identifiers are present on one request and writes them
 * into a trace record. matchUserTrace reads the remote agent config and passes each busi id config
 * to matchParams. matchParams checks that config's URL, POST, header, cookie and session sources
 * in turn, through the match* helpers. Each helper reads the request only by reflection and, on a
 * hit, fills the shared busiMap with key, value and type. Matched values build up in the vip_ids
 * list, and each config whose checks all pass adds one map under the "busi" parameter entry.
 */
package com.ixnodor.agent.core.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.remoteconfig.RemoteBusiIdConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransItem;
import com.ixnodor.agent.common.remoteconfig.RemoteParamType;
import com.ixnodor.agent.common.remoteconfig.RemoteSessionParamType;
import com.ixnodor.agent.common.util.ObjectInspector;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.AgentInstance;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SingleUserTraceMatcher {

    private static AgentLog log = IxnodorLogger.getLog(SingleUserTraceMatcher.class);

    /**
     * Holds one map per busi id config whose checks all passed, each carrying its appId; it is
     * published as resultMap's "values".
     */
    private List<Map<String, Object>> valueList = new ArrayList<Map<String, Object>>();
    /**
     * Holds the single entry named "busi" that matchUserTrace appends to the record's "parameters"
     * list.
     */
    private Map<String, Object> resultMap = new HashMap<String, Object>();
    /**
     * The trace record that receives the results under "vip_ids" and "parameters"; every matcher
     * returns false when it is null.
     */
    private Map<String, Object> rec;
    /**
     * Lookup caches handed to ReflectUtil; being static and concurrent, every instance and thread
     * shares them.
     */
    private static Map<String, Method> methodMap = new ConcurrentHashMap<String, Method>();
    private static Map<String, Field> fieldMap = new ConcurrentHashMap<String, Field>();
    /**
     * The request is reached only through methods called by name (getHeader, getCookies,
     * getParameterMap, getSession), so no request class is named here.
     */
    private Object req;
    /**
     * Holds the last value any matcher recorded; each successful match overwrites it.
     */
    private String busiId;

    public SingleUserTraceMatcher(Map<String, Object> rec, Object req) {
        this.rec = rec;
        this.req = req;
    }
    
    /**
     * When there is no remote agent config, rec is left untouched. Otherwise each busi id config
     * is matched in order and the results are written to rec. It returns true on every path.
     */
    public boolean matchUserTrace() {

        List<String> busiValue = new ArrayList<String>();


        if (AgentInstance.getRemoteAgentConfig() != null) {
            RemoteBusiIdConfig[] remoteBusiIdConfigs = AgentInstance.getRemoteAgentConfig().getBusiIds();
            if (remoteBusiIdConfigs != null) {
                log.debug("Single-user tracking , Start matching request ！！！");
                for (RemoteBusiIdConfig remoteBusiIdConfig : remoteBusiIdConfigs) {
                    matchParams(remoteBusiIdConfig,busiValue);
                }
            }
            resultMap.put("name", "busi");
            resultMap.put("values", valueList);
            // vip_ids is set even when nothing matched, in which case it is an empty list; it
            // gathers values from every config in order.
            rec.put("vip_ids", busiValue);

            // The "parameters" entry must be an ArrayList or absent; when it is absent, resultMap
            // is not attached but vip_ids is still set.
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> parameters = (ArrayList<Map<String, Object>>) rec.get("parameters");
            if (parameters != null) {
                parameters.add(resultMap);
            }

        }
        return true;
    }

    /**
     * match starts true, so a config with no sources configured counts as a match and adds a map
     * holding only appId. Each successful source writes key, value and type into the same busiMap,
     * so a later source's entries replace an earlier one's.
     */
    private void matchParams(RemoteBusiIdConfig remoteBusiIdConfig,List<String> busiValue) {

        Map<String, Object> busiMap = new HashMap<String, Object>();
        boolean match = true;

        // Match URL type parameters
        if (remoteBusiIdConfig.getUrls() != null && remoteBusiIdConfig.getUrls().length > 0) {
            log.debug("into url param !!! For Single-user tracking!");
            match = matchUrlParams(remoteBusiIdConfig, busiMap, RemoteParamType.URLParam,busiValue);
        }
        // Match POST type parameters
        if (remoteBusiIdConfig.getPost() != null && remoteBusiIdConfig.getPost().length > 0) {
            log.debug("into post param !!! For Single-user tracking!");
            match = matchUrlParams(remoteBusiIdConfig, busiMap, RemoteParamType.FormPost,busiValue);
        }
        // Match HEADER type parameters
        if (match && remoteBusiIdConfig.getHeader() != null && remoteBusiIdConfig.getHeader().length > 0) {
            log.debug("into header param !!! For Single-user tracking!");
            match = matchHeaderParams(remoteBusiIdConfig, busiMap,busiValue);
        }
        // Match COOKIE type parameters
        if (match && remoteBusiIdConfig.getCookie() != null && remoteBusiIdConfig.getCookie().length > 0) {
            log.debug("into cookie param !!! For Single-user tracking!");
            match = matchCookieParams(remoteBusiIdConfig, busiMap,busiValue);
        }
        // Match SESSION type parameters
        if (match && remoteBusiIdConfig.getSession() != null && remoteBusiIdConfig.getSession().length > 0) {
            log.debug("into session param !!! For Single-user tracking!");
            match = matchSessionParams(remoteBusiIdConfig, busiMap,busiValue);
        }
        // The helpers add to busiValue on their own success, so a value can reach vip_ids even
        // when a later check fails and the config is not added here.
        if (match) {
            log.debug("Single-user tracking match Successful !");
            busiMap.put("appId", remoteBusiIdConfig.getAppId());
            valueList.add(busiMap);
        } else {
            log.debug("Single-user tracking does not match !");
        }

    }



    /**
     * Tries each configured header name in order, and the first non-null, non-empty value wins. It
     * returns false when no name yields a value or when rec or req is null, and any exception is
     * logged and also yields false.
     */
    private boolean matchHeaderParams(RemoteBusiIdConfig remoteBusiIdConfig, Map<String, Object> busiMap,List<String> busiValue) {
        try {
            String[] headerParams = remoteBusiIdConfig.getHeader();

            for (String headerParam : headerParams) {
                log.debug("For Single-user tracking! get match value! key : %s", headerParam);

                if (rec != null && req != null) {
                    // Looks up getHeader(String) on the request's runtime class, then invokes it
                    // with each configured name.
                    Method getRequestHeaderMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getHeader", new Class[]{String.class});
                    if (getRequestHeaderMethod != null) {
                        getRequestHeaderMethod.setAccessible(true);
                        Object reqValueObj = getRequestHeaderMethod.invoke(req, headerParam);
                        if (reqValueObj != null && !StringUtil.isEmpty(reqValueObj.toString())) {
                            log.debug("reqValue is : %s", reqValueObj.toString());
                            busiId = reqValueObj.toString();
                            busiMap.put("key", headerParam);
                            busiMap.put("value", busiId);
                            busiMap.put("type", RemoteParamType.Header);
                            busiValue.add(busiId);
                            return true;
                        } else {
                            log.debug("reqValue is null !!! or reqValue is empty !!");
                        }
                    }
                }
            }

            return false;
        } catch (Exception e) {
            log.error("match header params error !!! ",e);
            return false;
        }

    }

    /**
     * For each configured cookie name, fetches the request's cookies and scans them by name. The
     * cookie name is trimmed before the exact comparison and the value is trimmed before it is
     * recorded, so a cookie named " uid " matches a configured "uid". A matching cookie with a
     * null value is skipped and scanning continues.
     */
    private boolean matchCookieParams(
            RemoteBusiIdConfig remoteBusiIdConfig,
            Map<String, Object> busiMap,
            List<String> busiValue) {
        try {
            String[] cookieParams = remoteBusiIdConfig.getCookie();
            if (cookieParams == null) {
                return false;
            }
            for (String cookieParam : cookieParams) {
                log.debug("For Single-user tracking! get match value! key : %s", cookieParam);
                if (rec != null && req != null) {
                    Method getCookiesMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getCookies");
                    if (getCookiesMethod != null) {
                        getCookiesMethod.setAccessible(true);
                        // getCookies is treated as returning an object array, and each element is
                        // read through its own getName and getValue.
                        Object[] cookies = (Object[])getCookiesMethod.invoke(req);
                        if (cookies != null && cookies.length > 0) {
                            log.debug("+++++++++++++++cookie!=null++++++++");
                            for (int i = 0; i < cookies.length; i++) {
                                Object cookie = cookies[i];
                                Object cookieName = null;
                                Object cookieValue = null;
                                Method getCookieNameMethod = ReflectUtil.getMethodFromCache(methodMap, cookie, "getName");
                                if (getCookieNameMethod != null) {
                                    getCookieNameMethod.setAccessible(true);
                                    cookieName = getCookieNameMethod.invoke(cookie);
                                    if (cookieName != null && cookieParam.equals(cookieName.toString().trim())) {
                                        Method getCookieValueMethod = ReflectUtil.getMethodFromCache(methodMap, cookie, "getValue");
                                        if (getCookieValueMethod != null) {
                                            cookieValue = getCookieValueMethod.invoke(cookie);
                                            log.debug("++++++++++++cookie+++name value " + cookieName + "++++" + cookieValue + "+++++++++++++++++++");
                                        }
                                        if (cookieValue != null) {
                                            busiId = cookieValue.toString().trim();
                                            busiMap.put("key", cookieParam);
                                            busiMap.put("value", busiId);
                                            busiMap.put("type", RemoteParamType.Cookie);
                                            busiValue.add(busiId);
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
            return false;
        } catch (Exception e) {
            log.error("match header params error !!!", e);
            return false;
        }
    }

    /**
     * URL and POST parameters are both read from the same getParameterMap result; type only
     * chooses which configured name list is used and which type is recorded. Configured names are
     * tried in order, and the first name present in the map decides the result.
     */
    private boolean matchUrlParams(
            RemoteBusiIdConfig remoteBusiIdConfig,
            Map<String, Object> busiMap,
            RemoteParamType type,
            List<String> busiValue) {
        try {
            String[] params = null;
            if (type == RemoteParamType.URLParam) {
                params = remoteBusiIdConfig.getUrls();
            } else {
                params = remoteBusiIdConfig.getPost();
            }
            if (params == null) {
                return false;
            }

            for (String urlParam : params) {
                log.debug("For Single-user tracking! get match value! key : %s", urlParam);
                if (rec != null && req != null) {
                    Method getParameterMapMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getParameterMap", null);
                    // An error while reading the map for one configured name is logged here, and
                    // the loop moves on to the next name.
                    try {
                        if (getParameterMapMethod != null) {
                            getParameterMapMethod.setAccessible(true);
                            @SuppressWarnings("unchecked")
                            Map<String, String[]> parameterMap = (Map<String, String[]>) getParameterMapMethod.invoke(req);
                            for (Map.Entry<String, String[]> e : parameterMap.entrySet()) {
                                String paramKey = e.getKey();
                                if (urlParam.equals(paramKey)) {
                                    log.debug("Successful parameter matching !!!");
                                    String[] parms = e.getValue();
                                    String[] paramValues = null;
                                    if (parms != null) {
                                        // Values are copied before decoding, so the in-place
                                        // decoding below writes to the copy and not to the array
                                        // the request returned.
                                        paramValues = new String[parms.length];
                                        for (int i = 0; i < parms.length; i++) {
                                            paramValues[i] = parms[i];
                                        }
                                    }

                                    if (paramValues != null) {
                                        log.debug("paramValues is : %s", Arrays.toString(paramValues));
                                    } else {
                                        log.debug("paramValues is null !!!");
                                    }

                                    if (paramValues != null) {
                                        // Each value is URL-decoded as UTF-8 in place, for example
                                        // "a%20b" becomes "a b".
                                        int i = 0;
                                        for (String paramValue : paramValues) {
                                            paramValues[i++] = URLDecoder.decode(paramValue, "UTF-8");
                                        }
                                        // Several values under one key are joined with commas, so
                                        // ["a%20b", "c"] is recorded as "a b,c".
                                        StringBuffer stringBuffer = new StringBuffer();
                                        for (String paramValue : paramValues) {
                                            if (stringBuffer.length() != 0) {
                                                stringBuffer.append(",");
                                            }
                                            stringBuffer.append(paramValue);
                                        }

                                        busiId = stringBuffer.toString();

                                        if (type == RemoteParamType.URLParam) {
                                            busiMap.put("type", RemoteParamType.URLParam);
                                        } else {
                                            busiMap.put("type", RemoteParamType.FormPost);
                                        }
                                        busiMap.put("key", urlParam);
                                        busiMap.put("value", busiId);
                                        busiValue.add(busiId);
                                    }


                                    // Returns true as soon as the name is present, even when its
                                    // value array is null; in that case busiMap and busiValue are
                                    // left unchanged.
                                    return true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.error("get Parameter Map error by request!!!",e);
                    }
                }

            }
            return false;
        } catch (Exception e) {
            log.error("match header params error !!! %s", e.getMessage());
            return false;
        }
    }

    /**
     * For each session item, reads the session attribute named by its key. For Object-typed items,
     * it then walks the dot-separated expression from that attribute. The first item that yields a
     * non-null value is recorded and ends the search.
     */
    private boolean matchSessionParams(
            RemoteBusiIdConfig remoteBusiIdConfig,
            Map<String, Object> busiMap,
            List<String> busiValue) {

        try {
            RemoteKeyTransItem[] sessionParams = remoteBusiIdConfig.getSession();
            if (sessionParams == null) {
                return false;
            }

            for (RemoteKeyTransItem sessionParam : sessionParams) {

                String key = sessionParam.getKey();
                RemoteSessionParamType sessionDataType = sessionParam.getSessionDataType();
                String sessionExpression = sessionParam.getSessionExpression();
                log.debug("For Single-user tracking! get match value! key : %s,sessionDataType : %s", key, sessionDataType);

                if (rec != null && req != null) {
                    // The request's "session" field must be non-null before getSession is invoked;
                    // if it is null, the whole method returns false at once, without trying the
                    // remaining items.
                    Field sessionField = ReflectUtil.getFieldFromCache(fieldMap, req, "session");
                    Method getSessionMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getSession");
                    if (getSessionMethod != null) {
                        Object sessionFieldValue = ReflectUtil.getField(req, sessionField);
                        if (sessionFieldValue == null) {
                            return false;
                        }
                        getSessionMethod.setAccessible(true);
                        Object session = getSessionMethod.invoke(req);

                        if (session != null) {
                            Method getAttributeMethod = ReflectUtil.getMethodFromCache(methodMap, session, "getAttribute", new Class[]{String.class});
                            if (getAttributeMethod != null) {
                                getAttributeMethod.setAccessible(true);
                                Object sessionValue = null;
                                sessionValue = getAttributeMethod.invoke(session, key);
                                log.debug("sessionValue is : %s", sessionValue);

                                if (sessionValue != null && !StringUtil.isEmpty(sessionValue.toString())) {
                                    if (sessionDataType == RemoteSessionParamType.Object) {
                                        // An expression such as "profile.getId()" splits into
                                        // "profile", read as a field, and "getId()", called as a
                                        // no-argument method. Each step starts from the previous
                                        // result, and the method returns false if a named field or
                                        // method cannot be found.
                                        String[] sessionExpressions = sessionExpression.split("\\."); // the dot must be escaped for the regex
                                        for (String sessionExp : sessionExpressions) {
                                            log.debug("sessionExp = %s", sessionExp);
                                            if (sessionExp.endsWith("()")) { // This is the situation of the method.
                                                String sessionExpMethodName = sessionExp.substring(0, sessionExp.length() - 2);
                                                Method getSessionExpMethod = ReflectUtil.getMethodFromCache(methodMap, sessionValue, sessionExpMethodName, null);
                                                if (getSessionExpMethod == null) {
                                                    return false;
                                                }
                                                getSessionExpMethod.setAccessible(true);
                                                sessionValue = getSessionExpMethod.invoke(sessionValue);
                                            } else { // Field is the situation
                                                Field sessionObjectField = ObjectInspector.lookupField(sessionValue.getClass(), sessionExp);
                                                if (sessionObjectField == null) {
                                                    return false;
                                                }
                                                sessionObjectField.setAccessible(true);
                                                sessionValue = sessionObjectField.get(sessionValue);
                                            }
                                        }
                                    }
                                }

                                // Items that are not Object-typed record the attribute's toString
                                // as it stands. Object-typed items record the key as key plus "."
                                // plus the expression, for example "loginUser.profile.getId()".
                                if (sessionValue != null) {
                                    busiId = sessionValue.toString();
                                    if (sessionDataType == RemoteSessionParamType.Object) {
                                        busiMap.put("key", key + "." + sessionExpression);
                                    } else {
                                        busiMap.put("key", key);
                                    }
                                    busiMap.put("value", busiId);
                                    busiMap.put("type", RemoteParamType.Session);
                                    busiValue.add(busiId);
                                    return true;
                                }
                            }
                        }
                    }

                }
            }
            return false;
        } catch (Exception e) {
            log.warn("match session params error !!!", e);
            return false;
        }
    }
}
