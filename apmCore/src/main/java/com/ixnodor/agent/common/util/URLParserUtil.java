/*
 * Breaks URL strings into parts. splitUrl uses java.net.URI to get scheme, host, port and path,
 * while parseUrlDomain uses a regex to separate the authority from the path and drop the query.
 */
package com.ixnodor.agent.common.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLParserUtil {

	private static final AgentLog log = IxnodorLogger
			.getLog(URLParserUtil.class);

	/**
	 * 在url中获取出scheme，host，port，path
	 */
	public static Object[] splitUrl(Object url) {
		// All four slots stay null for a null url or one that URI.create rejects; the port is -1
		// when the url gives none.
		Object[] domainPort = new Object[4];
		try {
			if(url == null){
				return domainPort;
			}
			URI uri = URI.create(url.toString());
			if (uri != null) {
				domainPort[0] = uri.getScheme();
				domainPort[1] = uri.getHost();
				domainPort[2] = uri.getPort();
				domainPort[3] = uri.getPath();
			}
		} catch (Exception e) {
			log.error("Get domain port from url [%s] occur exception",e,url);
		}
		return domainPort;
	}

	/**
	 * 分割出domain和uri
	 */
	public static Map<String, Object> parseUrlDomain(String url) {
		Map<String, Object> resMap = new HashMap<String, Object>();  //用来返回domain和uri
		String domain = "";
		String uri = "";
		Matcher m = Pattern.compile("://[^/]+").matcher(url);
		if (m.find()) {
			domain = m.group().substring(3);
		}

		if (domain.trim().indexOf("?") > -1) {
			domain = domain.substring(0, domain.indexOf("?"));
		}

		uri = url.substring(url.indexOf(domain) + domain.length(),
				url.indexOf("?") > 0 ? url.indexOf("?") : url.length());

		if (uri.trim().equals("")) {
			uri = "/";
		}
		resMap.put("domain", domain);
		resMap.put("uri", uri);
		return resMap;
	}

}
