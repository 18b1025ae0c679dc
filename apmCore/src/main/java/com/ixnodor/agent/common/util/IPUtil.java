/*
 * Extracts host, port, scheme and path from URI, URL or URL-like string objects, and the client IP
 * from request objects whose header getter is found by reflection. Reflective Method lookups are
 * cached in a shared concurrent map so repeated requests avoid searching the class again. Both IP
 * methods prefer X-Real-IP, then fall back to the first X-Forwarded-For entry, returning "" when
 * neither is usable.
 */
package com.ixnodor.agent.common.util;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IPUtil {
	
	private static Map<String,Method> methodMap=new ConcurrentHashMap<String,Method>();
	
	/**
	 * 
	 * @param url
	 * @return
	 */
	public static String[] parseIPAndPort(Object url){
		try{
			if(url instanceof URI){
				URI u=(URI)url;
				// An explicit port is absent here as -1, so this returns "-1" rather than the "80"
				// default used by parseUrl.
				return new String[]{u.getHost(),u.getPort()+""};
			}else if(url instanceof URL){
				URL u=(URL)url;
				return new String[]{u.getHost(),u.getPort()+""};
			}
		}catch(Exception ex){
			
		}
		
		// Reached for any other object type or a failure: the whole string form becomes the host
		// with port "80"; a null url throws here.
		return new String[]{url.toString(),"80"};
	}
	
	/**
	 * 
	 * @param obj
	 * @return
	 */
	public static String[] parseUrl(Object obj){
		try{
			if(obj instanceof URI){
				URI u=(URI)obj;
				return new String[]{u.getScheme(),u.getHost(),u.getPort()==-1?"80":(u.getPort()+""),u.getPath()};
			}else if(obj instanceof URL){
				URL u=(URL)obj;
				return new String[]{u.getProtocol(),u.getHost(),u.getPort()==-1?"80":(u.getPort()+""),u.getPath()};
			}else{
				// Non-URI, non-URL objects are parsed from their string form; a malformed string
				// lands in the catch and gets the default below.
				URL u=new URL(obj.toString());
				return new String[]{u.getProtocol(),u.getHost(),u.getPort()==-1?"80":(u.getPort()+""),u.getPath()};
			}
		}catch(Exception ex){
			
		}
		
		// Default for unparseable input: http scheme, empty host and path, port 80.
		return new String[]{"http","","80",""};
	}
	
	/**
	 * 获取请求的源IP
	 * 
	 * @param req
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static String getRealIP(Object req){
		try {
			// Looks up getHeader(String) on the request's class through the cache, so any request
			// type exposing that method works without a compile-time dependency.
			Method getHeaderMethod=ReflectUtil.getMethodFromCache(methodMap, req, "getHeader", new Class[]{String.class});
			getHeaderMethod.setAccessible(true);
			Object xRealIp = ReflectUtil.invokeMethod(req, getHeaderMethod, new Object[]{"X-Real-IP"});
			// Blank values and the literal "unknown" (any case) are skipped so the next header
			// gets a chance.
			if(xRealIp!=null && !StringUtil.isBlank(xRealIp.toString()) && !"unknown".equalsIgnoreCase(xRealIp.toString())){
				return xRealIp.toString();
			}
			xRealIp = ReflectUtil.invokeMethod(req, getHeaderMethod, new Object[]{"X-Forwarded-For"});
			if(xRealIp!=null && !StringUtil.isBlank(xRealIp.toString()) && !"unknown".equalsIgnoreCase(xRealIp.toString())){
				String ip=xRealIp.toString();
				int index=ip.indexOf(',');
				if(index==-1)
					return ip;
				else
					return ip.substring(0, index);
			}
		}catch (Exception e){
		}
		// Also returned when reflection fails or the request lacks the getter, since exceptions
		// are swallowed.
		return "";
	}

	@SuppressWarnings("deprecation")
	public static String getRealIPCp(Object req){
		try {
			// Identical to getRealIP except the header getter is named getRequestHeader; both
			// share the same method cache.
			Method getHeaderMethod=ReflectUtil.getMethodFromCache(methodMap, req, "getRequestHeader", new Class[]{String.class});
			getHeaderMethod.setAccessible(true);
			Object xRealIp = ReflectUtil.invokeMethod(req, getHeaderMethod, new Object[]{"X-Real-IP"});
			if(xRealIp!=null && !StringUtil.isBlank(xRealIp.toString()) && !"unknown".equalsIgnoreCase(xRealIp.toString())){
				return xRealIp.toString();
			}
			xRealIp = ReflectUtil.invokeMethod(req, getHeaderMethod, new Object[]{"X-Forwarded-For"});
			if(xRealIp!=null && !StringUtil.isBlank(xRealIp.toString()) && !"unknown".equalsIgnoreCase(xRealIp.toString())){
				String ip=xRealIp.toString();
				int index=ip.indexOf(',');
				if(index==-1)
					return ip;
				else
					return ip.substring(0, index);
			}
		}catch (Exception e){
		}
		return "";
	}
}
