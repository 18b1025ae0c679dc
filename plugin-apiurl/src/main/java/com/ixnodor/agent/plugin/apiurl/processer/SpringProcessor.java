/*
 * Turns the handler method that Spring's lookup returned into its mapping pattern, such as
 * "/app/users/list", and passes it to the native layer through setApiUrlPluginInfo. process reads
 * the request and handler from the record and requires the request URI to match the thread-local
 * "uri". It then tries two caches and, on a miss, reads RequestMapping on the declaring class and
 * a mapping annotation on the method. getAnnValues and buildRequestMappingUrl normalise the
 * annotation values, and getRequestMappingUrl joins them. The record is returned unmodified on
 * every path.
 */
package com.ixnodor.agent.plugin.apiurl.processer;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.common.util.ThreadLocalUtil;
import com.ixnodor.agent.core.compare.CompareFactory;
import com.ixnodor.agent.core.compare.ICompare;
import com.ixnodor.agent.core.intercept.InterceptProcessor;
import com.ixnodor.agent.core.intercept.TracerLib;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SpringProcessor implements InterceptProcessor {
    private final AgentLog log = IxnodorLogger.getLog(getClass());
    /**
     * Sentinel stored for handlers whose pattern could not be resolved; later hits return at once
     * without parsing again or reporting anything.
     */
    private static final String SKIP_PARSE_FLAG = "CW_SKIP_PARSE_FLAG";
    /**
     * Keyed by context path + "/" + handler toString(); holds either a joined pattern or the skip
     * sentinel.
     */
    private final ConcurrentHashMap<String, String> requestMappingUrlMap = new ConcurrentHashMap<String, String>();
    /**
     * Static, so every SpringProcessor instance shares this cache of reflective lookups
     * (getRequestURI, getContextPath, getMethod, value, path).
     */
    private static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<String, Method>();


    private final int MAX_CACHE = 1000;
    private TracerLib tracer;
    /**
     * Keyed by the thread-local uri; once MAX_PREURI_CACHE entries exist, new URIs are simply not
     * added, and nothing is ever evicted.
     */
    private final ConcurrentHashMap<Object, String> preURICaches = new ConcurrentHashMap<Object, String>();
    private final int MAX_PREURI_CACHE = 200;

    public SpringProcessor(TracerLib tracer) {
        this.tracer = tracer;
    }

    /**
     * RequestMapping is the only annotation read on the class; on the method it is tried first,
     * and otherMappingCompare only when it is absent.
     */
    private ICompare requestMappingCompare = CompareFactory.equalsCompare("org.springframework.web.bind.annotation.RequestMapping");
    private ICompare otherMappingCompare = CompareFactory.extCompare(false,
            CompareFactory.equalsCompare("org.springframework.web.bind.annotation.GetMapping"),
            CompareFactory.equalsCompare("org.springframework.web.bind.annotation.PostMapping"),
            CompareFactory.equalsCompare("org.springframework.web.bind.annotation.DeleteMapping"),
            CompareFactory.equalsCompare("org.springframework.web.bind.annotation.PutMapping"),
            CompareFactory.equalsCompare("org.springframework.web.bind.annotation.PatchMapping"));

    @Override
    public Map<String, Object> process(Map<String, Object> record) {
        try {


            Object req = null;
            Object rtnHandlerMethodObj = record.get("rtnHandlerMethod");
            Object preUriObj = ThreadLocalUtil.get("uri");
            // Without a handler, a request or a thread-local uri there is nothing to resolve, so
            // nothing is reported.
            if (rtnHandlerMethodObj == null || null == (req = record.get("REQ")) || preUriObj == null) {
                return record;
            }
            // Fast path: a raw URI already resolved reports its stored pattern without any
            // reflection.
            String pattrenUriPreCache = preURICaches.get(preUriObj);
            if (!StringUtil.isEmpty(pattrenUriPreCache)) {
                NativeUtil.getPluginNativeImpl().setApiUrlPluginInfo(pattrenUriPreCache);
                return record;
            }

            Method uriMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getRequestURI");
            Object currUri = ReflectUtil.invokeMethod(req, uriMethod, null);

            log.debug("SpringProcessor enter，preUri：%s, currUri: %s", preUriObj, currUri);
            // A pattern is reported only when the request being mapped carries the same URI as the
            // thread-local value.
            if (!preUriObj.equals(currUri)) {
                return record;
            }

            String methodSign = rtnHandlerMethodObj.toString();
            Method getContextPathMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getContextPath");
            Object contextPathObj = ReflectUtil.invokeMethod(req, getContextPathMethod, null);
            if (contextPathObj != null) {
                // For example, context path "/app" gives the key "/app/" + handler text, so one
                // handler under two context paths gets two entries.
                methodSign = contextPathObj + "/" + methodSign;
            }
            //缓存  （控制层上 接口对应关系）
            String url = requestMappingUrlMap.get(methodSign);
            if (url != null) {
                if (SKIP_PARSE_FLAG.equals(url)) {
                    return record;
                }

                NativeUtil.getPluginNativeImpl().setApiUrlPluginInfo(url);
                return record;
            }

            // The whole map is cleared before adding once it grows past MAX_CACHE, rather than
            // evicting single entries.
            if (requestMappingUrlMap.size() > MAX_CACHE) {
                requestMappingUrlMap.clear();
            }

            Class<?> ctlHandlerClass = rtnHandlerMethodObj.getClass();
            // 获取当前执行的方法
            Method getMethod = ReflectUtil.getMethodFromCache(methodMap, ctlHandlerClass, "getMethod");
            // A handler class without getMethod, or one that returns null, is marked to be skipped
            // on later lookups.
            if (getMethod == null) {
                requestMappingUrlMap.put(methodSign, SKIP_PARSE_FLAG);
                return record;
            }
            // 得到当前执行方法对象
            Method currMethod = (Method) getMethod.invoke(rtnHandlerMethodObj);
            if (currMethod == null) {
                requestMappingUrlMap.put(methodSign, SKIP_PARSE_FLAG);
                return record;
            }

            // 得到当前方法的类
            Class<?> currClass = currMethod.getDeclaringClass();

            // 第一步，处理类上面的RequestMapping注解
            Set<String> classRustUrlSet = new HashSet<String>();
            // false: a class annotation with no usable value adds nothing, so the set stays empty.
            getAnnValues(requestMappingCompare, classRustUrlSet, false, currClass.getAnnotations());
            //处理 spring bootcontext-path
            String contextPath = contextPathObj == null ? "" : contextPathObj.toString();

            // Prefixes the context path: "/app" with class urls {"/users"} gives {"/app/users"},
            // and with no class mapping gives {"/app"}.
            if (contextPath.length() != 0) {
                if (classRustUrlSet.size() == 0) {
                    classRustUrlSet.add(contextPath);
                } else {
                    Iterator<String> classRustUrlIterator = classRustUrlSet.iterator();
                    // The iterator is taken from the old set before the variable is replaced, so
                    // the prefixed values are built from the original entries.
                    classRustUrlSet = new HashSet<String>();
                    while (classRustUrlIterator.hasNext()) {
                        classRustUrlSet.add(contextPath + classRustUrlIterator.next());
                    }
                }
            }

            // 第二步，处理方法上面的Mapping注解
            Annotation[] methodAnns = currMethod.getAnnotations();
            Set<String> methodRustUrlSet = new HashSet<String>();
            // true: an empty value or path becomes "/", so a bare @GetMapping still yields a url.
            boolean methodAnnMatch = getAnnValues(requestMappingCompare, methodRustUrlSet, true, methodAnns);

            if (!methodAnnMatch) {
                methodAnnMatch = getAnnValues(otherMappingCompare, methodRustUrlSet, true, methodAnns);
            }

            // 第三步，整合

            if (methodAnnMatch) {
                // Class {"/app/users"} with method {"/list", "/all"} gives
                // "/app/users/list;/app/users/all", in HashSet iteration order.
                String requestMappingUrl = getRequestMappingUrl(classRustUrlSet, methodRustUrlSet);
                NativeUtil.getPluginNativeImpl().setApiUrlPluginInfo(requestMappingUrl);
                requestMappingUrlMap.put(methodSign, requestMappingUrl);
                if (preURICaches.size() < MAX_PREURI_CACHE) {
                    preURICaches.put(preUriObj, requestMappingUrl);
                }

                return record;
            }

            // With no mapping annotation on the method, the raw URI is reported once, and later
            // lookups for this handler hit the sentinel and report nothing.
            NativeUtil.getPluginNativeImpl().setApiUrlPluginInfo((String) preUriObj);
            requestMappingUrlMap.put(methodSign, SKIP_PARSE_FLAG);

        } catch (Exception e) {
            // Reflection or cast failures are only logged; the record is still returned.
            log.error("SpringProcessor error : ", e);
        }

        return record;
    }

    /**
     * 获取注解的value（或path）属性值
     */
    private boolean getAnnValues(ICompare compare, Set<String> urlSet, boolean isMethodUrl, Annotation... anns) throws Exception {

        // Stops at the first annotation whose type matches and returns true; "value" is read
        // first, and "path" only when value is null or empty.
        for (Annotation ann : anns) {
            Class clazzAnnCla = ann.annotationType();
            // 比较注解类型是否匹配
            if (compare.compare(clazzAnnCla.getName())) {

                Method valueMethod = ReflectUtil.getMethodFromCache(methodMap, ann, "value");
                Object valuesObj = ReflectUtil.invokeMethod(ann, valueMethod, null);

                String[] values = valuesObj != null ? (String[]) valuesObj : null;

                if (values == null || values.length == 0) {
                    valueMethod = ReflectUtil.getMethodFromCache(methodMap, ann, "path");
                    valuesObj = ReflectUtil.invokeMethod(ann, valueMethod, null);

                    values = valuesObj != null ? (String[]) valuesObj : null;
                }

                buildRequestMappingUrl(values, urlSet, isMethodUrl);
                return true;
            }
        }

        return false;
    }

    /**
     * Class-level empty entries add nothing, but method-level ones add "/", so the class part
     * alone still forms a url.
     */
    private void buildRequestMappingUrl(String[] urls, Set<String> urlSet, boolean isMethodUrl) {
        if (urls == null || urls.length == 0) {
            if (isMethodUrl) {
                urlSet.add("/");
            }
            return;
        }

        for (int i = 0; i < urls.length; i++) {

            String currUrl = urls[i];
            if (currUrl == null || currUrl.length() == 0) {
                if (isMethodUrl) {
                    urlSet.add("/");
                }

                continue;
            }

            String url = buildUrl(currUrl);
            if (url.length() == 0) {
                if (isMethodUrl) {
                    urlSet.add("/");
                }
                continue;
            }
            urlSet.add(url);
        }
    }

    /**
     * Splits on '/', drops empty segments and prefixes each with '/': "users//list/" gives
     * "/users/list", and "/" gives "".
     */
    private static String buildUrl(String currUrl) {
        StringBuilder urlBuilder = new StringBuilder();

        String[] tmpUrls = currUrl.split("/");
        for (String url : tmpUrls) {
            if (url.length() == 0) {
                continue;
            }

            urlBuilder.append("/").append(url);
        }

        return urlBuilder.toString();
    }

    /**
     * Builds every class url × method url pair, separated by ';'; with no class urls the method
     * urls stand alone.
     */
    private static String getRequestMappingUrl(Set<String> classRustUrlSet, Set<String> methodRestUrlSet) {
        if (classRustUrlSet.isEmpty()) {
            return getRequestMappingUrl(methodRestUrlSet);
        }

        StringBuilder strBuilder = new StringBuilder();
        for (String classUrl : classRustUrlSet) {
            for (String methodUrl : methodRestUrlSet) {
                strBuilder.append(classUrl).append(methodUrl).append(";");
            }
        }

        // Drops the trailing ';' added after the last pair.
        strBuilder.setLength(strBuilder.length() - 1);
        return strBuilder.toString();
    }

    /**
     * Joins the urls with ';' after removing the final separator.
     */
    private static String getRequestMappingUrl(Set<String> restUrlSet) {
        StringBuilder strBuilder = new StringBuilder();
        for (String url : restUrlSet) {
            strBuilder.append(url).append(";");
        }

        strBuilder.setLength(strBuilder.length() - 1);
        return strBuilder.toString();
    }
}
