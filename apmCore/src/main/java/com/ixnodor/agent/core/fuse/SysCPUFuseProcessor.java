package com.ixnodor.agent.core.fuse;

import com.ixnodor.agent.core.config.AgentConfig;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/**
 * 系统CPU熔断
 */
public class SysCPUFuseProcessor extends AResourceFuse {

	public SysCPUFuseProcessor() {
		super("System CPU");
	}

	@Override
	public void setFusedConfig(AgentConfig conf) {
		setBusyMaxCount(conf.getFuseModel().getFuseSysCpuBusyMaxCount(), 3);
		setFreeMaxCount(conf.getFuseModel().getFuseSysCpuFreeMaxCount(), 3);
	}

	/**
	 * System CPU load of the recent past, 0 - 100; 0 when the JVM cannot tell.
	 */
	@Override
	public double getCurrPercent() {
		double cpuUsage = 0.0;
		try {
			OperatingSystemMXBean osmb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			cpuUsage = Math.max(0.0, osmb.getSystemCpuLoad());
		} catch (Exception e) {
			log.warn("System CPU Used Percent Exception : %s", e);
		}
		log.info("System cpu = [%s]", cpuUsage);
		return cpuUsage * 100;
	}
}
