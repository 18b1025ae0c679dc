package com.ixnodor.agent.js.wrapper.tongweb;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.js.JSInjectConfig;
import com.ixnodor.agent.js.wrapper.JsInjectRespWrapper;
import com.ixnodor.agent.js.wrapper.JsInjectWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * Wraps a TongWeb response so its stream or writer can insert the monitoring script. Injection
 * settings come from the constructor first, then from response headers.
 */
public class TongwebJsInjectRespWrapper extends JsInjectRespWrapper {
    private static final AgentLog log = IxnodorLogger.getLog(TongwebJsInjectRespWrapper.class);
    /**
     * Reflective method lookups, shared by every instance and kept in a concurrent map.
     */
    private static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<>();
    private String jsEnvAdd = null;
    private String ixnodor;
    private String jsInjectPosition = null;

    protected ServletOutputStream stream = null;
    protected PrintWriter writer = null;
    protected HttpServletResponse origResponse = null;
    protected HttpServletResponse coyoteResponse = null;

    public TongwebJsInjectRespWrapper(HttpServletResponse response) {
        super(response);
        this.origResponse = response;
        ixnodor = getIxnodor();
        jsEnvAdd = getJsEnvAdd();
        jsInjectPosition = getJsInjectPosition();
        // For this facade class, the unwrapped coyote response is fetched reflectively. Header
        // reads and Content-Length updates then go to it instead of the facade.
        boolean isWrap = "com.tongweb.web.oro.wrap.CoyoteResponseFacade".equals(response.getClass().getName());
        if (isWrap) {
            Method getUnwrappedCoyoteResponseMethod = ReflectUtil.getMethodFromCache(methodMap, response, "getUnwrappedCoyoteResponse");
            this.coyoteResponse = (HttpServletResponse) ReflectUtil.invokeMethod(response, getUnwrappedCoyoteResponseMethod, null);
        }
    }


    @Override
    public void parsParm(HttpServletResponse response) {
        // Only empty values, or a ixnodor of the literal text "null", are refilled from headers.
        // jsEnvAdd and jsInjectPosition are also stored in the global JSInjectConfig, so they
        // outlive this response.
        if (StringUtil.isEmpty(getIxnodor()) || "null".equals(getIxnodor())) {
            ixnodor = getHeader(coyoteResponse == null ? response : coyoteResponse, "IXNODOR");
        }
        if (StringUtil.isEmpty(getJsEnvAdd())) {
            jsEnvAdd = getHeader(coyoteResponse == null ? response : coyoteResponse, "JSENVADD");
            JSInjectConfig.jsEnvAdd = jsEnvAdd;
        }
        if (StringUtil.isEmpty(getJsInjectPosition())) {
            jsInjectPosition = getHeader(coyoteResponse == null ? response : coyoteResponse, "JSINJECTPOSITION");
            JSInjectConfig.js_inject_position = jsInjectPosition;
        }
    }

    /**
     * 获取http中的头信息
     */
    public String getHeader(HttpServletResponse response, String headerName) {
        Method getHeaderMethod = ReflectUtil.getMethodFromCache(methodMap, response, "getHeader", new Class[]{String.class});
        Object header = ReflectUtil.invokeMethod(response, getHeaderMethod, new Object[]{headerName});
        // A missing header gives an empty string, never null.
        return (header == null ? "" : header.toString());
    }

    /**
     * gzip 或 chunked 响应直接返回原始输出流，否则返回可注入的输出流
     */
    @Override
    public ServletOutputStream createOutputStream() {
        log.debug("begin createOutputStream ixnodor:%s ,origResponse :%s,jsEnvAdd :%s ,jsInjectPosition :%s ", ixnodor, origResponse, jsEnvAdd, jsInjectPosition);
        String transferEncoding = getHeader(coyoteResponse == null ? origResponse : coyoteResponse, "Transfer-Encoding");
        log.debug("transferEncoding :%s", transferEncoding);
        String contentEncoding = getHeader(coyoteResponse == null ? origResponse : coyoteResponse, "Content-Encoding");
        log.debug("contentEncoding :%s", contentEncoding);
        // Gzip bodies cannot be scanned as HTML text, and chunked ones carry no Content-Length to
        // adjust, so both get the container stream unchanged.
        if ("gzip".equals(contentEncoding) || "chunked".equals(transferEncoding)) {
            log.debug("will not inject gizp response ");
            try {
                return origResponse.getOutputStream();
            } catch (IOException e) {
            }
        }
        return new TongwebOutputStream(origResponse, coyoteResponse, jsEnvAdd, ixnodor, jsInjectPosition);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // A response hands out either a stream or a writer, not both. The stream is created once
        // and then reused.
        if (this.writer != null) {
            throw new IllegalStateException("getWriter() has already been called for this response");
        } else {
            if (this.stream == null) {
                this.stream = this.createOutputStream();
            }
            return this.stream;
        }
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        // Repeated calls return the same writer.
        if (this.writer != null) {
            return this.writer;
        } else if (this.stream != null) {
            throw new IllegalStateException("getWriter() has already been called for this response");
        } else {
            log.debug("begin getWriter ixnodor:%s ,origResponse :%s ,jsEnvAdd :%s ,jsInjectPosition :%s ", ixnodor, origResponse, jsEnvAdd, jsInjectPosition);
            this.stream = this.createOutputStream();
            this.writer = new JsInjectWriter(this.origResponse, jsEnvAdd, ixnodor, jsInjectPosition);
            return this.writer;
        }
    }
}
