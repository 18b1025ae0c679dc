/*
 * Sets up trace output for the agent under JBoss 7. init builds a SendProxyPoolTraceOutput from
 * the instance's symbol and metrics registries and attaches it to the tracer. shutdown stops that
 * output and then the monitor thread. When debug process-and-send is on, init returns before
 * building anything, leaving output null so shutdown has nothing to stop.
 */
package com.ixnodor.agent.core.def.jboss;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.AgentLib;
import com.ixnodor.agent.core.UtilLib;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.integ.MonitorThread;
import com.ixnodor.agent.core.integ.SendProxyPoolTraceOutput;
import com.ixnodor.agent.core.intercept.InterceptLib;
import com.ixnodor.agent.core.intercept.TracerLib;

import java.lang.instrument.Instrumentation;

public class Jboss7 {

	private static AgentLog log = IxnodorLogger.getLog(Jboss7.class);
	private AgentLib agent = null;
	private AgentInstance agentInstance = null;
	private TracerLib tracer = null;
	private int sleepInterval = 5;
	private SendProxyPoolTraceOutput output;
	private MonitorThread mt = null;

	public Jboss7(AgentLib agent, InterceptLib intercept, UtilLib util, AgentInstance instance, TracerLib tracer, Instrumentation inst) {
		this.agent = agent;
		this.agentInstance = instance;
		this.tracer = tracer;
	}

	public void init() {
		// Both sizes default to 1024; queuesize is then replaced from config, while buffsize stays
		// 1024.
		int buffsize = 1024, queuesize = 1024;
		String dataenv = "sendproxy";

		try{
			queuesize = AgentConfig.getInstance().getProcessModel().getProcessQueueSize();
		}catch(Exception e){
			// If the config read fails, the error is logged and the default queue size of 1024 is
			// kept.
			log.error("-----> ",e);
		}

		// dataenv is fixed to "sendproxy", so this branch always runs.
		if ("sendproxy".equals(dataenv)) {
			log.info("JavaAgent Start MonitorThread.");
			if (AgentConfig.getInstance().getDebugModel().isDebugProcessAndSend())
				return ;
			// sleepInterval is 5 from its field initializer, and the other numeric arguments are
			// passed as written.
			output = new SendProxyPoolTraceOutput(agentInstance.getSymbolRegistry(), agentInstance.getMetricsRegistry(),
					queuesize, buffsize, 3, 5000L, 1L, sleepInterval, agent, mt);
			tracer.output(output);
		}
	}

	/**
	 * Fields are nulled after stopping, so a second shutdown does nothing.
	 */
	public void shutdown() {
		if (output != null) {
			output.shutdown();
			output = null;
		}

		if (mt != null) {
			mt.stop();
			mt = null;
		}
	}
}
