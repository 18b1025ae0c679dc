/*
 * Thin facade used by the filters that forwards each header and URI lookup to a single JsStrategy,
 * which is fixed when the facade is constructed.
 */
package com.ixnodor.agent.js.strategy;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Js Header
 *
 */
public class JsHeader {
    /**
     * Never reassigned; every call on this JsHeader uses the strategy given to the constructor.
     */
    private JsStrategy jsStrategy;

    /**
     * header
     *
     * @param jsStrategy 策略
     */
    public JsHeader(JsStrategy jsStrategy) {
        this.jsStrategy = jsStrategy;
    }

    public String getHeader4Request(ServletRequest request, String field) {
        String header = jsStrategy.getHeader4Request(request, field);
        return header;
    }

    public String getHeader4Response(ServletResponse response, String field) {
        String header = jsStrategy.getHeader4Response(response, field);
        return header;
    }

    public String getUri4Request(ServletRequest request) {
        String header = jsStrategy.getUri4Request(request);
        return header;
    }
}
