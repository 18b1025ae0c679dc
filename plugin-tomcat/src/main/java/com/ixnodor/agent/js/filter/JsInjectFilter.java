/*
 * Decides per request whether to wrap the response in a JS-injecting wrapper before the rest of
 * the chain runs. It first resolves the shared JSInjectConfig.js value, falling back to the
 * response's "JS" header. It then builds one JsHeader around the strategy JsStrategyFactory picks
 * for that value. The request URI chooses the path: page-like and extensionless URIs get a
 * container-specific wrapper, while static resources and requests without a URI pass through
 * untouched.
 */
package com.ixnodor.agent.js.filter;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.js.JSInjectConfig;
import com.ixnodor.agent.js.strategy.JsHeader;
import com.ixnodor.agent.js.strategy.JsStrategyFactory;
import com.ixnodor.agent.js.wrapper.JsInjectRespWrapper;
import com.ixnodor.agent.js.wrapper.jetty.JettyJsInjectRespWrapper;
import com.ixnodor.agent.js.wrapper.tomcat.Tomcat6JsInjectRespWrapper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * JS注入过滤器
 *
 */
public class JsInjectFilter implements Filter {

    private static final AgentLog log = IxnodorLogger.getLog(JsInjectFilter.class);

    /**
     * Built once from the first non-empty JSInjectConfig.js and shared by every request; later
     * changes to that value do not rebuild it.
     */
    private static volatile JsHeader jsHeader = null;

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * 过滤请求
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // A response that is already an injecting wrapper is passed on as is, so it is never
        // wrapped a second time.
        if (response instanceof JsInjectRespWrapper) {
            log.debug("doFilter JsInjectRespWrapper skip. :%s", response);
            chain.doFilter(request, response);
            return;
        }

        // The value is static, so once any response carries a non-empty "JS" header, later
        // requests skip this lookup.
        if (StringUtil.isEmpty(JSInjectConfig.js)) {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            JSInjectConfig.js = httpResponse.getHeader("JS");
        }
        // Without a value there is no way to choose a strategy or a wrapper, so the request runs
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
        // Only a non-HTTP request or an empty URI falls back to the strategy's own URI lookup.
        if (StringUtil.isEmpty(requestUri)) {
            requestUri = jsHeader.getUri4Request(request);
        }

        log.debug("JsInjectFilter requestUri : %s", requestUri);

        if (StringUtil.isEmpty(requestUri)) {
            chain.doFilter(request, response);
        } else if (requestUri.contains(".jsp") || requestUri.contains(".htm")) {
            JsInjectRespWrapper resp = null;
            //按容器选择响应包装类
            if (JSInjectConfig.jsInjectJetty()) {
                // Jetty is checked first, then the "tomcat6" substring of the value; every other
                // container gets the generic wrapper.
                resp = new JettyJsInjectRespWrapper((HttpServletResponse) response);
            } else if (JSInjectConfig.js.contains("tomcat6")) {
                resp = new Tomcat6JsInjectRespWrapper((HttpServletResponse) response);
            } else {
                resp = new JsInjectRespWrapper((HttpServletResponse) response);
            }
            chain.doFilter(request, resp);
        } else {
            // Also substring tests, so "/data.json" contains ".js" and is skipped, while
            // "/api/users" falls through to the wrapping branch below.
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
}
