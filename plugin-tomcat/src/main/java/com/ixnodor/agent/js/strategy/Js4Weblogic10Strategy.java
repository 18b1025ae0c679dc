/*
 * Strategy for weblogic10 that reads request and response headers and the request URI by
 * reflection on the object's runtime class. Each Method is cached in a static map shared by all
 * instances. Failures are logged, and the method returns "" rather than throwing.
 */
package com.ixnodor.agent.js.strategy;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.common.util.StringUtil;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * weblogic10策略
 *
 */
public class Js4Weblogic10Strategy implements JsStrategy {

    private static AgentLog log = IxnodorLogger.getLog(Js4Weblogic10Strategy.class);

    //反射方法缓存，减少重复查找
    private static Map<String, Method> methodMap = new ConcurrentHashMap<String, Method>();



    @Override
    public String getHeader4Request(ServletRequest request, String field) {
        String debug = "";
        try{

            // The getHeader(String) lookup is shared with the response path through the same
            // methodMap.
            Method getRequestHeaderMethod = ReflectUtil.getMethodFromCache(methodMap, request, "getHeader",
                    new Class[]{String.class});
            if (getRequestHeaderMethod != null) {
                Object respValue = getRequestHeaderMethod.invoke(request, field);
                // The header value is cast directly, so an absent header returns null, while a
                // missing method or an exception returns "".
                debug = (String)respValue;
                if (!StringUtil.isEmpty(debug)) {
                    log.debug("respValue is : %s", debug);
                } else {
                    log.debug("respValue is null !!! or respValue is empty !!");
                }
            }

        } catch(Exception e){
            log.error("Exception [%s]",e);
        }
        return debug;
    }

    @Override
    public String getHeader4Response(ServletResponse response, String field) {
        String debug = "";
        try{

            // Same lookup and fallbacks as the request variant, applied to the response's runtime
            // class.
            Method getRequestHeaderMethod = ReflectUtil.getMethodFromCache(methodMap, response, "getHeader",
                    new Class[]{String.class});
            if (getRequestHeaderMethod != null) {
                Object respValue = getRequestHeaderMethod.invoke(response, field);
                debug = (String)respValue;
                if(!StringUtil.isEmpty(debug)){
                    log.debug("respValue is : %s", debug);
                }else{
                    log.debug("respValue is null !!! or respValue is empty !!");
                }
            }

        } catch(Exception e){
            log.error("Exception [%s]",e);
        }
        return debug;
    }

    @Override
    public String getUri4Request(ServletRequest request) {
        // Returns "" when the request has no getRequestURI method or when invoking it throws.
        Method getRequestURIMethod = ReflectUtil.getMethodFromCache(methodMap, request, "getRequestURI");
        String uri = "";
        if (getRequestURIMethod != null) {
            try {
                uri = (String)getRequestURIMethod.invoke(request);
            } catch(Exception e) {
                log.warn("getUri4Request exception:%s", e);
            }
        }
        return uri;
    }


}
