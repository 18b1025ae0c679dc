/*
 * Drains a shared queue of application registration records on its own thread and posts each
 * unregistered one as JSON to the configured app-register URL. A record's cache key is "$-app"
 * plus its id when the service type is "JAVA", and "$-task" plus its id otherwise, with the
 * backend flag set for the latter. IDUtil checks the key, together with the auto-naming setting,
 * before sending. It stores the key only after a 1000 response code, so a failed record is dropped
 * from the queue rather than re-queued here.
 */
package com.ixnodor.agent.core.data.send;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.model.AppRegisterInfo;
import com.ixnodor.agent.common.util.IDUtil;
import com.ixnodor.agent.common.util.JSONUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.util.HttpUtil;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppRegisterWorker implements Runnable {
    private static final AgentLog log = IxnodorLogger.getLog(AppRegisterWorker.class);
	private LinkedBlockingQueue<AppRegisterInfo> appRegisterQueue = null;
	private String url = "/";
	private final AtomicBoolean running=new AtomicBoolean(true);
	
	
	public AppRegisterWorker(LinkedBlockingQueue<AppRegisterInfo> appRegisterQueue,long cycle) {
		this.appRegisterQueue=appRegisterQueue;
	
	}

	/**
	 * Loops until stop() clears the running flag. The one-second poll timeout lets an idle loop
	 * see the flag. An interrupt during poll or sleep lands in the outer catch and ends the thread
	 * for good.
	 */
	public void run() {
		try {
			while(running.get()) {
				// 最多等待 1 秒取出一条注册信息
				AppRegisterInfo appInfo = this.appRegisterQueue.poll(1000,TimeUnit.MILLISECONDS);
				if (appInfo != null) {
					registerApp(appInfo);
				}
				Thread.sleep(50);
			}

		} catch (Exception e) {
			log.error("Exception",e);	
		}	
	}
	
	public void registerApp(AppRegisterInfo appInfo) {
		
		try {
	
			String appId = null;
			String appIdKey = null;	
			boolean isBackend=false;
			
			if("JAVA".equals(appInfo.getServiceType())) {
				long appIdNumber=appInfo.getAppId();
				appId = String.valueOf(appIdNumber);	
				appIdKey="$-app" + appId;
			} else {
				long appIdNumber=appInfo.getAppId();
				appId = String.valueOf(appIdNumber);	
				appIdKey= "$-task" + appId;
				isBackend=true;
			}		
			boolean autoNaming=AgentConfig.getInstance().getBasicModel().isAutoNaming();
			boolean isRegister = IDUtil.isRegisterApp(appIdKey,autoNaming,isBackend);
	
			if(isRegister){
				return;
			}						
			String app =JSONUtil.toJSONString(appInfo);		
			// The replace works only if the serializer emits exactly the text ,"userDirRaw":null.
			// Any other spacing or field position leaves the entry in place.
			if(appInfo.getUserDirRaw() == null){
				app =app.replace(",\"userDirRaw\":null","");
			}		
			log.info("Send app register request url [%s], data [%s]",this.url,app);
			String result=HttpUtil.httpPost(AgentConfig.getInstance().getUrlModel().getAppRegisterUrl(), app);
			log.info("App register result  [%s]", result);
			if(result == null || result.equals("")) {return;}
			Map<String, Object> resultMap = JSONUtil.parseAsMap(result);
            log.debug("App register  resultMap :%s ",result);
			if(resultMap.get("code") != null){
				// The parsed code may be an Integer, a Long or a String, so 1000 is accepted in
				// all three forms.
				if(resultMap.get("code").equals(1000) || resultMap.get("code").equals(1000l) || resultMap.get("code").equals("1000")){
                    IDUtil.addRegisterApp(appIdKey,autoNaming,isBackend);
					log.info("Cache app successfully");
					
				}	
			}			
		} catch (Exception e) {
			log.error("Exception",e);
	
		}	
	}	

	public void stop() {
		this.running.set(false);
	}
}
