/*
 * Resolves methods by walking up a class hierarchy and caches each hit in ReflectCache.
 */
package com.ixnodor.agent.core.def;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.ReflectCache;

import java.lang.reflect.Method;
import java.util.Arrays;

public class Util {
	private static final AgentLog log = IxnodorLogger.getLog(Util.class);

	/**
	 * Perform inheritance lookup for a named method on a class.
	 */
	public static Method findMethod(Class clz, String name, Class[] args) {
		try{
			if (clz == null || name == null) {
				return null;
			}
			// The key combines the class hash, the method name and the hash of the argument list;
			// null args give an empty suffix.
			String key = clz.hashCode()+"#"+name+"#"+(args==null?"":Arrays.asList(args).hashCode());
			Method m = ReflectCache.getMethod(key);
			if (m != null) {
				return m;
			}
			try {
				m = clz.getDeclaredMethod(name, args);
				ReflectCache.addMethod(key,m);
				return m;
			} catch (Exception e) {
				// The method is not declared on this class, so the search retries on the
				// superclass. Past Object the class is null and the search ends with null.
				return findMethod(clz.getSuperclass(), name, args);
			}
		} catch(Exception e) {
			return null;
		}
	}
	
	private static String getParamerTypeId(Class[] args) {
		String r = "";
		if (args != null) {
			for (Class c : args) {
				r += c.hashCode();
			}
		}
		return r;
	}
}
