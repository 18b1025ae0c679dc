/*
 * Works like JsInjectFilter, choosing a JS-injecting response wrapper per request, but adds
 * TongWeb support and treats ".jsf" as a page. It reads the "JS" header reflectively, through the
 * cached getHeader method, rather than through the servlet interface. For a TongWeb facade
 * response it first unwraps the inner response and reads the header there. The resolved value
 * drives both the shared JsHeader strategy and the wrapper choice, which tries Jetty, tomcat6,
 * TongWeb and then the generic wrapper, in that order.
 */
package com.ixnodor.agent.js.filter;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.js.JSInjectConfig;
import com.ixnodor.agent.js.strategy.JsHeader;
import com.ixnodor.agent.js.strategy.JsStrategyFactory;
import com.ixnodor.agent.js.wrapper.JsInjectRespWrapper;
import com.ixnodor.agent.js.wrapper.jetty.JettyJsInjectRespWrapper;
import com.ixnodor.agent.js.wrapper.tomcat.Tomcat6JsInjectRespWrapper;
import com.ixnodor.agent.js.wrapper.tongweb.TongwebJsInjectRespWrapper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JsInjectOtherFilter implements Filter {
    private static final AgentLog log = IxnodorLogger.getLog(JsInjectOtherFilter.class);

    /**
     * Created lazily from the first non-empty JSInjectConfig.js and then reused by all requests
     * handled by this class.
     */
    private static volatile JsHeader jsHeader = null;

    //反射方法缓存
    private static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<String, Method>();


    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * 过滤请求
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Already-wrapped responses skip all further work, which keeps a response from being
        // wrapped twice.
        if (response instanceof JsInjectRespWrapper) {
            log.debug("doFilter JsInjectRespWrapper skip. :%s", response);
            chain.doFilter(request, response);
            return;
        }

        // Only the exact facade class name triggers unwrapping; a subclass of the facade takes the
        // plain branch below.
        if (StringUtil.isEmpty(JSInjectConfig.js)) {
            boolean isWrap = "com.tongweb.web.oro.wrap.CoyoteResponseFacade".equals(response.getClass().getName());
            if (isWrap) {
                //TongWeb包装的响应需先取出内部响应再读头
                Object coyoteResponse = null;
                // The no-argument getUnwrappedCoyoteResponse method is looked up once through
                // methodMap and then reused; the object it returns is cast to HttpServletResponse
                // on the next line, so it must implement that interface.
                Method getUnwrappedCoyoteResponseMethod = ReflectUtil.getMethodFromCache(methodMap, response, "getUnwrappedCoyoteResponse");
                coyoteResponse = ReflectUtil.invokeMethod(response, getUnwrappedCoyoteResponseMethod, null);
                JSInjectConfig.js = getHeader((HttpServletResponse) coyoteResponse, "JS");
            } else {
                HttpServletResponse httpResponse = (HttpServletResponse) response;
                JSInjectConfig.js = getHeader(httpResponse, "JS");
            }
        }
        // A missing header comes back from getHeader as "", which is empty, so such requests run
        // unwrapped.
        if (StringUtil.isEmpty(JSInjectConfig.js)) {
            chain.doFilter(request, response);
            return;
        }

        if (jsHeader == null) {
            jsHeader = new JsHeader(JsStrategyFactory.getJsStrategy(JSInjectConfig.js));
        }

        String requestUri = null;
        if (request instanceof HttpServletRequest) {
            HttpServletRequest r = (HttpServletRequest) request;
            requestUri = r.getRequestURI();
        }
        if (StringUtil.isEmpty(requestUri)) {
            requestUri = jsHeader.getUri4Request(request);
        }

        log.debug("JsInjectFilter requestUri : %s", requestUri);

        if (StringUtil.isEmpty(requestUri)) {
            chain.doFilter(request, response);
        } else if (requestUri.contains(".jsp") || requestUri.contains(".htm") || requestUri.contains(".jsf")) {
            JsInjectRespWrapper resp = null;
            //按容器选择响应包装类
            if (JSInjectConfig.jsInjectJetty()) {
                resp = new JettyJsInjectRespWrapper((HttpServletResponse) response);
            } else if (JSInjectConfig.js.contains("tomcat6")) {
                resp = new Tomcat6JsInjectRespWrapper((HttpServletResponse) response);
            } else if (JSInjectConfig.jsInjectTongweb()) {
                // TongWeb is only chosen after both the Jetty check and the "tomcat6" check have
                // failed.
                resp = new TongwebJsInjectRespWrapper((HttpServletResponse) response);
            } else {
                resp = new JsInjectRespWrapper((HttpServletResponse) response);
            }
            chain.doFilter(request, resp);
        } else {
            // Substring matches mean "/lib/app.js?v" and "/img/logo.png" skip wrapping, while
            // "/orders" is wrapped.
            if (requestUri.contains(".js")
                    || requestUri.contains(".css")
                    || requestUri.contains(".png")
                    || requestUri.contains(".ico")
                    || requestUri.contains(".jpg")
                    || requestUri.contains(".jpeg")
                    || requestUri.contains(".gif")) {
                chain.doFilter(request, response);
            } else {
                JsInjectRespWrapper resp = null;
                //按容器选择响应包装类
                if (JSInjectConfig.jsInjectJetty()) {
                    resp = new JettyJsInjectRespWrapper((HttpServletResponse) response);
                } else if (JSInjectConfig.js.contains("tomcat6")) {
                    resp = new Tomcat6JsInjectRespWrapper((HttpServletResponse) response);
                } else if (JSInjectConfig.jsInjectTongweb()) {
                    resp = new TongwebJsInjectRespWrapper((HttpServletResponse) response);
                } else {
                    resp = new JsInjectRespWrapper((HttpServletResponse) response);
                }
                chain.doFilter(request, resp);
            }
        }
    }

    /**
     * 过滤结束
     */
    public void destroy() {
    }


    /**
     * 反射调用getHeader，取不到时返回空串
     *
     * @param response
     * @param headerName
     */
    public String getHeader(HttpServletResponse response, String headerName) {
        // The getHeader(String) method of the response's runtime class is resolved through the
        // shared methodMap cache and then invoked reflectively with the header name.
        Method getHeaderMethod = ReflectUtil.getMethodFromCache(methodMap, response, "getHeader", new Class[]{String.class});
        Object header = ReflectUtil.invokeMethod(response, getHeaderMethod, new Object[]{headerName});
        // A null result becomes "", so callers only need one emptiness check.
        return header == null ? "" : header.toString();
    }

}
