/*
 * Exposes the platform MBean server to the agent under the name "java" and computes usage
 * percentages from it through AgentLib.jmx. init and the inner interceptor both call autoregister,
 * whose name check means repeated calls only log. memutil, heaputil and fdutil return null when a
 * JMX value is missing and 0.0 when either operand is zero.
 */
package com.ixnodor.agent.core.def;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.AgentLib;
import com.ixnodor.agent.core.intercept.InterceptProcessor;
import com.ixnodor.agent.core.intercept.TracerLib;

import java.lang.management.ManagementFactory;
import java.util.Map;

public class Jvm {

	private final AgentLog log = IxnodorLogger.getLog(Jvm.class);
	private AgentLib agent = null;
	private TracerLib tracer = null;

	public Jvm(AgentLib agent, TracerLib tracer) {
		this.agent = agent;
		this.tracer = tracer;
	}

	public void init() {
		autoregister();
		
	}

	public void autoregister() {
		/*
		 * Register platform mbean server as "java"
		 */
		try {
			// Because of this check, repeated calls, such as one per intercepted event, leave the
			// first registration in place.
			if (!agent.isMbsRegistered("java")) {
				agent.registerMbs("java", ManagementFactory.getPlatformMBeanServer());
				log.info("Registered platform mbean server as 'java'");
			} else {
				log.info("Platform mbean server already registered. Skipping.");
			}
		} catch (Throwable t) {
			// Any failure, errors included, is logged and swallowed, so callers carry on.
			log.error("autoregister error --->", t);
		}
	}

	/**
	 * Pool usage as a percentage of the pool's peak-usage max, e.g. 256 used of 1024 gives 25.0.
	 * Returns null if either value is missing or the max is undefined (negative), and 0.0 if either
	 * is zero, which avoids dividing by zero.
	 */
	public Double memutil(String pool) {
		Long used = (Long) agent.jmx("java", "java.lang:name=" + pool + ",type=MemoryPool", "Usage", "used");
		Long max = (Long) agent.jmx("java", "java.lang:name=" + pool + ",type=MemoryPool", "PeakUsage", "max");
		if (used != null && max != null && max >= 0) {
			if (!used.equals(0L) && !max.equals(0L)) {
				return 100.0 * used / max;
			} else {
				return 0.0;
			}
		} else {
			return null;
		}
	}

	/**
	 * handle names a composite attribute of the java.lang:type=Memory MBean, such as
	 * HeapMemoryUsage, and its used and max fields give the percentage. For example, 512 of 2048
	 * gives 25.0.
	 */
	public Double heaputil(String handle) {
		Long used = (Long) agent.jmx("java", "java.lang:type=Memory", handle, "used");
		Long max = (Long) agent.jmx("java", "java.lang:type=Memory", handle, "max");
		if (used != null && max != null) {
			if (!used.equals(0L) && !max.equals(0L)) {
				return 100.0 * used / max;
			} else {
				return 0.0;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Open file descriptors as a percentage of the process limit, read as plain attributes without
	 * a sub-key. For example, 100 open of 4096 gives about 2.44.
	 */
	public Double fdutil() {
		Long used = (Long) agent.jmx("java", "java.lang:type=OperatingSystem", "OpenFileDescriptorCount");
		Long max = (Long) agent.jmx("java", "java.lang:type=OperatingSystem", "MaxFileDescriptorCount");
		if (used != null && max != null) {
			if (!used.equals(0L) && !max.equals(0L)) {
				return (100.0 * used / max);
			} else {
				return 0.0;
			}
		} else {
			return null;
		}
	}

	/**
	 * Interceptor hook that re-runs autoregister and hands the context back unchanged.
	 */
	class AutoregisterPluginProcessor implements InterceptProcessor {
		public Map<String, Object> process(Map<String, Object> context) {
			// autoregister
			autoregister();
			return context;
		}
	}
}
