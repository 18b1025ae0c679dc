/*
 * Finds the HTTP port of the hosting server by querying the platform MBean server and caches it in
 * a static field. A Connector MBean with an HTTP/1.1 protocol is tried first, then an Xnio MBean's
 * address key, and otherwise -1 is stored. Since -1 is cached too, later calls return it without
 * querying until reset clears the field.
 */
package com.ixnodor.agent.common.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.Query;

public class PortUtil {
	private final static AgentLog log = IxnodorLogger.getLog(PortUtil.class); 
	
    /**
     * Null means no lookup has run since start or the last reset.
     */
    private static Integer local_port = null;
    /**
     * 获取本地端口
     * @return
     */
    public static int getLocalPort() {
    	MBeanServer beanServer = null;
    	
        if (local_port == null) {
        	try {
        	    beanServer = ManagementFactory.getPlatformMBeanServer();
	        	Set<ObjectName> objectNames = beanServer.queryNames(new ObjectName("*:type=Connector,*"), null);
		        if(objectNames != null && objectNames.size() > 0){
	        		for(ObjectName objectName : objectNames){
	        			String protocol = String.valueOf(beanServer.getAttribute(objectName, "protocol"));
	        			String port = String.valueOf(beanServer.getAttribute(objectName, "port"));
	        			// When several connectors match, the last one iterated wins.
	        			if (StringUtil.isNotBlank(port) && (protocol.equals("HTTP/1.1") || protocol.equals("org.apache.coyote.http11.Http11NioProtocol"))){
	        				// tomcat
	        				local_port = Integer.parseInt(port);
	        			}
	        		}
	        	}
        	} catch (Exception e) {
        		log.warn("getLocalPort Exception %s", e);
        	}
        }
        //wildfly
        if(local_port == null){
        	try {
	       		beanServer = ManagementFactory.getPlatformMBeanServer();
	       		Set<ObjectName> names = beanServer.queryNames(new ObjectName("*:type=Xnio,*"),Query.match(Query.attr("BindAddress"),Query.value("*:*")));
	       		// Only the first matching MBean is used; an empty set throws, and that is caught
	       		// and logged.
	       		String address = names.iterator().next().getKeyProperty("address");
	       		if(StringUtil.isNotBlank(address)){
		       		String[] split = StringUtil.split(address, ":");
		       		if(split.length > 1){
		       			String str=split[split.length-1];
		       			// Drops the last character of the final colon-separated piece, e.g.
		       			// "8080]" becomes "8080".
		       			String port=str.substring(0,str.length()-1);
		       			local_port = Integer.parseInt(port);
		       		}
	       		}
        	} catch(Exception e) {
        		log.warn("getLocalPort Exception %s",e);
        	}
        }
        if(local_port == null){
        	local_port = -1;
        }
        return local_port;
    }
    
    /**
     * Forces the next getLocalPort call to query the MBeans again.
     */
    public static void reset(){
    	local_port = null;
    }
}
