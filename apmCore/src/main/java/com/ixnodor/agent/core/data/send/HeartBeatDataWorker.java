/*
 * Builds heartbeat requests and sends them, supplying process() and getCycleInterval() as
 * overrides of AbstractRetryThread. Until one heartbeat succeeds, each process() call sends a
 * first heartbeat (isFirst = 1) through HttpUtil. On response code 1000, it notifies the static
 * listeners, clears the first-heartbeat fuse and send error count, and reports the restart to the
 * upgrade processor. After that, each call sends a normal heartbeat (isFirst = 0) through the
 * instance's HTTPSocket and hands that socket to the upgrade processor. The listener list is
 * static, so it is shared by all instances and emptied by close().
 */
package com.ixnodor.agent.core.data.send;

import com.ixnodor.agent.common.util.JSONUtil;
import com.ixnodor.agent.core.base.AbstractRetryThread;
import com.ixnodor.agent.core.base.UpGradeProcessor;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.fuse.FuseProcessor;
import com.ixnodor.agent.core.httpclient.HTTPSocket;
import com.ixnodor.agent.core.util.HttpUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HeartBeatDataWorker extends AbstractRetryThread{
	
	private volatile boolean firstHeartBeatSuccess = false;
	/**
	 * Static and overwritten by every constructor, so it holds the creation time of the most
	 * recently built worker. Every heartbeat reports this value as timestamp, not the send time.
	 */
	public static long startTimeStamp = 0L;
	private HTTPSocket http = new HTTPSocket();
	private static List<IHeartBeatListener> heartBeatListeners = new ArrayList<IHeartBeatListener>();
	
	
	public HeartBeatDataWorker(String servicename, boolean singleRun) {
		super(servicename,singleRun);
		startTimeStamp = System.currentTimeMillis();						
		this.initHttp();
		this.setDirectSleep(false);
		
	}
	
	public HeartBeatDataWorker(String servicename) {
		this(servicename,false);
	}	
	
	public HeartBeatDataWorker() {
		this("APM-HeartBeat-Monitor");
	}
	
	//初始化http
	private void initHttp(){
		http.SetAutoRedirect(false);
		http.setOnlyHeader(false);	
	}
	
	public boolean process() {
		// The flag is only ever set to true, so after the first success every later call takes the
		// normal path.
		if(firstHeartBeatSuccess) {
			return sendHeartBeatNormal();			
		}else{
			return sendHeartBeatFirst();
		}
	}

	public long getCycleInterval() {
		return AgentConfig.getInstance().getHeartBeatModel().getHeartBeatCycleInterval();
	}
	
	
	
    public Map<String,Object> getHeartBeatRequest(int type){

    	try {
    		
	        // A LinkedHashMap keeps the fields in insertion order in the JSON. Any exception, for
	        // example a missing agentRootPath property making path null, returns null instead of a
	        // map.
	        Map<String,Object> jsonObject = new LinkedHashMap<String,Object>();
	        String version = AgentConfig.getInstance().getBasicModel().getDataVersion();
	        
	        jsonObject.put("version",version);
	        jsonObject.put("accountId",AgentConfig.getInstance().getBasicModel().getAccountId());
	        jsonObject.put("hostId",AgentConfig.getInstance().getBasicModel().getHostId());
	        String plugId=AgentConfig.getInstance().getBasicModel().getPlugId();
	        jsonObject.put("plugId",plugId);
	        int omniAgent = AgentConfig.getInstance().getSmartAgentModel().isSmartAgentEnable() == true ? 1 : 0;
	        jsonObject.put("omniAgent",omniAgent);
	        String path = System.getProperty("agentRootPath");
	        // Strips one trailing slash, e.g. "/opt/agent/" becomes "/opt/agent"; "/opt/agent//"
	        // keeps one slash.
	        if(path.endsWith("/")){
	        	path = path.substring(0, path.length()-1);
	        }
	        jsonObject.put("imagePath",path);

	        jsonObject.put("ip",AgentConfig.getInstance().getBasicModel().getSip());
	        jsonObject.put("agentId",AgentConfig.getInstance().getBasicModel().getAgentId());
	        jsonObject.put("timestamp",startTimeStamp);
	        jsonObject.put("routingKey","HeartBeat");
	        jsonObject.put("classPath",System.getProperty("java.class.path"));
	        jsonObject.put("isFirst",type);
	        jsonObject.put("app_name",AgentConfig.getInstance().getBasicModel().getAppName());
	        jsonObject.put("physical_sip",AgentConfig.getInstance().getBasicModel().getPhysicalIP());
	        return jsonObject;
   	
    	}
    	catch (Exception e) {	
			return null;
		}
        
    }
	
	private boolean sendHeartBeatFirst() {
		try {

			String content = JSONUtil.toJSONString(getHeartBeatRequest(1));

			String sendProxyUrl =AgentConfig.getInstance().getUrlModel().getHearBeatUrl();
			log.info("FirstHeartBeat Send url = [%s], param = [%s]",sendProxyUrl,content);

			if(sendProxyUrl != null){
				String result=HttpUtil.httpPost(sendProxyUrl, content);
				log.info("FirstHeartBeat result :%s", result);			
				if(result == null || result.equals("")) {
					FuseProcessor.setFirstHeartBeatFuse(true);
				    return false;
				}
				Map<String, Object> resultMap = JSONUtil.parseAsMap(result);
				
				//success
				if(resultMap.get("code") != null){
					// Comparing toString() makes Integer, Long and String codes of 1000 match
					// alike.
					if("1000".equals(resultMap.get("code").toString())){
						log.monitor("[ixnodor] FirstHeartBeat success !");
						this.noticeHeartBeatListener();
						FuseProcessor.setFirstHeartBeatFuse(false);
						FuseProcessor.resetSendErrorCount();
						// Set last, after listeners are notified and the fuses reset, so a failure
						// in those steps leaves the next cycle on the first-heartbeat path.
						firstHeartBeatSuccess = true;
						UpGradeProcessor.getInstance().notifyBackendOnReStart(AgentConfig.getInstance().getUrlModel().getAgentStatusUrl(), System.getProperty("agentRootPath"));
						return true;
					}	
				}				
			}

		} catch (Exception e) {
			log.error("firstHeartBeat exception : ",e);
		}

		// Reached on a null URL, a code other than 1000, a missing code, or an exception. Each
		// sets the fuse again, so it stays set until a first heartbeat succeeds.
		FuseProcessor.setFirstHeartBeatFuse(true);
		return false;

	}	
	
	/**
	 * 发送心跳
	 */
	private boolean sendHeartBeatNormal(){

	
	        String sendProxyUrl = AgentConfig.getInstance().getUrlModel().getHearBeatUrl();
			String heartbeat = JSONUtil.toJSONString(getHeartBeatRequest(0));	
			log.info("Send url is [%s], param [%s]",sendProxyUrl,heartbeat);

	        if(sendProxyUrl != null){
	        	try {
					if (heartbeat == null) {
						return false;
					}
					
					http.send(sendProxyUrl, heartbeat);

					// Success resets the heartbeat exception count. The send error count is reset
					// only when gRPC mode is off.
					FuseProcessor.resetHeartBeatExcCount();	
					if(!AgentConfig.getInstance().getSendModel().isSwitchGrpcMode()){
						FuseProcessor.resetSendErrorCount();					
					}
					log.info("Heartbeat success.");
					// The answer may carry an upgrade or back-off instruction.
					UpGradeProcessor.getInstance().processJavaAgentUpGrade(http, System.getProperty("agentRootPath"), AgentConfig.getInstance().getUrlModel().getAgentStatusUrl());
					return true;
	        	}catch (Exception e) {
	        	    // Only exceptions on the send path raise the heartbeat exception count. A null
	        	    // URL or a null heartbeat just returns false.
	        	    FuseProcessor.addHeartBeatExcCount();
					log.error("Exception heartbeat failed : ",e);
				}
	        }
			return false;
	}
	
	public boolean isFirstHeartBeatSuccess(){
		return this.firstHeartBeatSuccess;
	}
	
	public static void addHeartBeatListener(IHeartBeatListener listener){
		// Duplicates are detected by reference, not by equals(). The empty-list branch performs
		// the same add as the loop's fall-through.
		if(heartBeatListeners.size() == 0){
			heartBeatListeners.add(listener);
		}else{
			for(int i=0; i<heartBeatListeners.size(); i++){
				if(heartBeatListeners.get(i) == listener){
					return;
				}
			}
			heartBeatListeners.add(listener);
		}
	}
	
	public static void unloadHeartBeatListener(IHeartBeatListener listener){
		int i=0;
		try{
			for(i=0; i<heartBeatListeners.size(); i++){
				if(heartBeatListeners.get(i) == listener){
					// remove(Object) matches with equals(), which differs from the reference test
					// above only for listeners that override it. A listener not in the list, or an
					// exception, is ignored.
					heartBeatListeners.remove(listener);
					return;
				}
			}
		}catch (Exception e) {
			return;
		}
		
	}
	
	private void noticeHeartBeatListener(){
		int i=0;
		try{
			// Listeners run in insertion order. An exception from one ends the loop, so later
			// listeners miss that notification.
			for(i=0; i<heartBeatListeners.size(); i++){
				heartBeatListeners.get(i).heartBeatListener();
			}
		}catch (Exception e) {
			return;
		}
		
	}
	
	/**
	 * 关闭
	 */
	public void shutdown() {
        // stop() goes through the superclass; close() then empties the static listener list for
        // every instance.
        this.stop();
        this.close();
	}
	
	public void stop() {
		super.stop();
	}
	
	public void close() {
		heartBeatListeners.clear();
	}
	
	public interface IHeartBeatListener{
		public void heartBeatListener();
	}
}
