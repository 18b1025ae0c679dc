/*
 * Wraps a servlet response so that HTML written through it can have a script injected, choosing
 * per response between the original output stream and an injecting one. The constructor caches the
 * script address, identifier and injection position from the base wrapper, and parsParm fills any
 * of them that are empty from response headers read by reflection. createOutputStream decides on
 * injection from the Content-Encoding and Transfer-Encoding headers. getOutputStream and getWriter
 * each create their target at most once, and once a writer exists getOutputStream refuses to hand
 * out a stream.
 */
package com.ixnodor.agent.js.wrapper.tomcat;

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

public class Tomcat6JsInjectRespWrapper extends JsInjectRespWrapper {
	private static final AgentLog log = IxnodorLogger
			.getLog(Tomcat6JsInjectRespWrapper.class);
	/**
	 * Shared across all instances; holds the getHeader method looked up through ReflectUtil so
	 * later calls reuse it instead of resolving it again.
	 */
	private static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<String, Method>();
	private String jsEnvAdd = null;
	private String ixnodor = null;
	private String jsInjectPosition = null;
	protected ServletOutputStream stream = null;
	protected PrintWriter writer = null;
	protected HttpServletResponse origResponse = null;

	public Tomcat6JsInjectRespWrapper(HttpServletResponse response) {
		super(response);
		origResponse = response;
		this.ixnodor = getIxnodor();
		this.jsEnvAdd = getJsEnvAdd();
		this.jsInjectPosition = getJsInjectPosition();
	}

	@Override
	public void parsParm(HttpServletResponse response) {
		// A literal "null" string counts as missing, just like an empty value, so the identifier
		// is then read from the IXNODOR header.
		if (StringUtil.isEmpty(getIxnodor()) || "null".equals(getIxnodor())) {
			this.ixnodor = getHeader(response, "IXNODOR");
		}
		if (StringUtil.isEmpty(getJsEnvAdd())) {
			this.jsEnvAdd = getHeader(response, "JSENVADD");
			// Header values also overwrite the static JSInjectConfig fields, so they apply beyond
			// this one response.
			JSInjectConfig.jsEnvAdd = jsEnvAdd;
		}
		if (StringUtil.isEmpty(getJsInjectPosition())) {
			this.jsInjectPosition = getHeader(response, "JSINJECTPOSITION");
			JSInjectConfig.js_inject_position = jsInjectPosition;
		}
	}

	/**
	 * 获取 response的自定义 头信息
	 */
	public String getHeader(HttpServletResponse response, String headerName) {
		// getHeader is invoked reflectively, so any response class exposing getHeader(String)
		// works; a missing header yields an empty string rather than null.
		Method getHeaderMethod = ReflectUtil.getMethodFromCache(methodMap,
				response, "getHeader", new Class[] { String.class });
		Object header = ReflectUtil.invokeMethod(response, getHeaderMethod,
				new Object[] { headerName });
		return header == null ? "" : header.toString();

	}

	/**
	 * 注入程序
	 */
	@Override
	public ServletOutputStream createOutputStream() {
		log.debug(
				"begin createOutputStream ixnodor:%s ,origResponse :%s,jsEnvAdd :%s ,jsInjectPosition :%s ",
				ixnodor, origResponse, jsEnvAdd, jsInjectPosition);
		String transferEncoding = getHeader(origResponse, "Transfer-Encoding");
		log.debug("transferEncoding :%s", transferEncoding);
		String contentEncoding = getHeader(origResponse, "Content-Encoding");
		log.debug("contentEncoding :%s", contentEncoding);
		/*
		 * 不注入 ： ContentEncoding == gzip || TransferEncoding == chunked
		 * 直接返回原始 getOutputStream()
		 */
		if ("gzip".equals(contentEncoding) || "chunked".equals(transferEncoding)) {
			// Compressed or chunked bodies pass through untouched; if fetching the original stream
			// throws, control falls through to the injecting stream below.
			log.debug("will not inject gizp response ");
			try {
				return origResponse.getOutputStream();
			} catch (IOException e) {
			}
		}
		return new TomcatOutputStream(origResponse, jsEnvAdd, ixnodor,
				jsInjectPosition);
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (writer != null) {
			throw new IllegalStateException(
					"getWriter() has already been called for this response");
		}
		// Created lazily and reused, so repeated calls share one stream and its injection state.
		if (stream == null) {
			stream = createOutputStream();
		}

		return stream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer != null) {
			return writer;
		}
		if (stream != null) {
			throw new IllegalStateException(
					"getWriter() has already been called for this response");
		}
		log.debug(
				"begin getWriter ixnodor:%s ,origResponse :%s ,jsEnvAdd :%s ,jsInjectPosition :%s ",
				ixnodor, origResponse, jsEnvAdd, jsInjectPosition);
		// Assigning stream here as well makes a second getWriter call return the cached writer,
		// while the writer itself writes through a separate JsInjectWriter.
		stream = createOutputStream();
		writer = new JsInjectWriter(origResponse, jsEnvAdd, ixnodor,
				jsInjectPosition);
		return writer;
	}
}
