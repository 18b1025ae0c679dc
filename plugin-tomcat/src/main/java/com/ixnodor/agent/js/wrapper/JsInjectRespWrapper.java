/*
 * Response wrapper that hands out an injecting stream or writer. The constructor takes ixnodor
 * from a thread local and the script address and position from static config, and parsParm then
 * fills them from response headers. createOutputStream picks the WebLogic, Tomcat or generic
 * stream from the config flags; Tomcat responses with gzip or chunked encoding get the container's
 * own stream. The stream and writer exclude each other, are created on first use and are then
 * cached.
 */
package com.ixnodor.agent.js.wrapper;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.common.util.ThreadLocalUtil;
import com.ixnodor.agent.core.js.JSInjectConfig;
import com.ixnodor.agent.js.wrapper.tomcat.TomcatOutputStream;
import com.ixnodor.agent.js.wrapper.weblogic.WebLogicOutputStream;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class JsInjectRespWrapper extends HttpServletResponseWrapper {
    private static final AgentLog log = IxnodorLogger.getLog(JsInjectRespWrapper.class);
	private String jsEnvAdd = null;//注入到response数据的外部js地址
	private String ixnodor;//用来标识请求链路
	private String jsInjectPosition=null;//js注入到HTML中的位置
	
	protected ServletOutputStream stream = null;
	protected PrintWriter writer = null;
	protected HttpServletResponse origResponse = null;
    
    public JsInjectRespWrapper(HttpServletResponse response){
    	super(response);
    	origResponse = response;
    	//公用变量在threadlocal中获取cloudwise的值
    	ixnodor = String.valueOf(ThreadLocalUtil.get("IXNODOR"));
    	//从配置中拿外部js地址和注入位置信息
    	jsEnvAdd = JSInjectConfig.jsEnvAdd;
    	jsInjectPosition = JSInjectConfig.js_inject_position;
    	parsParm(response);
    	log.debug(" ixnodor [%s], jsEnvAdd [%s]",ixnodor,jsEnvAdd);
    }

    public void parsParm(HttpServletResponse response) {
    	// String.valueOf of a missing thread local value yields the text "null", so that string
    	// counts as empty too.
    	if (StringUtil.isEmpty(ixnodor) || "null".equals(ixnodor)) {
	   	    ixnodor = response.getHeader("IXNODOR");
    	}
    				
    	if(StringUtil.isEmpty(jsEnvAdd)){
	    	jsEnvAdd = response.getHeader("JSENVADD");
	    	// Written back to shared static config, so once it is set later wrappers take it from
	    	// there instead of the header.
	    	JSInjectConfig.jsEnvAdd = jsEnvAdd;
    	}
    	// The position has a default ("html"), so the header, when set, is taken over it.
    	String position = response.getHeader("JSINJECTPOSITION");
    	if(!StringUtil.isEmpty(position)){
	    	jsInjectPosition = position;
	    	JSInjectConfig.js_inject_position = jsInjectPosition;
    	}
    }
    
    public ServletOutputStream createOutputStream(){
    		log.debug("begin createOutputStream ixnodor:%s ,origResponse :%s",ixnodor,origResponse);
        	if(JSInjectConfig.jsInjectWeblogic()){//weblogic
        		return new WebLogicOutputStream(origResponse,jsEnvAdd,ixnodor,jsInjectPosition);
        	}else if(JSInjectConfig.jsInjectTomcat()){//tomcat
        		String transferEncoding = origResponse.getHeader("Transfer-Encoding");
        		log.debug("transferEncoding :%s",transferEncoding);
        		String contentEncoding = origResponse.getHeader("Content-Encoding");
        		log.debug("contentEncoding :%s",contentEncoding);
        		// Compressed or chunked Tomcat output is not touched; if getting the container
        		// stream fails, the code falls through to TomcatOutputStream.
        		if(isUnwrappedTomcatResponse()){//gzip
        			log.debug("will not inject gizp response ");
        			try {
        				return origResponse.getOutputStream();
					} catch (IOException e) {
					}
        		}
        		return new TomcatOutputStream(origResponse,jsEnvAdd,ixnodor,jsInjectPosition);
        	}else{//默认 or jboss
        		return new JsInjectOutputStream(origResponse,jsEnvAdd,ixnodor,jsInjectPosition);
        	}
    }
	public ServletOutputStream getOutputStream() throws IOException {
		
		// A writer handed out earlier blocks the stream, as the servlet rules require.
		if (writer != null) {
		    throw new IllegalStateException("getWriter() has already been called for this response");
		}
		if (stream == null){
		    stream = createOutputStream();
		}
		return (stream);
	}
	public PrintWriter getWriter() throws IOException{
	    if (writer != null) return (writer);
	    if (stream != null) { // Strict servlet spec interpretation
	        throw new IllegalStateException("getOutputStream() has already been called for this response");
	    }
	    // Gzip or chunked Tomcat responses go out unwrapped, so the container's own writer is used.
	    if (isUnwrappedTomcatResponse()) {
	        writer = origResponse.getWriter();
	        return writer;
	    }
	    // Otherwise a stream is created here too, so a later getOutputStream call throws. The returned
	    // writer is a separate JsInjectWriter that does not use this stream.
	    stream = createOutputStream();
	    writer = new JsInjectWriter(origResponse,jsEnvAdd,ixnodor,jsInjectPosition);
	    return writer;    
	}
	
	/**
	 * True only with Tomcat mode on, WebLogic mode off, and a "gzip" Content-Encoding or a
	 * "chunked" Transfer-Encoding header.
	 */
	private boolean isUnwrappedTomcatResponse() {
		return !JSInjectConfig.jsInjectWeblogic() && JSInjectConfig.jsInjectTomcat()
				&& ("gzip".equals(origResponse.getHeader("Content-Encoding"))
					|| "chunked".equals(origResponse.getHeader("Transfer-Encoding")));
	}
	
	public String getJsEnvAdd(){
		return this.jsEnvAdd;
	}
	public String getIxnodor(){
		return this.ixnodor;
	}
	public String getJsInjectPosition(){
		return this.jsInjectPosition;
	}
}
