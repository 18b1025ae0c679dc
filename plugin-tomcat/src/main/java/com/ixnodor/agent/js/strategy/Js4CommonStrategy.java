/*
 * Strategy for Tomcat, weblogic12 and jboss7 that reads headers and the URI through the plain
 * servlet interfaces. One instance is shared, so its fields hold the last value seen by any
 * caller.
 */
package com.ixnodor.agent.js.strategy;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 通用策略
 *
 */
public class Js4CommonStrategy implements JsStrategy {
    String debug = "";
    String requestUri = null;



    @Override
    public String getHeader4Request(ServletRequest request, String field) {
        if (request instanceof HttpServletRequest) {
            HttpServletRequest r = (HttpServletRequest) request;
            // For a non-HTTP request, the method below returns the debug value from the previous
            // call instead ("" before any call).
            return debug = r.getHeader(field);
        }

        return debug;
    }

    @Override
    public String getHeader4Response(ServletResponse response, String field) {
        if (response instanceof HttpServletResponse) {
            HttpServletResponse r = (HttpServletResponse) response;
            debug = r.getHeader(field);
        }

        return debug;
    }

    @Override
    public String getUri4Request(ServletRequest request) {
        // Expects an HttpServletRequest; any other request type fails this cast with
        // ClassCastException.
        HttpServletRequest r = (HttpServletRequest) request;
        return requestUri = r.getRequestURI();
    }
}
