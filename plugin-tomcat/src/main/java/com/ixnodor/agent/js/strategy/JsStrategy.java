/*
 * Contract for reading request and response headers and the request URI in a container-specific
 * way.
 */
package com.ixnodor.agent.js.strategy;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Js策略
 *
 */
public interface JsStrategy {

    /**
     * 获取请求头
     */
    String getHeader4Request(ServletRequest request, String field);

    /**
     * 获取响应头
     */
    String getHeader4Response(ServletResponse response, String field);

    /**
     * Returns the request's URI as the container reports it.
     */
    String getUri4Request(ServletRequest request);
}
