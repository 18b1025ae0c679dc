/*
 * Decides which remotely configured key-transaction rules a captured HTTP request belongs to, and
 * writes the result back into the record map. matchTransaction reads the rule list from the
 * agent's remote configuration and filters Uri rules by URL and HTTP method. Each rule that passes
 * goes to matchParams, which runs the URL-parameter, form, request-header, response-header, cookie
 * and session checks in that order and stops at the first failure. Every check reaches the
 * request, response, session and cookie objects only through reflection, so no container API is
 * compiled in. Matched rule ids are stored under trans_ids, and the key/value/type entries of
 * matched items go into transMapList, which is wrapped in resultMap and appended to the record's
 * parameters list.
 */
package com.ixnodor.agent.core.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.remoteconfig.RemoteAgentConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransItem;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransMethod;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransRuleType;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransSymbol;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransURLType;
import com.ixnodor.agent.common.remoteconfig.RemoteParamType;
import com.ixnodor.agent.common.remoteconfig.RemoteSessionParamType;
import com.ixnodor.agent.common.tracedata.TraceRecord;
import com.ixnodor.agent.common.util.ObjectInspector;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.intercept.IxnodorSubmitter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransactionMatcher {

    private static AgentLog log = IxnodorLogger.getLog(TransactionMatcher.class);

    /**
     * Entries from every item of every fully matched rule. Being a HashSet of HashMaps, two items
     * that produce equal key/value/type maps are kept once.
     */
    private Set<Map<String, Object>> transMapList = new HashSet<Map<String, Object>>();
    /**
     * Wrapper appended to the record's parameters list, named "trans". It holds the live
     * transMapList reference rather than a snapshot.
     */
    private Map<String, Object> resultMap = new HashMap<String, Object>();

    /**
     * Record map: read for "uri", "http_method" and "parameters", and written with "trans_ids".
     */
    private Map<String, Object> rec;
    /**
     * Request and response objects, used only through reflection. When one is null, the item
     * checks that need it are skipped rather than failed.
     */
    private Object req;
    private Object resp;
    /**
     * Static reflective-method cache shared by all instances and all request threads, hence the
     * concurrent map.
     */
    private static Map<String, Method> methodMap = new ConcurrentHashMap<String, Method>();
    private static Map<String, Field> fieldMap = new ConcurrentHashMap<String, Field>();

    /**
     * Only stores references. The rec map passed in is mutated later by matchTransaction.
     */
    public TransactionMatcher(Map<String, Object> rec, Object req, Object resp) {
        this.rec = rec;
        this.req = req;
        this.resp = resp;
    }

    /**
     * Walks all rules, collects matching ids and entries, then stores them in rec. The boolean
     * result is false on every path, so the outcome is carried only by what gets written into rec.
     */
    public boolean matchTransaction() {

        RemoteAgentConfig remoteAgentConfig = AgentInstance.getRemoteAgentConfig();
        log.debug("remoteAgentConfig [%s]", remoteAgentConfig);
        // Without a configuration or a rule list, the method returns before touching rec, so no
        // trans_ids key is written.
        if (remoteAgentConfig == null) {
            return false;
        }
        if (remoteAgentConfig.getKeyTrans() == null) {
            return false;
        }
        try {
            // A record without a uri, a missing top trace record, or a missing http_method also
            // leaves rec unchanged.
            Object uri = rec.get("uri");
            // Record uri is empty
            if (uri == null) {
                return false;
            }
            //Get Patterns uri
            AgentInstance agentInstance = IxnodorSubmitter.getAgentInstance();
            TraceRecord traceRecord = agentInstance.getTracerLib().getTopRecord();
            if (traceRecord == null) {
                return false;
            }
            // Attribute 100 of the top trace record is a second candidate string that rules are
            // tested against. It may be null, and each comparison guards for that.
            Object patternUri = traceRecord.getAttr(100);

            log.debug("Start matching transaction, patternUri: [%s], uri [%s]", patternUri, uri);
            Object requestMethod = rec.get("http_method");
            log.debug("method [%s]", requestMethod);
            if (requestMethod == null) {
                return false;
            }

            // Ids of every rule that passes. Several rules can match the same request, and each id
            // is added once per matching rule.
            List<Long> tidList = new ArrayList<>();

            for (RemoteKeyTransConfig remoteKeyTransConfig : remoteAgentConfig.getKeyTrans()) {
                // Rules of any other rule type are ignored here.
                if (remoteKeyTransConfig.getRuleType() == RemoteKeyTransRuleType.Uri) {
                    String urlPattern = remoteKeyTransConfig.getUrl();
                    RemoteKeyTransMethod reqMethodPattern = remoteKeyTransConfig.getMethod();
                    log.debug("urlPattern [%s]", urlPattern);
                    // Compare the raw uri and the pattern uri, either exactly or as a regex
                    RemoteKeyTransURLType urlType = remoteKeyTransConfig.getUrlType();
                    boolean urlTypeMatch = false;
                    // Exact equality against either the raw uri or the pattern uri. For example,
                    // the pattern "/orders" does not match "/orders/1".
                    if (RemoteKeyTransURLType.equals == urlType) {
                        if (uri.toString().equals(urlPattern)
                                || (patternUri != null && patternUri.toString().equals(urlPattern))) {
                            urlTypeMatch = true;
                        }
                    } else {
                        if (urlPattern.indexOf("*") != -1) {
                            urlPattern = urlPattern.replace("*", ".*");
                        }
                        // The pattern is compiled again for each rule on each call. An invalid
                        // expression throws, lands in the catch below, and abandons all remaining
                        // rules, so trans_ids is not written.
                        Pattern p = Pattern.compile(urlPattern);
                        Matcher m = p.matcher(uri.toString());
                        // find() searches for a substring and no anchors are added. So "/api/user"
                        // also matches "/v1/api/user/list".
                        if (m.find()) {
                            urlTypeMatch = true;
                        } else if (patternUri != null) {
                            m = p.matcher(patternUri.toString());
                            if (m.find()) {
                                urlTypeMatch = true;
                            }
                        }
                    }
                    if (urlTypeMatch) {
                        log.debug("URI matching success");
                        if (requestMethod != null) {
                            log.debug("methodPattern [%s]", reqMethodPattern);
                            // any matches every request method
                            if (reqMethodPattern == RemoteKeyTransMethod.any || requestMethod.toString().equalsIgnoreCase(reqMethodPattern.toString())) {
                                log.debug("Method matching success");
                                // URL and method both passed. matchParams now decides by the
                                // parameter conditions whether this rule's id is recorded.
                                matchParams(remoteKeyTransConfig, tidList);
                            }
                        }
                    }
                }
            }
            // Reached once the loop completes, even with no matches. In that case trans_ids is an
            // empty list and the "trans" entry carries an empty set.
            resultMap.put("name", "trans");
            resultMap.put("values", transMapList);
            rec.put("trans_ids", tidList);
            // The parameters entry is cast as an ArrayList, and any other type throws into the
            // catch. When the entry is absent, trans_ids is still set but the "trans" entry is not
            // appended.
            List<Map<String, Object>> parameters = (ArrayList<Map<String, Object>>) rec.get("parameters");
            if (parameters != null) {
                parameters.add(resultMap);
            }
            log.debug("trans [%s]", rec);
        } catch (Exception e) {
            log.error("match transaction error !", e);
        }
        return false;
    }

    /**
     * Applies each non-empty condition group of one rule in a fixed order, short-circuiting on the
     * first failure. On success it records the rule id and merges the collected entries into
     * transMapList.
     */
    private void matchParams(RemoteKeyTransConfig remoteKeyTransConfig, List<Long> tidList) {
        Set<Map<String, Object>> child = new HashSet<Map<String, Object>>();
        // Starts true, so a rule with no parameter conditions at all matches on URL and method
        // alone.
        boolean match = true;
        // url param
        if (remoteKeyTransConfig.getUrlParam() != null && remoteKeyTransConfig.getUrlParam().length > 0) {
            log.debug("into url param !!!");
            // URL parameters and form fields share one matcher because both are read from the
            // request's parameter map.
            match = matchUrlParams(remoteKeyTransConfig, child, RemoteParamType.URLParam);
        }
        // postForm param
        if (match && remoteKeyTransConfig.getFormPost() != null && remoteKeyTransConfig.getFormPost().length > 0) {
            log.debug("into form post param !!!");
            match = matchUrlParams(remoteKeyTransConfig, child, RemoteParamType.FormPost);
        }
        // header param
        if (match && remoteKeyTransConfig.getHeader() != null && remoteKeyTransConfig.getHeader().length > 0) {
            log.debug("into header param !!!");
            // Request headers.
            match = matchHeaderParams(remoteKeyTransConfig, child);
        }
        // Header_Resp param
        if (match && remoteKeyTransConfig.getHeader_Resp() != null && remoteKeyTransConfig.getHeader_Resp().length > 0) {
            log.debug("into Header_Resp param !!!");
            // Response headers, read from resp instead of req.
            match = matchHeader_RespParams(remoteKeyTransConfig, child);
        }
        // cookie param
        if (match && remoteKeyTransConfig.getCookie() != null && remoteKeyTransConfig.getCookie().length > 0) {
            log.debug("into cookie param !!!");
            match = matchCookieParams(remoteKeyTransConfig, child);
        }
        // session param
        if (match && remoteKeyTransConfig.getSession() != null && remoteKeyTransConfig.getSession().length > 0) {
            log.debug("into session param !!!");
            match = matchSessionParams(remoteKeyTransConfig, child);
        }
        // If all are satisfied, it is the required transaction
        if (match) {
            // Ids and entries are published together, and only after every group passed. Entries
            // of a rule that fails part way are never merged.
            long tid = remoteKeyTransConfig.getId();
            log.debug("Transaction match successful, tid [%s]", tid);
            tidList.add(tid);
            transMapList.addAll(child);
        } else {
            // If there are no matches, empty all subarrays of children
            child.clear();
        }
    }

    /**
     * Every configured header item must be present, non-empty and satisfy its comparison. Entries
     * are staged in temp and merged into child only when all items pass.
     */
    private boolean matchHeaderParams(RemoteKeyTransConfig remoteKeyTransConfig, Set<Map<String, Object>> child) {
        Set<Map<String, Object>> temp = new HashSet<Map<String, Object>>();
        try {
            RemoteKeyTransItem[] headerParams = remoteKeyTransConfig.getHeader();
            if (headerParams == null) {
                return true;
            }
            for (RemoteKeyTransItem remoteKeyTransItem : headerParams) {
                String key = remoteKeyTransItem.getKey();
                RemoteKeyTransSymbol symbol = remoteKeyTransItem.getSymbol();
                String value = remoteKeyTransItem.getValue();
                log.debug("get match value! key : %s,symbol : %s, value : %s", key, symbol.getSybmol(), value);
                // With a null rec or req the item is skipped. If that holds for all items, the
                // result is true and nothing is recorded.
                if (rec != null && req != null) {
                    // getHeader(String) is resolved through the shared cache. If the request class
                    // has no such method, the group fails.
                    Method getRequestHeaderMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getHeader", new Class[]{String.class});
                    if (getRequestHeaderMethod == null) {
                        return false;
                    }
                    getRequestHeaderMethod.setAccessible(true);
                    Object reqValueObj = getRequestHeaderMethod.invoke(req, key);
                    if (reqValueObj != null && !StringUtil.isEmpty(reqValueObj.toString())) {
                        log.debug("reqValue is : %s", reqValueObj.toString());
                    } else {
                        log.debug("reqValue is null !!! or reqValue is empty !!");
                    }
                    // A missing or empty header fails the match
                    if (reqValueObj == null || StringUtil.isEmpty(reqValueObj.toString())) {
                        log.debug("No parameters !!!");
                        return false;
                    } else {
                        // reqValue is not empty. compare
                        String reqValue = reqValueObj.toString();

                        // toCompare trims only the configured value. The header value is compared
                        // as received, so leading or trailing spaces in it can break an equals
                        // test.
                        boolean matchBool = toCompare(value, reqValue, symbol);
                        if (!matchBool) {
                            return false;
                        } else {
                            log.debug("Successful parameter matching !!!");
                            Map<String, Object> transMap = new HashMap<String, Object>();
                            transMap.put("key", key);
                            transMap.put("value", reqValue);
                            // Request header entries are tagged Header.
                            transMap.put("type", RemoteParamType.Header);
                            temp.add(transMap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("matchHeaderParams error !!!", e);
            return false;
        }
        // Merging happens only after the loop, so a failing item never leaves partial entries in
        // child.
        if (temp != null && temp.size() > 0) {
            child.addAll(temp);
        }
        // After the traversal is successful, returns true
        return true;
    }

    /**
     * Same procedure as matchHeaderParams, but calls getHeader(String) on the response object.
     */
    private boolean matchHeader_RespParams(RemoteKeyTransConfig remoteKeyTransConfig, Set<Map<String, Object>> child) {
        Set<Map<String, Object>> temp = new HashSet<Map<String, Object>>();
        try {
            RemoteKeyTransItem[] headerParams = remoteKeyTransConfig.getHeader_Resp();
            if (headerParams == null) {
                return true;
            }
            for (RemoteKeyTransItem remoteKeyTransItem : headerParams) {
                String key = remoteKeyTransItem.getKey();
                RemoteKeyTransSymbol symbol = remoteKeyTransItem.getSymbol();
                String value = remoteKeyTransItem.getValue();
                log.debug("get match value! key : %s,symbol : %s, value : %s", key, symbol.getSybmol(), value);
                // Depends on resp, so with no response object every item is skipped and the group
                // passes.
                if (rec != null && resp != null) {
                    Method getRequestHeaderMethod = ReflectUtil.getMethodFromCache(methodMap, resp, "getHeader", new Class[]{String.class});
                    if (getRequestHeaderMethod == null) {
                        return false;
                    }
                    getRequestHeaderMethod.setAccessible(true);
                    Object respValueObj = getRequestHeaderMethod.invoke(resp, key);
                    if (respValueObj != null && !StringUtil.isEmpty(respValueObj.toString())) {
                        log.debug("respValue is : %s", respValueObj.toString());
                    } else {
                        log.debug("respValue is null !!! or respValue is empty !!");
                    }
                    // A missing or empty response header fails the match
                    if (respValueObj == null || StringUtil.isEmpty(respValueObj.toString())) {
                        log.debug("No parameters !!!");
                        return false;
                    } else {
                        // respValue is not empty. compare
                        String respValue = respValueObj.toString();

                        boolean matchBool = toCompare(value, respValue, symbol);
                        if (!matchBool) {
                            return false;
                        } else {
                            log.debug("Successful parameter matching !!!");
                            Map<String, Object> transMap = new HashMap<String, Object>();
                            transMap.put("key", key);
                            transMap.put("value", respValue);
                            // Response header entries are tagged with the same Header type as
                            // request headers.
                            transMap.put("type", RemoteParamType.Header);
                            temp.add(transMap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("matchHeaderParams error !!!", e);
            return false;
        }
        if (temp != null && temp.size() > 0) {
            child.addAll(temp);
        }
        // After the traversal is successful, returns true
        return true;
    }

    /**
     * Every configured cookie item needs at least one request cookie with that name, and every
     * cookie with that name must satisfy the comparison.
     */
    private boolean matchCookieParams(RemoteKeyTransConfig remoteKeyTransConfig, Set<Map<String, Object>> child) {
        Set<Map<String, Object>> temp = new HashSet<Map<String, Object>>();
        try {
            RemoteKeyTransItem[] cookieParams = remoteKeyTransConfig.getCookie();
            if (cookieParams == null) {
                return true;
            }
            for (RemoteKeyTransItem remoteKeyTransItem : cookieParams) {
                String key = remoteKeyTransItem.getKey();
                RemoteKeyTransSymbol symbol = remoteKeyTransItem.getSymbol();
                String value = remoteKeyTransItem.getValue();
                log.debug("get match value! key : %s,symbol : %s, value : %s", key, symbol.getSybmol(), value);
                if (rec != null && req != null) {
                    Method getCookiesMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getCookies");
                    // If the request class has no getCookies method, the item is skipped rather
                    // than failed.
                    if (getCookiesMethod != null) {
                        getCookiesMethod.setAccessible(true);
                        // The array is read fresh for each configured item, and its elements are
                        // handled only through getName and getValue by reflection.
                        Object[] cookies = (Object[]) getCookiesMethod.invoke(req);
                        boolean isExist = false;
                        if (cookies != null && cookies.length > 0) {
                            for (int i = 0; i < cookies.length; i++) {
                                Object cookie = cookies[i];
                                Object cookieName = null;
                                Object cookieValue = null;
                                Method getCookieNameMethod = ReflectUtil.getMethodFromCache(methodMap, cookie, "getName");
                                if (getCookieNameMethod != null) {
                                    getCookieNameMethod.setAccessible(true);
                                    cookieName = getCookieNameMethod.invoke(cookie);
                                    // Names are compared after trimming the cookie's name, and the
                                    // comparison is case-sensitive.
                                    if (cookieName == null || !key.equals(cookieName.toString().trim())) {
                                        continue;
                                    }
                                    isExist = true;
                                    //get cookie value
                                    Method getCookieValueMethod = ReflectUtil.getMethodFromCache(methodMap, cookie, "getValue");
                                    if (getCookieValueMethod != null) {
                                        cookieValue = getCookieValueMethod.invoke(cookie);
                                        log.debug("cookieName is : %s,and cookieValue is : %s", cookieName, cookieValue);
                                    }
                                    // Each same-named cookie is tested in turn. For example, two
                                    // "sid" cookies with values "a1" and "b2" under startWith "a"
                                    // fail on the second one. When every same-named cookie passes,
                                    // each one is recorded.
                                    if (cookieValue == null || !toCompare(value, cookieValue.toString().trim(), symbol)) {
                                        return false;
                                    } else {
                                        log.debug("Successful parameter matching !!!");
                                        Map<String, Object> transMap = new HashMap<String, Object>();
                                        transMap.put("key", key);
                                        transMap.put("value", cookieValue.toString().trim());
                                        transMap.put("type", RemoteParamType.Cookie);
                                        temp.add(transMap);
                                    }
                                }
                            }
                        }
                        // No cookies at all, or none with this name, fails the group.
                        if (!isExist) {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("matchCookieParams error !!!", e);
            return false;
        }
        if (temp != null && temp.size() > 0) {
            child.addAll(temp);
        }
        // After the traversal is successful, returns true
        return true;
    }

    /**
     * Serves both URL parameters and form fields, chosen by type. Each configured key must appear
     * in the parameter map and pass its comparison.
     */
    private boolean matchUrlParams(RemoteKeyTransConfig remoteKeyTransConfig, Set<Map<String, Object>> child, RemoteParamType type) {
        Set<Map<String, Object>> temp = new HashSet<Map<String, Object>>();
        try {
            RemoteKeyTransItem[] params = null;
            if (type == RemoteParamType.URLParam) {
                params = remoteKeyTransConfig.getUrlParam();
            } else {
                params = remoteKeyTransConfig.getFormPost();
            }
            if (params == null) {
                return true;
            }
            for (RemoteKeyTransItem remoteKeyTransItem : params) {
                String key = remoteKeyTransItem.getKey();
                RemoteKeyTransSymbol symbol = remoteKeyTransItem.getSymbol();
                String value = remoteKeyTransItem.getValue();
                log.debug("get match value! key : %s, symbol : %s, value : %s", key, symbol, value);
                if (rec != null && req != null) {
                    // A null parameter-type array resolves the no-argument getParameterMap.
                    Method getParameterMapMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getParameterMap", null);
                    try {
                        if (getParameterMapMethod != null) {
                            getParameterMapMethod.setAccessible(true);
                            Map<String, String[]> parameterMap = (Map<String, String[]>) getParameterMapMethod.invoke(req);
                            boolean isExist = false;
                            //traverse
                            for (Map.Entry<String, String[]> e : parameterMap.entrySet()) {
                                String paramKey = e.getKey();
                                String[] parms = e.getValue();

                                // Values are copied so that the decoding below writes into this
                                // copy and not into the arrays held by the request's map.
                                String[] paramValues = null;
                                if (parms != null) {
                                    paramValues = new String[parms.length];
                                    for (int i = 0; i < parms.length; i++)
                                        paramValues[i] = parms[i];
                                }

                                log.debug("paramKey is %s, paramValues is : %s", paramKey, Arrays.asList(paramValues));
                                // The configured key is compared with the trimmed parameter name,
                                // case-sensitively.
                                if (key.equals(paramKey.trim())) {
                                    //url or params
                                    isExist = true;
                                    // A present key with a null value array counts as existing but
                                    // is neither compared nor recorded.
                                    if (paramValues != null) {
                                        int i = 0;
                                        for (String paramValue : paramValues) {
                                            // Values are URL-decoded once more here. For example,
                                            // "a+b" becomes "a b", and a stray '%' not followed by
                                            // two hex digits throws, which the inner catch turns
                                            // into a failed group.
                                            paramValues[i++] = URLDecoder.decode(paramValue, "UTF-8");
                                        }
                                        // The String[] branch of toCompare passes only
                                        // single-valued parameters unless the symbol is any. For
                                        // example, ?id=1&id=2 fails an equals "1" test.
                                        if (toCompare(value, paramValues, symbol)) {
                                            log.debug("Successful parameter matching !!!");
                                            // Recorded values are comma-joined. For example,
                                            // ["1","2"] under any is stored as "1,2".
                                            StringBuffer stringBuffer = new StringBuffer();
                                            for (String paramValue : paramValues) {
                                                if (stringBuffer.length() != 0) {
                                                    stringBuffer.append(",");
                                                }
                                                stringBuffer.append(paramValue);
                                            }
                                            Map<String, Object> transMap = new HashMap<String, Object>();
                                            if (type == RemoteParamType.URLParam) {
                                                transMap.put("type", RemoteParamType.URLParam);
                                            } else {
                                                transMap.put("type", RemoteParamType.FormPost);
                                            }
                                            transMap.put("key", key);
                                            transMap.put("value", stringBuffer.toString());
                                            temp.add(transMap);
                                        } else {
                                            //If comparison fails, return directly false
                                            return false;
                                        }
                                    }
                                }
                            }
                            // A configured key that is absent from the parameter map fails the
                            // group.
                            if (!isExist) {
                                return false;
                            }
                        }
                    } catch (Exception e) {
                        log.error("matchUrl&Post Params error by request!!!", e);
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            log.error("matchUrlParams error !!!", e);
            return false;
        }
        if (temp != null && temp.size() > 0) {
            child.addAll(temp);
        }
        // After the traversal is successful, returns true
        return true;
    }

    /**
     * Reads session attributes by the item key, optionally walks a dotted expression into the
     * attribute object, and compares the string form of the final value.
     */
    private boolean matchSessionParams(RemoteKeyTransConfig remoteKeyTransConfig, Set<Map<String, Object>> child) {
        Set<Map<String, Object>> temp = new HashSet<Map<String, Object>>();
        try {
            RemoteKeyTransItem[] sessionParams = remoteKeyTransConfig.getSession();
            if (sessionParams == null) {
                return true;
            }
            for (RemoteKeyTransItem remoteKeyTransItem : sessionParams) {
                String key = remoteKeyTransItem.getKey();
                RemoteKeyTransSymbol symbol = remoteKeyTransItem.getSymbol();
                String value = remoteKeyTransItem.getValue();
                RemoteSessionParamType sessionDataType = remoteKeyTransItem.getSessionDataType();
                String sessionExpression = remoteKeyTransItem.getSessionExpression();
                log.debug("get match value! key : %s,symbol : %s, value : %s， sessionDataType：%s, sessionExpression: %s", key, symbol.getSybmol(), value, sessionDataType, sessionExpression);
                if (rec != null && req != null) {
                    // The no-argument getSession is used. If that method or getAttribute cannot be
                    // resolved, or the session is null, the item is skipped rather than failed.
                    Method getSessionMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getSession");
                    if (getSessionMethod != null) {
                        getSessionMethod.setAccessible(true);
                        Object session = getSessionMethod.invoke(req);
                        if (session != null) {
                            Method getAttributeMethod = ReflectUtil.getMethodFromCache(methodMap, session, "getAttribute", new Class[]{String.class});
                            if (getAttributeMethod != null) {
                                Object sessionValue = getAttributeMethod.invoke(session, key);
                                log.debug("sessionValue is : %s", sessionValue);
                                if (sessionValue != null && !StringUtil.isEmpty(sessionValue.toString())) {
                                    // The expression is walked only for the Object data type and a
                                    // non-empty attribute. Other types compare the attribute's
                                    // toString directly.
                                    if (sessionDataType == RemoteSessionParamType.Object) {
                                        // Splits on literal dots. For example, "getUser().name"
                                        // becomes ["getUser()", "name"]: getUser is invoked on the
                                        // attribute, then the name field is read from the result.
                                        String[] sessionExpressions = sessionExpression.split("\\.");
                                        for (String sessionExp : sessionExpressions) {
                                            log.debug("sessionExp = %s", sessionExp);
                                            if (sessionExp.endsWith("()")) { //method
                                                String sessionExpMethodName = sessionExp.substring(0, sessionExp.length() - 2);
                                                Method getSessionExpMethod = ReflectUtil.getMethodFromCache(methodMap, sessionValue, sessionExpMethodName, null);
                                                if (getSessionExpMethod == null) {
                                                    return false;
                                                }
                                                getSessionExpMethod.setAccessible(true);
                                                sessionValue = getSessionExpMethod.invoke(sessionValue);
                                            } else { //field
                                                // The field is looked up on the runtime class of the
                                                // current value. If a preceding step yielded null,
                                                // getClass throws, and the catch turns that into a
                                                // failed group.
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
                                // A missing attribute, or a path ending in null, fails the group.
                                if (sessionValue == null) {
                                    return false;
                                }
                                String reqValue = sessionValue.toString();
                                boolean matchBool = toCompare(value, reqValue, symbol);
                                if (!matchBool) {
                                    return false;
                                }
                                log.debug("Successful parameter matching !!!");
                                Map<String, Object> transMap = new HashMap<String, Object>();
                                if (sessionDataType == RemoteSessionParamType.Object) {
                                    // For Object types the recorded key includes the path. For
                                    // example, attribute "loginUser" with "getUser().name" is
                                    // stored as "loginUser.getUser().name".
                                    transMap.put("key", key + "." + sessionExpression);
                                } else {
                                    transMap.put("key", key);
                                }
                                transMap.put("value", reqValue);
                                transMap.put("type", RemoteParamType.Session);
                                temp.add(transMap);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            log.error("matchSessionParams error !!!", e);
            return false;
        }
        if (temp != null && temp.size() > 0) {
            child.addAll(temp);
        }
        return true;
    }

    /**
     * Applies the item's symbol to an actual value that is either a String or a String[]. any
     * accepts everything, and an unknown symbol or any other value type yields false.
     */
    private boolean toCompare(Object matchValue, Object actualValue, RemoteKeyTransSymbol symbol) {
        log.debug("matchValue = %s, acutalValue = %s, symbol = %s", matchValue, actualValue, symbol);
        if (actualValue instanceof String) {
            if (symbol == RemoteKeyTransSymbol.any) {
                return true;
            } else if (symbol == RemoteKeyTransSymbol.equals) {
                // Only the configured value is trimmed. So a configured " abc " equals an actual
                // "abc", but an actual " abc" does not equal a configured "abc".
                return actualValue.toString().equals(matchValue.toString().trim());
            } else if (symbol == RemoteKeyTransSymbol.contains) {
                return actualValue.toString().contains(matchValue.toString().trim());
            } else if (symbol == RemoteKeyTransSymbol.startWith) {
                return actualValue.toString().startsWith(matchValue.toString().trim());
            } else if (symbol == RemoteKeyTransSymbol.endWith) {
                return actualValue.toString().endsWith(matchValue.toString().trim());
            } else {
                log.error("No match to the corresponding comparator !!!,%s", symbol.toString());
                return false;
            }
        } else if (actualValue instanceof String[]) {
            String[] actualValueArr = (String[]) actualValue;
            if (symbol == RemoteKeyTransSymbol.any) {
                return true;
            } else if (symbol == RemoteKeyTransSymbol.equals) {
                // This equals case compares the element with the configured value untrimmed,
                // unlike the other array cases and the String branch.
                return (actualValueArr.length == 1 && actualValueArr[0].equals(matchValue));
            } else if (symbol == RemoteKeyTransSymbol.contains) {
                return (actualValueArr.length == 1 && actualValueArr[0].contains(matchValue.toString().trim()));
            } else if (symbol == RemoteKeyTransSymbol.startWith) {
                return (actualValueArr.length == 1 && actualValueArr[0].startsWith(matchValue.toString().trim()));
            } else if (symbol == RemoteKeyTransSymbol.endWith) {
                return (actualValueArr.length == 1 && actualValueArr[0].endsWith(matchValue.toString().trim()));
            } else {
                log.error("No match to the corresponding comparator !!!,%s", symbol.toString());
                return false;
            }
        } else {
            // Callers check for null before calling, so actualValue reaching this branch is a
            // non-null object of some other type.
            log.error("Object actualValue ，Unknown object type !!!,%s", actualValue.toString());
            return false;
        }
    }

}
