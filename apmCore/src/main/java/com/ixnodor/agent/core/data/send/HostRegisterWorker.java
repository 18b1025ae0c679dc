/*
 * Registers the host once and then starts application registration. The constructor fills the host
 * record from AgentConfig, and every attempt reuses that record. run() posts it to the
 * host-register URL until a response carries code 1000, sleeping the configured host cycle
 * interval between failures, then calls RegisterManager.registerApp(). The static success flag
 * reads false only while run() is working.
 */
package com.ixnodor.agent.core.data.send;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.model.HostRegisterInfo;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.JSONUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.util.HttpUtil;

import java.util.Map;

public class HostRegisterWorker implements Runnable {
	private static final AgentLog log = IxnodorLogger.getLog(HostRegisterWorker.class);
	private HostRegisterInfo hostReg = null;
	private String url = "";
	private static long cycleInterval = 60;
	public static volatile boolean success = true;

	public HostRegisterWorker() {
		this.initBaseInfo();
	}

    private void initBaseInfo(){
        try{
            // Each field is read from the config once, so later config changes do not reach this
            // record. An exception midway leaves the remaining fields unset and is only logged.
            hostReg = new HostRegisterInfo();
            
            hostReg.setLicense_key(AgentConfig.getInstance().getBasicModel().getLicenseKey());
            hostReg.setHost_ip(AgentConfig.getInstance().getBasicModel().getHostIp());
            hostReg.setPhysical_sip(AgentConfig.getInstance().getBasicModel().getPhysicalIP());
            hostReg.setHost_id(AgentConfig.getInstance().getBasicModel().getHostId());
            hostReg.setHost_name(AgentConfig.getInstance().getBasicModel().getHostName());
            hostReg.setHost_type(AgentConfig.getInstance().getBasicModel().getHostType());
            hostReg.setSys_version(AgentConfig.getInstance().getBasicModel().getSystemVersion());
        } catch (Exception e) {
            log.error("initBaseInfo exception : %s", e);
        }
    }

	public void run() {
		try {
			// success goes back to true after the loop whether registration succeeded, an
			// exception ended it or an interrupt stopped it.
			success = false;
			boolean isSuccess = false;
			while (!isSuccess) {
				// The host id is pushed to the native trace implementation before every attempt,
				// not just the first.
				NativeUtil.traceNativeImpl.setHostID(hostReg.getHost_id());	
				isSuccess = this.registerHost();
				if (!isSuccess) {
				    try {
                        // The wait between failed attempts is read from config on each retry; an
                        // interrupt during it keeps the interrupt status and stops retrying.
                        Thread.sleep(AgentConfig.getInstance().getHostModel().getHostCycleInterval());
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        success = true;
                        return;
                    } catch (Exception ee) {
                    }
				}
			}
			// Reached only after a successful host registration; the interrupt path returns before
			// it and registers no apps.
			RegisterManager.registerApp();
		} catch (Exception ex) {
			log.error("HostRegisterWorker run exception : %s", ex);
		}
		success = true;
	}

	public boolean registerHost() {		
		try {

			String host = JSONUtil.toJSONString(hostReg);
			log.info("Send host register request url [%s], data [%s]",this.url,host);

			String result = HttpUtil.httpPost(AgentConfig.getInstance().getUrlModel().getHostRegisterUrl(), host);
			
			log.info("Host register response  [%s]", result);
			// A null or empty response counts as failure, so run() sleeps and retries.
			if(result == null || result.equals("")) {return false;}
			Map<String, Object> resultMap = JSONUtil.parseAsMap(result);
			if(resultMap.get("code") != null){
				// Comparing toString() lets an Integer, Long or String code of 1000 match.
				if("1000".equals(resultMap.get("code").toString())) {
					log.info("Host register success.");
					hostReg = null;
					return true;					
				}	
			}
		

		} catch (Exception ex) {
			   log.error("registerHost exception : %s", ex);
		}
		return false;
	}
}
