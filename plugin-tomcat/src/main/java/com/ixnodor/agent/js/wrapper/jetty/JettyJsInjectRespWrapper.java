/*
 * Jetty response wrapper that hands out injecting output objects. getOutputStream returns a
 * JettyJsInjectOutputStream and getWriter returns a JettyJsInjectWriter, both built on the
 * original response from the fields ixnodor, jsEnvAdd and jsInjectPosition. parsParm fills any of
 * those the base class left empty from response headers read through a reflectively called
 * getHeader, and it also copies the environment string and position into JSInjectConfig's static
 * fields. The stream and writer fields keep one access style per response, following the servlet
 * rule.
 */
package com.ixnodor.agent.js.wrapper.jetty;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.js.JSInjectConfig;
import com.ixnodor.agent.js.wrapper.JsInjectRespWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class JettyJsInjectRespWrapper extends JsInjectRespWrapper {

    private static final AgentLog log = IxnodorLogger.getLog(JettyJsInjectRespWrapper.class);
    /**
     * Cache of the reflected getHeader Method, shared by all instances.
     */
    private static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<String, Method>();

    private String jsEnvAdd =null;
    private String ixnodor;
    private String jsInjectPosition =null;
    protected ServletOutputStream stream = null;
    protected PrintWriter writer =null;
    /**
     * The unwrapped response; the injecting stream and writer write to it directly, not through
     * this wrapper.
     */
    protected HttpServletResponse origResponse = null;


    public JettyJsInjectRespWrapper(HttpServletResponse response){

        super(response);
        this.origResponse = response;
        // The three values come from the base class getters after super(response) has run.
        ixnodor = getIxnodor();
        jsEnvAdd = getJsEnvAdd();
        jsInjectPosition = getJsInjectPosition();

    }


    /**
     * Fills ixnodor, jsEnvAdd and jsInjectPosition from the response headers when they are missing.
     */
    @Override
    public void parsParm( HttpServletResponse response){

        // The literal string "null" counts as missing, as an empty value does.
        if(StringUtil.isEmpty(getIxnodor()) || "null".equals(getIxnodor())) {
            this.ixnodor = getHeader(response,"IXNODOR");
        }

        if(StringUtil.isEmpty(getJsEnvAdd())) {

            jsEnvAdd = getHeader(response, "JSENVADD");
            // This is a static field shared by every request, so the response parsed last decides
            // its value.
            JSInjectConfig.jsEnvAdd = jsEnvAdd;
        }

        if(StringUtil.isEmpty(getJsInjectPosition())){
            jsInjectPosition = getHeader(response, "JSINJECTPOSITION");
            JSInjectConfig.js_inject_position = jsInjectPosition;
        }

    }

    public String getHeader(HttpServletResponse response , String headerName) {

        Method getHeaderMethod = ReflectUtil.getMethodFromCache(methodMap, response, "getHeader", new Class<?>[]{String.class});
        Object header = ReflectUtil.invokeMethod(response, getHeaderMethod, new Object[]{headerName});
        // A missing header comes back as "" and never null.
        return header == null ? "" :header.toString();
    }

    /**
     * Create and return a ServletOutputStream to write the content associated with this Response.
     */
    @Override
    public ServletOutputStream createOutputStream()  {

        log.debug("begin createOutputStream ixnodor:%s ,origResponse :%s,jsEnvAdd :%s ,jsInjectPosition :%s ",
                new Object[]{ixnodor,origResponse,jsEnvAdd,jsInjectPosition});

        // Builds a fresh stream on every call; getOutputStream and getWriter keep it to one per
        // wrapper.
        return new JettyJsInjectOutputStream(origResponse, jsEnvAdd, ixnodor, jsInjectPosition);

    }


    /**
     * Return the servlet output stream associated with this Response.
     *
     * @exception IllegalStateException if <code>getWriter</code> has
     *  already been called for this response
     * @exception IOException if an input/output error occurs
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {

        // Once a writer exists, stream access is refused.
        if (writer != null)
            throw new IllegalStateException
                    ("getWriter() has already been called for this response");

        if (stream == null)
            stream = createOutputStream();

        return (stream);

    }

    /**
     * Return the writer associated with this Response.
     *
     * @exception IllegalStateException if <code>getOutputStream</code> has
     *  already been called for this response
     * @exception IOException if an input/output error occurs
     */
    @Override
    public PrintWriter getWriter() throws IOException {

        // Checked before stream because getWriter also sets stream; in the other order, a second
        // getWriter call would throw.
        if (writer != null)
            return (writer);

        if (stream != null)
            throw new IllegalStateException("getWriter() has already been called for this response");

        log.debug("begin getWriter ixnodor:%s ,origResponse :%s ,jsEnvAdd :%s ,jsInjectPosition :%s ",
                new Object[]{ixnodor, origResponse, jsEnvAdd, jsInjectPosition});

        // Writes through the returned writer go to origResponse's own writer, not to this stream.
        stream = createOutputStream();
        writer = new JettyJsInjectWriter(origResponse,jsEnvAdd,ixnodor,jsInjectPosition);

        return (writer);

    }



}
