/*
 * Checks the agent's license against the license-control URL and turns the answer into fuse state.
 * retryProcess wraps the superclass retry with a license error counter that resets on success and
 * grows on failure. process() delegates to registerLicense, which posts account, agent, service
 * type and data version, then maps the response code to a license state and a message. The static
 * isLicenseEnable flag is shared by all instances.
 */
package com.ixnodor.agent.core.data.send;

import com.ixnodor.agent.common.model.LicenseInfo;
import com.ixnodor.agent.common.util.JSONUtil;
import com.ixnodor.agent.core.base.AbstractRetryThread;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.fuse.FuseProcessor;
import com.ixnodor.agent.core.util.HttpUtil;

import java.util.Map;

public class LicenseWorker extends AbstractRetryThread {
	
	private static volatile boolean isLicenseEnable = false;
	private int testCount = 0;

	public LicenseWorker(String servicename) {		
		super(servicename);
		this.setDirectSleep(false);
	}
 
	public boolean retryProcess(){
	    boolean bl = super.retryProcess();
	    if(bl){
	        FuseProcessor.resetLicenseErrorCount();
	    }else{
	        FuseProcessor.addLicenseErrorCount();
	    }
	    return bl;
	}
	
	/**
	 * registerLicense returns true for any parsed response that has a code, including a denied
	 * license. False comes only from no response, no code, or an exception.
	 */
	public boolean process() {
		return this.registerLicense();
	}

	public long getCycleInterval() {
		return AgentConfig.getInstance().getCycleIntervalModel().getLicenseCycleInterval();
	}

	public void firstRegisterLicense(){
		// Waits one second, then runs a single retryProcess pass on the caller's thread. An
		// interrupt during the wait is caught, and the interrupt status is not kept.
		try{Thread.sleep(1000);}catch(Exception error){}
		this.retryProcess();
	}

	public static boolean  isLicenseEnable(){	
		return isLicenseEnable;
	}

	private String requestLicense(){

		try {
			LicenseInfo licenseReg = new LicenseInfo();
			
			// intValue() on a null account id throws. The catch below turns that into a null
			// result, so no request is sent.
			licenseReg.setAccount_id(AgentConfig.getInstance().getBasicModel().getAccountId().intValue());
			licenseReg.setAgent_id(AgentConfig.getInstance().getBasicModel().getAgentId());
			licenseReg.setService_type(AgentConfig.getInstance().getBasicModel().getServiceType());
			licenseReg.setVersion(AgentConfig.getInstance().getBasicModel().getDataVersion());

			String license = JSONUtil.toJSONString(licenseReg);
		
			String url = AgentConfig.getInstance().getUrlModel().getLicenseControlUrl();
			log.info("License control request url = [%s], request = [%s]",url,license);
		   
			String result = HttpUtil.httpPost(url, license);
			log.info("License control response = [%s]", result);
			if(result == null || result.equals("")) {return null;}
			return result;
		}
		catch (Exception ex) {		
			log.error("requestLicense exception : ", ex);
		}
		return null;
	}

	private boolean registerLicense() {
	    
	    String result =null;
		try {		
		    
		    result=this.requestLicense();
			 if(result == null) return false; 
			Map<String, Object> resultMap = JSONUtil.parseAsMap(result);	
			Object codeObj = resultMap.get("code");			
			if(codeObj == null) return false;	
			String code=codeObj.toString();
				
			String msg = "";
			boolean isTrue = false;			
			int licenseState = 0;
			// Code 1000 with msg "true" enables the license with state 0, and 1000 with any other
			// msg gives state 3. Codes 4113, 4114 and 4116 give states 1, 2 and 3, and any other
			// code gives 4. Example: code "4114" sets state 2 and fuses. Code 1000 with no msg
			// sets no message: the license is disabled with state 0 and an empty log line.
			if("1000".equals(code)){
				Object lic = resultMap.get("msg");
				if(lic != null){
					if(lic.toString().equals("true")){
						isTrue = true;
						licenseState = 0;
						msg = "License Verify success.";
					}else{
						isTrue = false;
						licenseState = 3;
						msg = "License validation failed.";
					}
				}
			}else if("4113".equals(code)){
				isTrue = false;
				licenseState = 1;	
				msg = "License validation failed, Agent stop.";
			}else if("4114".equals(code)){
				isTrue = false;
				licenseState = 2;				
				msg = "License validation failed, License quota.";
			}else if("4116".equals(code)){
				isTrue = false;
				licenseState = 3;				
				msg = "License validation failed, License expire.";
			}else{
				isTrue = false;
				licenseState = 4;				
				msg = "License validation failed, License exception.";
			}
			
			// Success reaches the monitor log only on a change from disabled to enabled. Every
			// failure is logged each time.
			if(isTrue){
				if(!isLicenseEnable){
					log.monitor(msg);
				}
			}else{
				log.monitor(msg);
			}
			
			isLicenseEnable = isTrue;
			FuseProcessor.setLicenseState(licenseState);
			// Fused exactly when the license is not enabled, so a failing check fuses and the next
			// passing one unfuses.
			FuseProcessor.setLicenseFused(!isLicenseEnable);
			log.info(msg);

			if(resultMap.get("data") != null) {
				// The data value is parsed again from its toString() text. If that throws, false
				// is returned even though the license state above is already updated.
				Map<String, Object> dataMap = JSONUtil.parseAsMap(resultMap.get("data").toString());
				if (dataMap.get("msg") != null) {
					if (isTrue) {
						log.info("License validation message : %s", dataMap.get("msg").toString());
					} else {
						log.error("License validation message : %s", dataMap.get("msg").toString());
					}
				}
			}
			return true;

		} catch (Exception ex) {		
			log.error("registerLicense exception : ", ex);
		}
		return false;
	}
}
